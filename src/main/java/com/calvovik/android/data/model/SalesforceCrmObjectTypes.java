/*
 * Translates integer object-type codes 0 to 7 into names, one form for CRM data types and a
 * lowercase form for tracking. The three nested annotations have SOURCE retention and no members,
 * so they mark parameters for readers but do not limit which ints are accepted.
 */
package com.calvovik.android.data.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SalesforceCrmObjectTypes {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SalesforceCrmPageLayoutFieldType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SalesforceCrmObjectType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SalesforceCrmFieldType {
    }

    /**
     * Any code outside 0 to 7 falls through the switch and returns "unknown"; e.g. 6 gives
     * "OpportunityContactRole".
     */
    public static String getCrmDataTypeFromObjectType(@SalesforceCrmObjectTypes.SalesforceCrmObjectType int objectType) {
        String dataType = "unknown";

        switch (objectType) {
            case 3:
                dataType = "Account";
                break;
            case 1:
                dataType = "Contact";
                break;
            case 0:
                dataType = "Lead";
                break;
            case 2:
                dataType = "Opportunity";
                break;
            case 4:
                dataType = "Case";
                break;
            case 5:
                dataType = "Task";
                break;
            case 6:
                dataType = "OpportunityContactRole";
                break;
            case 7:
                dataType = "Event";
                break;
        }

        return dataType;
    }

    /**
     * Uses the same codes as getCrmDataTypeFromObjectType, so a new code must be added to both
     * switches. Here 6 gives "ocr" rather than a lowercased type name, and unmatched codes give
     * "unknown".
     */
    public static String getTrackingObjectTypeName(@SalesforceCrmObjectTypes.SalesforceCrmObjectType int objectType) {
        String objectTypeName = "unknown";

        switch (objectType) {
            case 3:
                objectTypeName = "account";
                break;
            case 1:
                objectTypeName = "contact";
                break;
            case 0:
                objectTypeName = "lead";
                break;
            case 2:
                objectTypeName = "opportunity";
                break;
            case 4:
                objectTypeName = "case";
                break;
            case 5:
                objectTypeName = "task";
                break;
            case 6:
                objectTypeName = "ocr";
                break;
            case 7:
                objectTypeName = "event";
                break;
        }

        return objectTypeName;
    }

}
