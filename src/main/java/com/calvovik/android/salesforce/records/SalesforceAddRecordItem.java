/*
 * Holds one row of an add-record form: a record-type header, a section title, an input field, a
 * boolean field or an additional-fields count. Which of these it is depends on the static factory
 * that fixed mViewType. Input rows keep their data in the slot matching the entity field's type
 * string: text, BigInteger, BigDecimal, Calendar, references or picklist indices. saveTextInput
 * fills the text and numeric slots, while isEmpty, hasDataEntered and getValue read the same slots
 * through parallel switches that must stay in step. validateInput sets either the required-field
 * flag or a data-entry message, and getErrorMessage reports them with the required flag first.
 */
package com.calvovik.android.salesforce.records;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.core.util.Pair;

import com.calvovik.android.R;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEntityFieldDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmPickListValueDTO;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class SalesforceAddRecordItem {

    /**
     * Compared against the absolute value, so any latitude from -90 to 90 inclusive passes.
     */
    private static final BigDecimal LATITUDE_VALUE_MAX = new BigDecimal("90");

    private static final BigDecimal LONGITUDE_VALUE_MAX = new BigDecimal("180");

    // Layout values for the item view types
    public static final int LAYOUT_SECTION_TITLE = 1;

    public static final int LAYOUT_INPUT_TITLE = 2;

    public static final int LAYOUT_TEXT_FIELD = 3;

    public static final int LAYOUT_PILL_FIELD = 4;

    public static final int LAYOUT_BOOLEAN_FIELD = 5;

    public static final int LAYOUT_ADDITIONAL_FIELD = 6;

    // Selected indices for multi-picklist fields
    public Set<Integer> mSelectedIndices = null;

    /**
     * Set by validateInput on each run, and null when the last type check passed.
     */
    public String mDataEntryErrorMessage;

    public boolean mReadOnly = false;

    /**
     * Index into the entity field's picklist values, with -1 meaning nothing is selected.
     */
    public int mSelectedIndex = -1;

    public int mAdditionalFieldCount;

    public String mFieldText = null;

    /**
     * Shared by the double, percent and currency types.
     */
    public BigDecimal mFieldDouble = null;

    public BigInteger mFieldInteger = null;

    public CrmDataDTO mFieldReference = null;

    public List<CrmDataDTO> mFieldReferences;

    /**
     * Shared by the date and datetime types. getValue sends it as epoch milliseconds.
     */
    public Calendar mFieldDateTime = null;

    /**
     * Value of a boolean row, and also what getValue returns for field types it does not
     * recognize.
     */
    public boolean mFieldBoolean;

    public String mTitle;

    public CrmEntityFieldDTO mEntityField;

    public String mControllingFieldValue = null;

    public CrmPersonDTO mPerson;

    /**
     * Set by validateInput when a required field is empty, and it wins over mDataEntryErrorMessage
     * in getErrorMessage.
     */
    public boolean mShouldShowEmptyError;

    // Actual type of the item, corresponds to one of the values started with "LAYOUT_"
    public final int mViewType;

    /**
     * Private so that rows are only built through the factories, each of which pairs a view type
     * with the field it needs.
     */
    private SalesforceAddRecordItem(int type) {
        mViewType = type;
    }

    public static SalesforceAddRecordItem itemForRecordTypeHeader(String recordDisplayName) {
        SalesforceAddRecordItem salesforceItem =
                new SalesforceAddRecordItem(SalesforceAddRecordItem.LAYOUT_SECTION_TITLE);
        salesforceItem.mTitle = recordDisplayName;
        return salesforceItem;
    }

    public static SalesforceAddRecordItem itemForSectionHeader(String sectionName) {
        SalesforceAddRecordItem salesforceItem =
                new SalesforceAddRecordItem(SalesforceAddRecordItem.LAYOUT_INPUT_TITLE);
        salesforceItem.mTitle = sectionName;
        return salesforceItem;
    }

    public static SalesforceAddRecordItem itemForTextField(CrmEntityFieldDTO entityField) {
        SalesforceAddRecordItem salesforceItem =
                new SalesforceAddRecordItem(SalesforceAddRecordItem.LAYOUT_TEXT_FIELD);

        salesforceItem.mEntityField = entityField;
        return salesforceItem;
    }

    public static SalesforceAddRecordItem itemForPillField(CrmEntityFieldDTO entityField) {
        SalesforceAddRecordItem salesforceItem =
                new SalesforceAddRecordItem(SalesforceAddRecordItem.LAYOUT_PILL_FIELD);

        salesforceItem.mEntityField = entityField;
        return salesforceItem;
    }

    public static SalesforceAddRecordItem itemForBooleanField(CrmEntityFieldDTO entityField) {
        SalesforceAddRecordItem salesforceItem =
                new SalesforceAddRecordItem(SalesforceAddRecordItem.LAYOUT_BOOLEAN_FIELD);

        salesforceItem.mEntityField = entityField;
        return salesforceItem;
    }

    public static SalesforceAddRecordItem itemForAdditionalFields(int additionalFieldsCount) {
        SalesforceAddRecordItem salesforceItem =
                new SalesforceAddRecordItem(SalesforceAddRecordItem.LAYOUT_ADDITIONAL_FIELD);

        salesforceItem.mAdditionalFieldCount = additionalFieldsCount;
        return salesforceItem;
    }

    /**
     * Bounds-checked, so -1 or an index past the end of the list gives null rather than an
     * exception.
     */
    public CrmPickListValueDTO getSelectedPickListValue() {
        List<CrmPickListValueDTO> values = mEntityField.getPickListValues();
        if (values != null && mSelectedIndex >= 0 && mSelectedIndex < values.size()) {
            return values.get(mSelectedIndex);
        } else {
            return null;
        }
    }

    /**
     * Returns null when nothing is selected or the field has no picklist values. Pairs come out in
     * picklist order, not set order: indices {3, 0} over five values give (0, v0) then (3, v3).
     * Indices past the end of the list are dropped.
     */
    public List<Pair<Integer, CrmPickListValueDTO>> getSelectedMultiPickListValues() {
        List<Pair<Integer, CrmPickListValueDTO>> values = null;

        if (mSelectedIndices != null && !mSelectedIndices.isEmpty()) {
            List<CrmPickListValueDTO> rawValues = mEntityField.getPickListValues();
            if (rawValues == null) {
                return null;
            }
            values = new ArrayList<>(mSelectedIndices.size());

            for (int i = 0; i < rawValues.size(); i++) {
                if (mSelectedIndices.contains(i)) {
                    values.add(new Pair<>(i, rawValues.get(i)));
                }
            }
        }

        return values;
    }

    /**
     * Only text and pill rows can be empty, and unknown field types never count as empty. A
     * picklist is empty only when it has options and none is chosen, so a required picklist with
     * no options never triggers the required error.
     */
    public boolean isEmpty() {
        if (mViewType != LAYOUT_TEXT_FIELD && mViewType != LAYOUT_PILL_FIELD) {
            return false;
        }

        switch (mEntityField.getType()) {
            case "phone":
            case "string":
            case "combobox":
            case "url":
            case "email":
            case "encryptedstring":
            case "textarea":
                return TextUtils.isEmpty(mFieldText);
            case "int":
                return mFieldInteger == null;
            case "double":
            case "percent":
            case "currency":
                return mFieldDouble == null;
            case "date":
            case "datetime":
                return mFieldDateTime == null;
            case "reference":
                return mFieldReference == null;
            case "reference_multi":
                return mFieldReferences == null || mFieldReferences.isEmpty();
            case "picklist":
                return (mEntityField.getPickListValues() != null &&
                        !mEntityField.getPickListValues().isEmpty()) &&
                        mSelectedIndex == -1;
            case "multipicklist":
                return (mEntityField.getPickListValues() != null &&
                        !mEntityField.getPickListValues().isEmpty()) &&
                        (mSelectedIndices == null || mSelectedIndices.isEmpty());
            default:
                return false;
        }
    }

    /**
     * Unlike isEmpty, unknown field types count as having data here.
     */
    public boolean hasDataEntered() {
        if (mViewType != LAYOUT_TEXT_FIELD && mViewType != LAYOUT_PILL_FIELD) {
            // Boolean fields always count as entered, other view types never do
            return mViewType == LAYOUT_BOOLEAN_FIELD;
        }

        switch (mEntityField.getType()) {
            case "phone":
            case "string":
            case "combobox":
            case "url":
            case "email":
            case "encryptedstring":
            case "textarea":
                return !TextUtils.isEmpty(mFieldText);
            case "int":
                return mFieldInteger != null;
            case "double":
            case "percent":
            case "currency":
                return mFieldDouble != null;
            case "date":
            case "datetime":
                return mFieldDateTime != null;
            case "reference":
                return mFieldReference != null;
            case "reference_multi":
                return mFieldReferences != null && !mFieldReferences.isEmpty();
            case "picklist":
                return mSelectedIndex != -1;
            case "multipicklist":
                return mSelectedIndices != null && !mSelectedIndices.isEmpty();
            default:
                return true;
        }
    }

    /**
     * Builds the value sent for the field: numbers as their toString text, dates as a Long of
     * epoch milliseconds, references as ids, and multi-selects as lists of strings. For example, a
     * BigDecimal parsed from "12.50" is sent as "12.50". Rows that are neither input nor boolean
     * give null.
     */
    public Object getValue() {
        if (mViewType != LAYOUT_TEXT_FIELD && mViewType != LAYOUT_PILL_FIELD) {
            // Boolean fields return their 'boolean' value, other view types have none
            return mViewType == LAYOUT_BOOLEAN_FIELD ? mFieldBoolean : null;
        }

        switch (mEntityField.getType()) {
            case "phone":
            case "string":
            case "combobox":
            case "url":
            case "email":
            case "encryptedstring":
            case "textarea":
                return mFieldText;
            case "int":
                return (mFieldInteger != null) ? mFieldInteger.toString() : null;
            case "double":
            case "percent":
            case "currency":
                return (mFieldDouble != null) ? mFieldDouble.toString() : null;
            case "date":
            case "datetime":
                return (mFieldDateTime != null) ? mFieldDateTime.getTimeInMillis() : null;
            case "reference":
                return (mFieldReference != null) ? mFieldReference.getId() : null;
            case "reference_multi":
                if (mFieldReferences == null || mFieldReferences.isEmpty()) {
                    return null;
                }
                List<String> refIds = new ArrayList<>();
                for (CrmDataDTO curr : mFieldReferences) {
                    refIds.add(curr.getId());
                }
                return refIds;
            case "picklist":
                // Indexes without a bounds check, unlike getSelectedPickListValue, so
                // mSelectedIndex must be -1 or inside the picklist.
                return (mSelectedIndex != -1) ?
                        mEntityField.getPickListValues().get(mSelectedIndex).getValue() : null;
            case "multipicklist":
                if (mSelectedIndices == null || mSelectedIndices.isEmpty()) {
                    return null;
                }
                List<String> selectedOptions = new ArrayList<>();
                // Values come out in mSelectedIndices' own iteration order, not the sorted
                // picklist order used by getSelectedMultiPickListValues.
                for (int currIndex : mSelectedIndices) {
                    CrmPickListValueDTO newEntry = mEntityField.getPickListValues().get(currIndex);
                    selectedOptions.add(newEntry.getValue());
                }
                return selectedOptions;
            default:
                return mFieldBoolean;
        }
    }

    /**
     * A non-null convertedValue takes priority over parsing the text, and empty text clears the
     * slot. Text that fails to parse is logged and leaves the previous value in place. Types other
     * than text and number are ignored here.
     */
    public void saveTextInput(String text, BigDecimal convertedValue) {
        switch (mEntityField.getType()) {
            case "phone":
            case "string":
            case "combobox":
            case "url":
            case "email":
            case "encryptedstring":
            case "textarea":
                mFieldText = text;
                break;
            case "int":
                if (convertedValue != null) {
                    // toBigInteger drops any fraction, so a converted 12.7 is stored as 12.
                    mFieldInteger = convertedValue.toBigInteger();
                } else if (TextUtils.isEmpty(text)) {
                    mFieldInteger = null;
                } else {
                    try {
                        // Text with a fraction such as "12.5" throws here, so the previous integer
                        // is kept.
                        mFieldInteger = new BigInteger(text);
                    } catch (NumberFormatException e) {
                        Log.e("SalesforceItem", "Error saving integer value: " + text, e);
                    }
                }
                break;
            case "double":
            case "percent":
            case "currency":
                if (convertedValue != null) {
                    mFieldDouble = convertedValue;
                } else if (TextUtils.isEmpty(text)) {
                    mFieldDouble = null;
                } else {
                    try {
                        mFieldDouble = new BigDecimal(text);
                    } catch (NumberFormatException e) {
                        Log.e("SalesforceItem", "Error saving double value: " + text, e);
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean hasExistingError() {
        return mShouldShowEmptyError || mDataEntryErrorMessage != null;
    }

    /**
     * Returns whether the displayed error state changed, not whether the input is valid. An empty
     * required field sets the flag and returns true the first time, and false once already
     * flagged. In that case the type checks are skipped and any earlier data-entry message is left
     * untouched.
     */
    public boolean validateInput(Context context, boolean showRequiredValidation) {
        if (showRequiredValidation && mEntityField.isRequiredForPageLayout() && isEmpty()) {
            if (mShouldShowEmptyError) {
                return false;
            }
            mShouldShowEmptyError = true;
            return true;
        }
        String validationError = null;
        switch (mEntityField.getType()) {
            case "string":
            case "email":
            case "combobox":
            case "textarea":
            case "encryptedstring":
            case "url":
            case "phone":
                if (!TextUtils.isEmpty(mFieldText)) {
                    // Compares the character count with the field's maximum. A limit of 80 and 85
                    // characters formats the message with 80 then 85.
                    if (mFieldText.length() > mEntityField.getLength()) {
                        validationError = context
                                .getString(R.string.exceed_text_length_error,
                                        mEntityField.getLength(),
                                        mFieldText.length());
                    }
                    // Make sure the user entered text matches the salesforce email field
                    if ("email".equals(mEntityField.getType()) &&
                            !Patterns.EMAIL_ADDRESS.matcher(mFieldText).matches()) {
                        // Runs after the length check and overwrites its message, so a bad email
                        // format is the error shown.
                        validationError = context.getString(R.string.enter_valid_email_field);
                    }
                }
                break;
            case "currency":
            case "double":
            case "percent":
                if (mFieldDouble != null) {
                    // Only fields whose name contains "__Latitude" are range-checked. A value of
                    // -91 fails while 90 passes, and the break skips the longitude check.
                    boolean isLatitude = mEntityField.getName().contains("__Latitude");
                    if (isLatitude && mFieldDouble.abs().compareTo(LATITUDE_VALUE_MAX) > 0) {
                        validationError = context.getString(R.string.enter_valid_latitude);
                        break;
                    }

                    boolean isLongitude = mEntityField.getName().contains("__Longitude");
                    if (isLongitude && mFieldDouble.abs().compareTo(LONGITUDE_VALUE_MAX) > 0) {
                        validationError = context.getString(R.string.enter_valid_longitude);
                    }
                }
                break;
        }

        // TextUtils.equals treats two nulls as equal, so repeating the same result, valid or not,
        // returns false.
        boolean errorChanged = !TextUtils.equals(validationError, mDataEntryErrorMessage);
        mDataEntryErrorMessage = validationError;
        return errorChanged;
    }

    /**
     * The required-field message wins over any data-entry message while the flag is set.
     */
    public String getErrorMessage(Context context) {
        if (mShouldShowEmptyError) {
            return context.getString(R.string.sfdc_required_field_error);
        }
        return mDataEntryErrorMessage;
    }
}
