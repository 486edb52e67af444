/*
 * Describes a CRM query: which types to fetch, as enums and as strings, which email addresses,
 * count-only and record-type options, an external-only filter, optional date bounds and a limit.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.LinkedHashSet;
import java.util.List;

public class CrmQueryDTO {
    /**
     * LinkedHashSet keeps types in insertion order and drops duplicates.
     */
    private LinkedHashSet<CrmDataTypeEnum> types;
    private LinkedHashSet<String> typesString;
    private List<String> emailAddresses;
    private boolean countsOnly;
    private boolean getRecordTypeInfo;
    private boolean externalOnly;
    /**
     * Long rather than long, so a bound can be left null, while limit defaults to 0.
     */
    private Long lowerBoundDate;
    private Long upperBoundDate;
    private int limit;

    public LinkedHashSet<String> getTypesString() {
        return typesString;
    }

    public void setTypesString(LinkedHashSet<String> typesString) {
        this.typesString = typesString;
    }

    public void setEmailAddresses(List<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public void setCountsOnly(boolean countsOnly) {
        this.countsOnly = countsOnly;
    }

    public void setGetRecordTypeInfo(boolean getRecordTypeInfo) {
        this.getRecordTypeInfo = getRecordTypeInfo;
    }

    public void setExternalOnly(boolean externalOnly) {
        this.externalOnly = externalOnly;
    }

    public void setLowerBoundDate(Long lowerBoundDate) {
        this.lowerBoundDate = lowerBoundDate;
    }

    public void setUpperBoundDate(Long upperBoundDate) {
        this.upperBoundDate = upperBoundDate;
    }
}
