/*
 * Describes one field of an item type: its kind, its data type, display formatting, list options
 * and status options, plus flags for reporting, filtering, deletion and visibility. Most members
 * are plain accessors, and a few derive values. getFormat falls back to a default pattern,
 * isFilterable forces Metric numeric and date fields to be filterable, getMaxListOptionId raises a
 * cached highest option id, and getSortedStatusValues returns a sorted copy. The nested
 * FieldRecordType reads and builds record strings such as pe:42@Ann, and its multi-record values
 * are split by the static deserializeStringToListOfStrings.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.dto.client.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldDTO extends AbstractDTO {

    private String itemTypeId;
    private String description;

    public enum FieldType {
        Custom, Status,
        Metric, Calendar,
        File, User, Owner,
        Person, ItemLink, CreatedDate,
        CloseDate
    }

    public enum FieldDataType {
        Text, MultiText,
        Numeric, Date,
        Boolean, Contact,
        Ratio, Record,
        MultiRecord
    }

    /**
     * Each constant pairs a name with a short prefix. A record string is the prefix, a colon and
     * an id, optionally followed by @ and a display name, e.g. pe:42 or pe:42@Ann for Person.
     */
    public enum FieldRecordType {

        UserProfile("UserProfile", "up"),
        AssetView("AssetView", "av"),
        Person("Person", "pe");

        private static final String delim = ":";

        private String name;
        private String prefix;

        private FieldRecordType(String n, String p) {
            name = n;
            prefix = p;
        }

        /**
         * Removes every occurrence of prefix plus colon (String.replace is not anchored to the
         * start), then cuts from the first @. Returns null when the record is null or empty, has
         * no room for an id after the prefix, lacks this type's prefix, or the id reads undefined
         * or null. Example on Person: pe:42@Ann gives 42, up:42 gives null, and pe: gives null
         * because its length is 3.
         */
        public String getIdFromRecord(String record) {
            if (StringUtil.isNullOrEmpty(record)) {
                return null;
            }

            if (record.length() <= (prefix + delim).length()) {
                return null;
            }

            String id = record.replace(prefix + delim, "");

            // The display name is added after the id with the delim '@'
            int idx = id.indexOf("@");
            if (idx != -1) {
                id = id.substring(0, idx);
            }

            // The check runs on the original record, after the id was cut out, so a record of
            // another type is rejected here.
            if (!record.contains(prefix + delim)) {
                return null;
            }

            if (StringUtil.equals("undefined", id) || StringUtil.equals("null", id))
                return null;

            return id;

        }

        /**
         * Returns the text after the first @, or null when the record is null, empty, no longer
         * than prefix plus colon, has no @, or the name reads undefined or null. It does not check
         * the prefix, so on Person up:7@Bob still gives Bob. A trailing @, as in pe:42@, gives an
         * empty string rather than null.
         */
        public String getDisplayNameFromRecord(String record) {
            if (StringUtil.isNullOrEmpty(record)) {
                return null;
            }

            if (record.length() <= (prefix + delim).length()) {
                return null;
            }

            if (StringUtil.isNullOrEmpty(record)) {
                return null;
            }

            // The display name is added after the id with the delim '@'
            int idx = record.indexOf("@");
            if (idx != -1 && idx + 1 <= record.length()) {
                String name = record.substring(idx + 1);
                if (!StringUtil.equals("undefined", name) && !StringUtil.equals("null", name))
                    return name;
            }

            return null;
        }

        /**
         * Builds a record without a display name, e.g. Person and 42 give pe:42. A null id gives
         * pe:null, which getIdFromRecord reads back as null.
         */
        public String getRecordForId(String id) {
            return prefix + delim + id;
        }

        /**
         * Splits a multi-record value into single record strings, e.g. pe:1||pe:2 into pe:1 and
         * pe:2. The type's prefix is neither applied nor checked.
         */
        public List<String> getRecordsFromMultiRecord(String multiVal) {
            return (FieldDTO.deserializeStringToListOfStrings(multiVal));
        }
    }

    private String name;
    private String metricId;
    private String dateFormat;

    private String entityListId;

    private String format;
    private FieldDTO.FieldType fieldType;
    private FieldDTO.FieldDataType fieldDataType;
    private boolean hasList, currency, percent, filterable;
    private int decimals;
    private List<String> list;
    /**
     * Status options keyed by string; getMaxStatusId parses each option's own id, not its map key.
     */
    private Map<String, StatusOptionDTO> statusValues = new HashMap<String, StatusOptionDTO>();
    private int order;
    private boolean reportable = true;
    private boolean metricEditable;
    private boolean deletable = true;
    private boolean incompatibleDataType = false;
    private Map<String, String> valueRenameMap = new HashMap<String, String>();
    private boolean hiddenForUser = false;
    private String viewFieldId;
    /**
     * Highest option id seen so far; -1 means nothing has been computed yet. getMaxListOptionId
     * raises it but never lowers it, so it keeps a past maximum after options are removed.
     */
    private int maxListOptionId = -1;

    private boolean dateIsDefaultNow = false;

    private String currencyFormat = "USD";

    public FieldDTO() {
    }

    public String getViewFieldId() {
        return viewFieldId;
    }

    public void setViewFieldId(String viewFieldId) {
        this.viewFieldId = viewFieldId;
    }

    public String getItemTypeId() {
        return itemTypeId;
    }

    public void setItemTypeId(String itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Recomputes the highest id from the current options, keeps the larger of that and the stored
     * value, and writes the result back. Status fields use the largest numeric status id; other
     * fields use the last list index, so list must be non-null for them. Example: stored -1 with a
     * 3-entry list gives 2, while stored 5 with the same list stays 5.
     */
    public int getMaxListOptionId() {
        if (fieldType == FieldDTO.FieldType.Status) {
            if (maxListOptionId < 0 || maxListOptionId < getMaxStatusId()) {
                maxListOptionId = getMaxStatusId();
            }
        } else {
            if (maxListOptionId < 0 || maxListOptionId < list.size() - 1) {
                maxListOptionId = list.size() - 1;
            }
        }
        return maxListOptionId;
    }

    public void setMaxListOptionId(int maxListOptionId) {
        this.maxListOptionId = maxListOptionId;
    }

    public boolean isHiddenForUser() {
        return hiddenForUser;
    }

    public void setHiddenForUser(boolean hiddenForUser) {
        this.hiddenForUser = hiddenForUser;
    }

    @Override
    public String toString() {
        return "FieldDTO - Name: " + (name != null ? name : "null") + " fieldType: " + (fieldType != null ? fieldType : "null") + " id: " + getId() + " metricId: " + StringUtil.nullEmptyOrValue(getMetricId());
    }

    @JsonIgnore
    public List<StatusOptionDTO> getSortedStatusValues() {
        List<StatusOptionDTO> statuses = new ArrayList<StatusOptionDTO>(statusValues.values());
        Collections.sort(statuses);
        return statuses;
    }

    public boolean isIncompatibleDataType() {
        return incompatibleDataType;
    }

    public void setIncompatibleDataType(boolean incompatibleDataType) {
        this.incompatibleDataType = incompatibleDataType;
    }

    public Map<String, String> getValueRenameMap() {
        return valueRenameMap;
    }

    public void setValueRenameMap(Map<String, String> valueRenameMap) {
        this.valueRenameMap = valueRenameMap;
    }

    /**
     * Returns the stored flag when it is true. Otherwise a Metric field whose data type is Numeric
     * or Date still reports true even after setFilterable(false); for example Metric with Text
     * reports false.
     */
    public boolean isFilterable() {
        if (!filterable) {
            if ((fieldType == FieldDTO.FieldType.Metric) &&
                    ((fieldDataType == FieldDTO.FieldDataType.Numeric) ||
                            (fieldDataType == FieldDTO.FieldDataType.Date))
                    )
            {
                return true;
            } else {
                return false;
            }

        }

        return filterable;

    }

    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }

    public boolean isReportable() {
        return reportable;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public boolean isMetricEditable() {
        return metricEditable;
    }

    public void setMetricEditable(boolean metricEditable) {
        this.metricEditable = metricEditable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldDTO.FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldDTO.FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public FieldDTO.FieldDataType getFieldDataType() {
        return fieldDataType;
    }

    public void setFieldDataType(FieldDTO.FieldDataType fieldDataType) {
        this.fieldDataType = fieldDataType;
    }

    public boolean isHasList() {
        return hasList;
    }

    public void setHasList(boolean hasList) {
        this.hasList = hasList;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    /**
     * A null or empty format reads back as the number pattern #,###, so callers always get a
     * pattern.
     */
    public String getFormat() {
        if (format == null || format.length() == 0) {
            return "#,###";
        } else {
            return format;
        }
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isCurrency() {
        return currency;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    public boolean isPercent() {
        return percent;
    }

    public void setPercent(boolean percent) {
        this.percent = percent;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String format2) {
        this.dateFormat = format2;
    }

    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    /**
     * Returns the largest status id that parses as an int, or -1 for an empty map. Ids that are
     * non-numeric or null are skipped, because parseInt throws NumberFormatException for both;
     * e.g. ids 2, 7 and open give 7.
     */
    private int getMaxStatusId() {
        // This local shadows the field, so the cached maximum is not modified here.
        int maxListOptionId = -1;
        Iterator<StatusOptionDTO> it = statusValues.values().iterator();
        while (it.hasNext()) {
            StatusOptionDTO status = it.next();
            final String statusId = status.getId();
            try {
                int idInt = Integer.parseInt(statusId);
                maxListOptionId = Math.max(maxListOptionId, idInt);
            } catch (NumberFormatException e) {
                // non-numeric status ids are skipped
            }
        }
        return maxListOptionId;
    }

    public Map<String, StatusOptionDTO> getStatusValues() {
        return statusValues;
    }

    public void setStatusValues(Map<String, StatusOptionDTO> statusValues) {
        this.statusValues = statusValues;
    }

    /**
     * Splits on the two-character separator || and unescapes each piece; a null input gives an
     * empty list. Example: a||b%|c gives a and b|c. String.split drops trailing empty pieces, so
     * a|| gives only a, while an empty string gives one empty item.
     */
    public static List<String> deserializeStringToListOfStrings(String multiVal) {
        List<String> list = new ArrayList<String>();

        if (multiVal != null) {
            // items are separated by "||"
            String[] vals = multiVal.split("\\|\\|");

            for (int i = 0; i < vals.length; i++) {
                list.add(unescapeSerializedListOfStringsItem(vals[i]));
            }
        }
        return list;
    }

    /**
     * Turns each %| back into a single pipe; item must be non-null. replaceAll takes a regex,
     * which is why the pipe is escaped.
     */
    public static String unescapeSerializedListOfStringsItem(String item) {
        return item.replaceAll("%\\|", "|");
    }

    public String getEntityListId() {
        return entityListId;
    }

    public void setEntityListId(String entityListId) {
        this.entityListId = entityListId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isDateIsDefaultNow() {
        return dateIsDefaultNow;
    }

    public void setDateIsDefaultNow(boolean dateIsDefaultNow) {
        this.dateIsDefaultNow = dateIsDefaultNow;
    }

    public String getCurrencyFormat() {
        return currencyFormat;
    }

    public void setCurrencyFormat(String currencyFormat) {
        this.currencyFormat = currencyFormat;
    }
}
