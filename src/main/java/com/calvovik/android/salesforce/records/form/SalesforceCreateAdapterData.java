/*
 * Builds and keeps the rows of a form that creates a Salesforce record, and publishes them through
 * one LiveData stream. loadListItems fetches a page layout, or generates one for object type 6,
 * then setRecordType and generateList turn its sections and columns into SalesforceAddRecordItem
 * rows. The edit methods change those rows in place and publish either a full reset or a list of
 * changed positions. Dependent picklists are filtered through three maps keyed by field API name,
 * and doSave validates the rows, sends the entered values and maps the reply to a display item.
 * mFieldItemsByNameMap outlives each regeneration so that entered values survive, and a list must
 * be built before any index-based edit method is called.
 */
package com.calvovik.android.salesforce.records.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.calvovik.android.R;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.salesforce.TaskFields;
import com.calvovik.android.salesforce.records.SalesforceAddRecordItem;
import com.calvovik.android.salesforce.records.SalesforceCrmDisplayItem;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateRecordsRepository;
import com.calvovik.android.salesforce.records.viewmodel.SaveStatus;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEntityFieldDTO;
import com.calvovik.crmprovider.dto.client.CrmFieldValueDTO;
import com.calvovik.crmprovider.dto.client.CrmOpportunityDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutRowDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutSectionDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmPickListValueDTO;
import com.calvovik.crmprovider.dto.client.CrmRecordTypeDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class SalesforceCreateAdapterData {
    /**
     * Tells the list observer either to rebuild everything (reset, which carries null indices) or
     * to refresh only the listed positions of the published item list.
     */
    public static class ListUpdateData {
        private final boolean mReset;
        private final List<Integer> mIndicesToUpdate;

        private ListUpdateData(boolean reset, List<Integer> indicesToUpdate) {
            mReset = reset;
            mIndicesToUpdate = indicesToUpdate;
        }

        /**
         * getIndicesToUpdate returns null for this kind, so observers must check isReset before
         * reading the indices.
         */
        public static ListUpdateData reset() {
            return new ListUpdateData(true, null);
        }

        /**
         * Wraps one position in an immutable singleton list for a one-row refresh.
         */
        public static ListUpdateData index(int index) {
            return new ListUpdateData(false, Collections.singletonList(index));
        }

        /**
         * The caller's list is stored as given, not copied, so later changes by that caller would
         * show through.
         */
        public static ListUpdateData index(List<Integer> indicesToUpdate) {
            return new ListUpdateData(false, indicesToUpdate);
        }

        public boolean isReset() {
            return mReset;
        }

        public List<Integer> getIndicesToUpdate() {
            return mIndicesToUpdate;
        }
    }

    /**
     * Snapshot pushed to observers; mItems is the same list object as the data's mItems, so rows
     * changed in place after a publish are seen by anyone holding an earlier snapshot.
     */
    public static class SalesforceFormData {
        private final List<SalesforceAddRecordItem> mItems;
        private final ListUpdateData mUpdateData;
        private final boolean mRequiredOnly;

        public SalesforceFormData(List<SalesforceAddRecordItem> items, ListUpdateData updateData,
                                  boolean requiredOnly) {
            mItems = items;
            mUpdateData = updateData;
            mRequiredOnly = requiredOnly;
        }

        public List<SalesforceAddRecordItem> getItems() {
            return mItems;
        }

        public ListUpdateData getUpdateData() {
            return mUpdateData;
        }

        public boolean isRequiredOnly() {
            return mRequiredOnly;
        }
    }

    /**
     * Used for string resources, for building the repository and for row validation in doSave.
     */
    private Context mContext;

    /**
     * Holds the record type whose page layout (set in loadListItems) drives
     * addFieldsFromPageLayout; it also supplies the header name and the record type id for saving.
     */
    private CrmRecordTypeDTO mRecordType;

    // Map of fieldname -> Add record item
    private final Map<String, SalesforceAddRecordItem> mFieldItemsByNameMap = new HashMap<>();

    // Map of fieldname -> List of all dependent picklist options
    private final Map<String, List<CrmPickListValueDTO>> mFullPickListOptionsByFieldNameMap = new HashMap<>();

    // Map of controlling field name -> List of Dependent field names
    private final Map<String, Set<String>> mDependentPickListNamesByControllingFieldNameMap = new HashMap<>();

    /**
     * Supplies the page layout, the generated contact-role layout and the save call.
     */
    private SalesforceCreateRecordsRepository mRepo;

    /**
     * Every list change in this class goes out through this one stream; loadListItems forwards it
     * once a layout has loaded. setValue on a MutableLiveData must be called on the main thread.
     */
    private MutableLiveData<Resource<SalesforceFormData>> mLiveFormData = new MutableLiveData<>();

    /**
     * The currently shown rows. Every index passed to the set/remove methods refers to this list,
     * and it is replaced by each generateList call.
     */
    private List<SalesforceAddRecordItem> mItems;

    /**
     * Only checked for null here; when non-null, a suggested-person row is added to the list.
     */
    private List<CrmPersonDTO> mSuggestedPersons;
    /**
     * Built once and reused across regenerations, so a chosen person stays; setRecordType does not
     * clear it.
     */
    private SalesforceAddRecordItem mSuggestedPersonItem;

    /**
     * When true, only fields required by the page layout are listed, plus a summary row for hidden
     * fields that hold data.
     */
    private boolean mShowRequiredFieldsOnly;

    /**
     * Count of filled but hidden non-required fields, taken when required-only mode is switched on
     * and read while the list is built.
     */
    private int mAdditionalFieldsCount;

    private boolean mIsManyWho;
    /**
     * Object-type code that picks the supported layouts and the shape of the display item returned
     * after a save.
     */
    private int mObjectType;

    public SalesforceCreateAdapterData(Context context) {
        mContext = context;
        // The repository is created here, so every instance owns its own one.
        mRepo = new SalesforceCreateRecordsRepository(context);
    }

    /**
     * Returns a mediator that follows the page-layout request until it succeeds, then follows
     * mLiveFormData instead, so callers get the loading or error state first and form updates
     * afterwards from a single LiveData.
     */
    public LiveData<Resource<SalesforceFormData>> loadListItems(int objectType,
                                                                CrmRecordTypeDTO selectedRecordType,
                                                         boolean isManyWho,
                                                         List<CrmPersonDTO> suggestedPersons,
                                                         SalesforceCrmDisplayItem createdRecord,
                                                         TaskFields taskFields) {
        final MediatorLiveData<Resource<SalesforceFormData>> data = new MediatorLiveData<>();

        // Contact roles (type 6) use a generated layout instead of a fetched one.
        final LiveData<Resource<CrmPageLayoutDTO>> pageLayout = objectType == 6 ?
                mRepo.generateContactRoleDTO() :
                mRepo.fetchPageLayout(selectedRecordType.getRecordTypeId(), objectType);

        // The observer only runs while the returned mediator has an active observer, so the layout
        // is not turned into rows until someone observes the result.
        data.addSource(pageLayout, new Observer<Resource<CrmPageLayoutDTO>>() {
            @Override
            public void onChanged(Resource<CrmPageLayoutDTO> pageLayoutResource) {
                // A null resource carries no status, so there is nothing to route.
                if (pageLayoutResource == null) {
                    return;
                }

                // Status 0 is mapped to loading and 2 to 7 to errors, while 1 builds the form; any
                // other value is ignored and leaves the mediator unchanged.
                switch(pageLayoutResource.mStatus) {
                    case 1:
                        // Attach the layout first, because addFieldsFromPageLayout reads it back
                        // through mRecordType.getPageLayout().
                        selectedRecordType.setPageLayout(pageLayoutResource.getData());
                        // This builds the rows and sets mLiveFormData before the forwarding source
                        // is added below; the mediator still receives that latest value once it
                        // starts observing the source.
                        setRecordType(selectedRecordType, objectType, isManyWho, suggestedPersons);

                        // This and setTaskFields change rows that have already been published. No
                        // extra publish is needed, because the published SalesforceFormData holds
                        // the same list object.
                        if (createdRecord != null) {
                            setContactRoleOpportunity(createdRecord);
                        }
                        if (taskFields != null) {
                            setTaskFields(taskFields);
                        }

                        // Dropping the layout source stops later layout emissions from rebuilding
                        // the form and clearing the name maps. It also avoids a second addSource
                        // for mLiveFormData with a new observer, which MediatorLiveData rejects
                        // with an exception.
                        data.removeSource(pageLayout);
                        data.addSource(mLiveFormData, new Observer<Resource<SalesforceFormData>>() {
                            @Override
                            public void onChanged(Resource<SalesforceFormData> salesforceFormDataResource) {
                                // From here on, each edit method's publish reaches callers of
                                // loadListItems unchanged.
                                data.setValue(salesforceFormDataResource);
                            }
                        });
                        break;
                    case 0:
                        // No partial form is exposed while loading.
                        data.setValue(Resource.<SalesforceFormData>loading(null));
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // A fixed, localised message replaces whatever error the layout resource
                        // carried; only the status code is passed on to the caller.
                        final com.calvovik.android.data.network.retrofit.Error error =
                                new com.calvovik.android.data.network.retrofit.Error();
                        error.message = mContext.getString(R.string.get_page_layout_api_error_string);
                        data.setValue(Resource.<SalesforceFormData>error(
                                pageLayoutResource.mStatus, null, error));
                        break;
                }
            }
        });

        return data;
    }

    /**
     * Starts a new record type from a clean state: the three maps are cleared, so earlier entries
     * and dependencies are dropped. Required-only mode is turned off, and the list is rebuilt and
     * published.
     */
    public void setRecordType(CrmRecordTypeDTO recordType, int objectType, boolean isManyWho,
                              List<CrmPersonDTO> suggestedPersons) {
        // Clear data from previous record type.
        mFieldItemsByNameMap.clear();
        mFullPickListOptionsByFieldNameMap.clear();
        mDependentPickListNamesByControllingFieldNameMap.clear();

        mRecordType = recordType;
        mObjectType = objectType;
        mIsManyWho = isManyWho;
        mSuggestedPersons = suggestedPersons;
        mShowRequiredFieldsOnly = false;

        generateList(recordType, objectType, isManyWho);
    }

    /**
     * The count must be taken after the flag is set, because getAdditionalFieldsCount returns 0
     * when the flag is false. It must also be taken before generateList, which reads it to add the
     * summary row. Rows come back from mFieldItemsByNameMap, so switching modes keeps the entered
     * data.
     */
    public void setShowRequiredFieldsOnly(boolean required) {
        mShowRequiredFieldsOnly = required;
        mAdditionalFieldsCount = getAdditionalFieldsCount();
        generateList(mRecordType, mObjectType, mIsManyWho);
    }

    /**
     * Rebuilds mItems from the current layout and publishes a full reset. The name maps are not
     * cleared here, so existing rows are reused with their values.
     */
    public void generateList(CrmRecordTypeDTO recordType, int objectType, boolean isManyWho) {
        // Generate list from field layout.
        final List<SalesforceAddRecordItem> items = new ArrayList<>();

        mIsManyWho = isManyWho;
        mRecordType = recordType;
        mObjectType = objectType;

        // Object types 0, 1, 2, 4, 5 and 6 are built; any other value gives an empty list, which
        // is still published below.
        if (objectType != 0 &&
                objectType != 1 &&
                objectType != 2 &&
                objectType != 4 &&
                objectType != 5 &&
                objectType != 6) {
            Log.d("SFDCCreateAdapterData", "Unsupported type " + mObjectType);
        } else {
            addFieldsFromPageLayout(items);
        }

        // The list is swapped out whole, so positions from the previous list are no longer valid.
        mItems = items;

        mLiveFormData.setValue(Resource.success(new SalesforceFormData(mItems, ListUpdateData.reset(),
                mShowRequiredFieldsOnly)));
    }

    /**
     * Appends rows in layout order. For types other than 6, a record-type header sits at position
     * 0 and the suggested-person row, when present, at position 1, which is what
     * setSuggestedPerson relies on. A missing layout or missing sections leaves the list empty and
     * skips dependency setup.
     */
    public void addFieldsFromPageLayout(List<SalesforceAddRecordItem> items) {
        if (mRecordType == null || mRecordType.getPageLayout() == null) {
            return;
        }

        CrmPageLayoutDTO pageLayout = mRecordType.getPageLayout();
        if (pageLayout.getSections() == null) {
            return;
        }

        // Type 6 gets no header, so its first layout field lands at position 0, which
        // setContactRoleOpportunity and resetContactRole depend on.
        if (mObjectType != 6) {
            items.add(SalesforceAddRecordItem.itemForRecordTypeHeader(mRecordType.getName()));
        }

        // Add in the suggested Person, if we have one.
        if (mSuggestedPersons != null) {
            // The row is created on first use only, so the person stored in it persists across
            // list rebuilds.
            if (mSuggestedPersonItem == null) {
                CrmEntityFieldDTO entityField = new CrmEntityFieldDTO();
                entityField.setLabel(mContext.getString(R.string.sfdc_suggested_person));
                entityField.setType("person");
                mSuggestedPersonItem = SalesforceAddRecordItem.itemForTextField(entityField);
            }
            items.add(mSuggestedPersonItem);
        }


        // Page layout sections can be one section or multiple sections, each of which can further
        // be divided into columns.

        for (CrmPageLayoutSectionDTO section : pageLayout.getSections()) {
            // A section with no rows adds neither a heading nor fields.
            if (section.getRows() == null || section.getRows().isEmpty()) {
                // No Add record options in this section
                continue;
            }

            // We need to create an array of columns, and then add fields to each column, and finally
            // combine the columns. That won't be possible to do with rows, since not every row
            // will have every column filled.

            int numColumns = section.getNumColumns();
            // Rows are regrouped by column so fields come out column by column. For example, rows
            // [A,B] and [C] in two columns give columns [A,C] and [B], and so the order A, C, B.
            List<List<CrmEntityFieldDTO>> columns = new ArrayList<>(numColumns);
            for (int i = 0; i < numColumns; i++) {
                columns.add(new ArrayList<CrmEntityFieldDTO>());
            }

            for (CrmPageLayoutRowDTO row : section.getRows()) {
                if (row.getFields() == null) {
                    // No fields to add for row.
                    continue;
                }

                for (CrmEntityFieldDTO field : row.getFields()) {
                    // In required-only mode, optional fields are left out of the list here but
                    // keep their rows in mFieldItemsByNameMap.
                    if (mShowRequiredFieldsOnly && !field.isRequiredForPageLayout()) {
                        // Ignore fields that aren't required by the page layout.
                        continue;
                    }

                    // getColumnIndex must lie between 0 and numColumns - 1; a larger value makes
                    // get throw IndexOutOfBoundsException.
                    columns.get(field.getColumnIndex()).add(field);
                }
            }

            // True means no heading is pending. For a section that uses a heading, the heading is
            // added once, just before the first non-empty column, so a section whose fields were
            // all filtered out shows no heading.
            boolean headingUseable = !section.isUseHeading();

            // Add fields to the list, with their section headers.
            for(List<CrmEntityFieldDTO> fields : columns) {
                if(!headingUseable && !fields.isEmpty()) {
                    items.add(SalesforceAddRecordItem.itemForSectionHeader(section.getHeading()));
                    headingUseable = true;
                }
                addSalesforceCreateRecordItemsForColumn(fields, items);
            }
        }

        // Tells the user how many filled fields are hidden; when none are, no summary row is
        // shown.
        if (mShowRequiredFieldsOnly && mAdditionalFieldsCount > 0) {
            items.add(SalesforceAddRecordItem.itemForAdditionalFields(mAdditionalFieldsCount));
        }

        // This runs after every row is in the list so that the dependency code can look up their
        // positions. Its collected positions are dropped, since generateList publishes a full
        // reset anyway.
        initializeDependencies(items);
    }

    /**
     * An existing row for a field name is reused, keeping its entered value, but it is handed the
     * fresh layout field. A type not matched below gives no row, so that field is neither listed
     * nor saved.
     */
    public void addSalesforceCreateRecordItemsForColumn(List<CrmEntityFieldDTO> entityFields,
                                                        List<SalesforceAddRecordItem> items) {
        // entityFields is a list of all entity fields in this column.
        for(CrmEntityFieldDTO entityField : entityFields) {
            SalesforceAddRecordItem item = null;

            final String fieldName = entityField.getName();

            // Changes the layout DTO itself, so the adjusted label is what every row built from it
            // shows.
            maybeFixLabelForDisplay(entityField);

            // With many-who enabled, WhoId is turned into a multi-reference field before the
            // switch, so it gets a pill row holding a list of references.
            if (TextUtils.equals(fieldName, "WhoId") && mIsManyWho) {
                entityField.setType("reference_multi");
            }

            // The reused row briefly holds the unfiltered layout field for a dependent picklist;
            // initializeDependencies filters it again before the list is published.
            if (mFieldItemsByNameMap.containsKey(fieldName)) {
                item = mFieldItemsByNameMap.get(fieldName);
                item.mEntityField = entityField;
            } else {
                // We don't already have a copy of this item.
                switch (entityField.getType()) {
                    case "string" :
                    case "textarea" :
                    case "currency" :
                    // These four types and the group below get the same text-field row; only the
                    // map entry is shared, and the split has no effect on the result.
                    case "date" : {
                        item = SalesforceAddRecordItem.itemForTextField(entityField);
                        mFieldItemsByNameMap.put(fieldName, item);
                        break;
                    }
                    case "int":
                    case "encryptedstring" :
                    case "percent":
                    case "double" :
                    case "combobox" :
                    case "email" :
                    case "url" :
                    case "datetime" :
                    case "phone" :
                        item = SalesforceAddRecordItem.itemForTextField(entityField);
                        mFieldItemsByNameMap.put(fieldName, item);
                        break;
                    case "reference_multi":
                    // Both reference kinds use a pill row; whether it holds one reference or a
                    // list is decided later from the type string.
                    case "reference": {
                        item = SalesforceAddRecordItem.itemForPillField(entityField);
                        mFieldItemsByNameMap.put(fieldName, item);
                        break;
                    }
                    case "boolean": {
                        item = SalesforceAddRecordItem.itemForBooleanField(entityField);
                        mFieldItemsByNameMap.put(fieldName, item);
                        break;
                    }
                    // The first option flagged as default is preselected; for example, options [A,
                    // B(default), C] set mSelectedIndex to 1. getPickListValues must not be null
                    // for this type.
                    case "picklist":
                        item = SalesforceAddRecordItem.itemForTextField(entityField);
                        for (int i = 0; i < entityField.getPickListValues().size(); i ++) {
                            if (entityField.getPickListValues().get(i).isDefaultValue()) {
                                item.mSelectedIndex = i;
                                break;
                            }
                        }

                        mFieldItemsByNameMap.put(fieldName, item);
                        break;
                    // Every default option is preselected; for example, defaults at 0 and 2 give
                    // {0, 2}. With no defaults, the row keeps the selection it was created with.
                    case "multipicklist":
                        item = SalesforceAddRecordItem.itemForPillField(entityField);
                        Set<Integer> selectedIndices = new HashSet<>();

                        for (int i = 0; i < entityField.getPickListValues().size(); i++) {
                            if (entityField.getPickListValues().get(i).isDefaultValue()) {
                                selectedIndices.add(i);
                            }
                        }

                        if (!selectedIndices.isEmpty()) {
                            item.mSelectedIndices = selectedIndices;
                        }

                        mFieldItemsByNameMap.put(fieldName, item);
                        break;
                    default:
                        break;
                }
            }

            if (item != null) {
                // The full option list is stored, so each later filter starts from all options
                // rather than from an already filtered subset.
                if (entityField.isDependentPickList()) {
                    mFullPickListOptionsByFieldNameMap.put(fieldName, entityField.getPickListValues());
                    addDependencyForField(entityField.getControllingFieldName(), fieldName);
                }
                items.add(item);
            }
        }
    }

    /**
     * Stored as a set, so a dependent field repeated in the layout is registered only once per
     * controlling field.
     */
    public void addDependencyForField(String controllingField, String dependentField) {
        if (!mDependentPickListNamesByControllingFieldNameMap.containsKey(controllingField)) {
            mDependentPickListNamesByControllingFieldNameMap.put(controllingField, new HashSet<String>());
        }

        mDependentPickListNamesByControllingFieldNameMap.get(controllingField).add(dependentField);
    }

    /**
     * Applies each controlling field's current value, which narrows dependent options and sets
     * their defaults when the list is first built or rebuilt.
     */
    public void initializeDependencies(List<SalesforceAddRecordItem> items) {
        for (String controllingField : mDependentPickListNamesByControllingFieldNameMap.keySet()) {
            updateDependencies(controllingField, new ArrayList<Integer>(), items);
        }
    }

    /**
     * Turns the controlling row's state into a string, then for each dependent field narrows its
     * options, records that value and clears or defaults its selection when the value changed. The
     * position of every visible changed row is appended to indices, and the walk recurses into
     * chains.
     */
    public void updateDependencies(String controllingField, List<Integer> indices,
                                   List<SalesforceAddRecordItem> items) {
        if (!mDependentPickListNamesByControllingFieldNameMap.containsKey(controllingField)) {
            return;
        }

        SalesforceAddRecordItem controllingItem = mFieldItemsByNameMap.get(controllingField);

        // Stays null if there is no controlling row, no layout field, or a type other than the
        // three handled below.
        String value = null;
        if (controllingItem != null) {
            CrmEntityFieldDTO entity = controllingItem.mEntityField;
            if (entity != null) {
                switch (entity.getType()) {
                    case "boolean":
                        // A checkbox controls its dependents through the string "true" or "false".
                        value = String.valueOf(controllingItem.mFieldBoolean);
                        break;
                    case "percent":
                        // For a percent field, mControllingFieldValue is only set by this method,
                        // when that row is itself a dependent of another field.
                        value = controllingItem.mControllingFieldValue;
                        break;
                    case "picklist":
                        CrmPickListValueDTO pickListValue = controllingItem.getSelectedPickListValue();
                        if (pickListValue != null) {
                            // The option name is compared below with each dependent option's
                            // validFor and with defaultValueFor keys; with no selection, the value
                            // stays null.
                            value = pickListValue.getName();
                        }
                        break;
                }
            }
        }

        for (String dependentField : mDependentPickListNamesByControllingFieldNameMap.get(controllingField)) {
            // Every dependent name was registered only after its row was put in
            // mFieldItemsByNameMap, so the lookup finds a row.
            SalesforceAddRecordItem dependentItem = mFieldItemsByNameMap.get(dependentField);

            List<CrmPickListValueDTO> picklistValues = mFullPickListOptionsByFieldNameMap.get(dependentField);
            // Compared with the value recorded on the previous pass, so repeated calls with the
            // same controlling value leave selections alone.
            boolean valueChanged = !TextUtils.equals(dependentItem.mControllingFieldValue, value);
            // ForecastCategoryName keeps its full option list; instead of being filtered, it gets
            // a default picked from defaultValueTrueFor further down.
            boolean isForecastCategory = TextUtils.equals(dependentItem.mEntityField.getName(), "ForecastCategoryName");

            if (!isForecastCategory) {
                // A new DTO replaces the row's layout field each time, filtered from the stored
                // full list. For example, X valid for [a] and Y valid for [a, b] leave only [Y]
                // when the value is b.
                dependentItem.mEntityField = generateFilteredPicklistEntity(dependentItem.mEntityField,
                        value, picklistValues);

            }
            // Recorded after valueChanged is computed, so the next call compares against this
            // value.
            dependentItem.mControllingFieldValue = value;

            switch (dependentItem.mEntityField.getType()) {
                case "percent":
                    // An unchanged controlling value keeps whatever the user typed in the percent
                    // field.
                    if (!valueChanged) {
                        break;
                    }
                    // If the type is a percent:
                    // 1. Update the mFieldDouble value according to
                    // Entity field default values
                    // 2. Add the item index to update to the map

                    Map<String, String> defaultValues = dependentItem.mEntityField.getDefaultValueFor();

                    // The default is looked up by the controlling value; for example, {"a": "25"}
                    // with value "a" sets mFieldDouble to 25. A non-numeric entry would make the
                    // BigDecimal constructor throw NumberFormatException.
                    if (defaultValues != null) {
                        String newValue = defaultValues.get(value);
                        if (!TextUtils.isEmpty(newValue)) {
                            dependentItem.mFieldDouble = new BigDecimal(newValue);
                            // Rows hidden in required-only mode still get the new value but report
                            // no position, because they are not in the list.
                            int index = items.indexOf(dependentItem);
                            if (index != -1) {
                                indices.add(index);
                            }
                        }
                    }
                    break;
                case "picklist":
                    // If the type is a picklist and the
                    // value has changed:
                    // 1. Reset the selected index
                    // 2. Add the item index to update to the map

                    if (!valueChanged) {
                        break;
                    }

                    // The position is recorded before the selection changes, so the row is
                    // refreshed whichever branch runs below.
                    int index = items.indexOf(dependentItem);
                    if (index != -1) {
                        indices.add(index);
                    }

                    // Picks the first option whose defaultValueTrueFor contains the controlling
                    // value; if none does, or there are no options, the selection becomes -1.
                    if (isForecastCategory) {
                        int defaultValueIndex = -1;
                        List<CrmPickListValueDTO> options = dependentItem.mEntityField.getPickListValues();
                        if (options != null) {
                            for (int i = 0; i < options.size(); i++) {
                                CrmPickListValueDTO option = options.get(i);
                                if (option.getDefaultValueTrueFor() != null && option.getDefaultValueTrueFor().contains(value)) {
                                    defaultValueIndex = i;
                                    break;
                                }
                            }
                        }

                        dependentItem.mSelectedIndex = defaultValueIndex;
                    } else {
                        // -1 means no selection, which hasUnsavedChanges also treats as empty.
                        dependentItem.mSelectedIndex = -1;
                    }
                    break;
                case "multipicklist":
                    // If the type is a multipicklist and the
                    // value has changed:
                    // 1. Clear the selected indices
                    // 2. Add the item index to update to the map

                    if (!valueChanged) {
                        break;
                    }

                    // Null clears the multi-selection, which hasUnsavedChanges and the factory
                    // default both treat as nothing chosen.
                    dependentItem.mSelectedIndices = null;
                    index = items.indexOf(dependentItem);
                    if (index != -1) {
                        indices.add(index);
                    }
                    break;
            }

            // Handles chains: if A controls B and B controls C, a change to A re-filters B and
            // then passes B's new value on to C, all into the same indices list.
            if (mDependentPickListNamesByControllingFieldNameMap.containsKey(dependentField)) {
                // This is another chain in the dependency list.
                updateDependencies(dependentField, indices, items);
            }
        }
    }

    /**
     * Copies only the listed properties into a new DTO, with the options narrowed to those whose
     * validFor contains controlValue. Collections such as referenced types and defaultValueFor are
     * shared, not copied, and properties not listed are not carried over.
     */
    private CrmEntityFieldDTO generateFilteredPicklistEntity(CrmEntityFieldDTO entityField,
                                                             String controlValue,
                                                             List<CrmPickListValueDTO> fullOptions) {
        CrmEntityFieldDTO newField = new CrmEntityFieldDTO();
        List<CrmPickListValueDTO> filteredOptions = new ArrayList<>();

        // The stored full list must not be null, because the loop iterates it directly.
        for (CrmPickListValueDTO option : fullOptions) {
            if (option.getValidFor() != null &&
                    option.getValidFor().contains(controlValue)) {
                filteredOptions.add(option);
            }
        }

        newField.setType(entityField.getType());
        newField.setName(entityField.getName());
        newField.setLabel(entityField.getLabel());
        newField.setDefaultValueFormula(entityField.getDefaultValueFormula());
        newField.setLength(entityField.getLength());
        newField.setReferencedTypes(entityField.getReferencedTypes());
        newField.setPickListValues(filteredOptions);
        newField.setRequiredForPageLayout(entityField.isRequiredForPageLayout());
        newField.setDependentPickList(entityField.isDependentPickList());
        newField.setRestrictedPickList(entityField.isRestrictedPickList());
        newField.setControllingFieldName(entityField.getControllingFieldName());
        newField.setColumnIndex(entityField.getColumnIndex());
        newField.setDefaultValueFor(entityField.getDefaultValueFor());

        return newField;
    }

    /**
     * Labels ending in " ID" on fields whose name does not end in "__c" lose that suffix. For
     * example, "Account ID" becomes "Account", which is one word and not "name", so the localised
     * name string is appended. "Record Type ID" becomes "Record Type", and "Name ID" becomes
     * "Name".
     */
    private void maybeFixLabelForDisplay(CrmEntityFieldDTO field) {
        String rawName = field.getName();
        String rawLabel = field.getLabel();

        // rawName must not be null when the label qualifies, since endsWith is called on it.
        if (rawLabel != null && rawLabel.endsWith(" ID") && !rawName.endsWith("__c")) {
            // Drop the trailing " ID"; single-word labels get " Name" appended instead.
            StringBuilder labelBuilder = new StringBuilder(rawLabel.substring(0, rawLabel.length() - 3));

            if (labelBuilder.indexOf(" ") == -1 && !"name".equals(labelBuilder.toString().toLowerCase())) {
                labelBuilder.append(" ");
                labelBuilder.append(mContext.getString(R.string.name));
            }

            field.setLabel(labelBuilder.toString());
        }
    }

    /**
     * Counts rows in mFieldItemsByNameMap, not in the visible list, so it includes fields already
     * hidden. It is called before the list is rebuilt, so it sees the rows that were entered in
     * full mode.
     */
    public int getAdditionalFieldsCount() {
        if (!mShowRequiredFieldsOnly) {
            return 0;
        }

        int filledFields = 0;
        for (SalesforceAddRecordItem item : mFieldItemsByNameMap.values()) {
            // Only view types above 2, the range hasUnsavedChanges and doSave treat as input rows,
            // are counted; headers and summary rows fall below it.
            if (item.mViewType > 2 && item.hasDataEntered()
                    && !item.mEntityField.isRequiredForPageLayout()) {
                filledFields++;
                Log.d("SFDCCreateAdapterData", item.mEntityField.getLabel() + " filled but not visible");
            }
        }

        return filledFields;
    }

    /**
     * The checkbox row's mFieldBoolean must already be updated, because updateDependencies reads
     * it. Only dependent rows are refreshed, and nothing is published when none changed.
     */
    public void setCheckboxFieldChanged(String name) {
        List<Integer> indices = new ArrayList<>();
        updateDependencies(name, indices, mItems);

        if (!indices.isEmpty()) {
            mLiveFormData.setValue(Resource.success(
                    new SalesforceFormData(mItems, ListUpdateData.index(indices),
                            mShowRequiredFieldsOnly)));
        }
    }

    /**
     * A multi-reference row takes the whole list, while a single-reference row takes the first
     * element, so data must not be empty in that case.
     */
    public void setReferenceField(int index, List<CrmDataDTO> data, boolean readOnly) {
        SalesforceAddRecordItem item = mItems.get(index);
        if ("reference_multi".equals(item.mEntityField.getType())) {
            item.mFieldReferences = data;
        } else {
            item.mFieldReference = data.get(0);
        }
        item.mShouldShowEmptyError = false;
        item.mReadOnly = readOnly;
        mLiveFormData.setValue(Resource.success(
                new SalesforceFormData(mItems,
                ListUpdateData.index(index), mShowRequiredFieldsOnly)));
    }

    /**
     * The field's name is used as the controlling key, so its dependents are re-filtered and
     * reset. The published positions are this row followed by every dependent row that changed.
     */
    public void setPickListField(int index, int selectedIndex) {
        SalesforceAddRecordItem item = mItems.get(index);
        item.mSelectedIndex = selectedIndex;
        item.mShouldShowEmptyError = false;

        List<Integer> indices = new ArrayList<>();
        indices.add(index);

        updateDependencies(item.mEntityField.getName(), indices, mItems);

        mLiveFormData.setValue(Resource.success(
                new SalesforceFormData(mItems, ListUpdateData.index(indices), mShowRequiredFieldsOnly)));
    }

    /**
     * Multi-picklists are never used as controlling fields here, so no dependency update is run.
     */
    public void setMultiPickListField(int index, Set<Integer> selectedIndices) {
        SalesforceAddRecordItem item = mItems.get(index);
        item.mSelectedIndices = selectedIndices;
        item.mShouldShowEmptyError = false;
        mLiveFormData.setValue(Resource.success(
                new SalesforceFormData(mItems, ListUpdateData.index(index), mShowRequiredFieldsOnly)));
    }

    /**
     * The suggested-person row is at position 1, after the record-type header, so this only fits
     * object types other than 6 that were given suggested persons.
     */
    public void setSuggestedPerson(CrmPersonDTO person) {
        SalesforceAddRecordItem item = mItems.get(1);
        List<Integer> indices = new ArrayList<>();
        indices.add(1);

        item.mPerson = person;

        String[] splitName = null;

        if (person.getName() != null) {
            // For example, "Ada Maria Lovelace" gives first name "Ada" and last name "Lovelace",
            // and the middle part is dropped. A single word leaves the last name null, and the
            // update below then clears LastName.
            splitName = person.getName().split(" ");
        }

        String email = person.getEmail();
        String firstName = null;
        String lastName = null;

        if (splitName != null && splitName.length > 0) {
            firstName = splitName[0];
            if (splitName.length > 1) {
                lastName = splitName[splitName.length - 1];
            }
        }

        // Null values are written as well, so a person with no email clears the Email field. Each
        // field that is in the list adds its position to the refresh.
        updateFieldText("Email", email, indices);
        updateFieldText("FirstName", firstName, indices);
        updateFieldText("LastName", lastName, indices);

        mLiveFormData.setValue(Resource.success(
                new SalesforceFormData(mItems, ListUpdateData.index(indices), mShowRequiredFieldsOnly)));
    }

    /**
     * The field is found by API name, so a field hidden in required-only mode is still filled but
     * reports no position. Passing null indices skips position tracking altogether.
     */
    private void updateFieldText(String field, String value, List<Integer> indices) {
        SalesforceAddRecordItem item = mFieldItemsByNameMap.get(field);
        if (item != null) {
            item.mFieldText = value;
            item.mShouldShowEmptyError = false;
            int index = mItems.indexOf(item);
            if (index != -1 && indices != null) {
                indices.add(index);
            }
        }
    }

    /**
     * Runs while the form is first loaded and publishes nothing itself; its values reach observers
     * because the published snapshot shares these rows.
     */
    private void setTaskFields(TaskFields taskFields) {
        updateFieldText("Subject", taskFields.getSubject(), null);
        updateFieldText("Description", taskFields.getDescription(), null);

        // The due date Calendar is stored as given, the same way setDateTimeField fills date rows.
        SalesforceAddRecordItem successItem = mFieldItemsByNameMap.get("ActivityDate");
        if (successItem != null) {
            successItem.mFieldDateTime = taskFields.getDueDate();
        }

        successItem = mFieldItemsByNameMap.get("WhatId");
        if (successItem != null) {
            successItem.mFieldReference = taskFields.getRelateTo(0);
        }

        successItem = mFieldItemsByNameMap.get("WhoId");
        if (successItem != null) {
            CrmDataDTO whoReference = taskFields.getRelateTo(1);

            if (whoReference != null) {
                // WhoId's type was switched to reference_multi in
                // addSalesforceCreateRecordItemsForColumn when many-who is on, so the reference
                // goes into a one-element list in that case.
                switch (successItem.mEntityField.getType()) {
                    case "reference_multi":
                        successItem.mFieldReferences = new ArrayList<>();
                        successItem.mFieldReferences.add(whoReference);
                        break;
                    case "reference":
                        successItem.mFieldReference = whoReference;
                        break;
                }
            }
        }
    }

    // Month starts at 0.
    public void setDateTimeField(int index, int year, int month, int day, int hour, int minute, int second, boolean isGmt) {
        // Uses UTC when isGmt is true and the device time zone otherwise; milliseconds are zeroed
        // because getInstance starts from the current time, which includes them.
        SalesforceAddRecordItem item = mItems.get(index);
        if (isGmt) {
            item.mFieldDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else {
            item.mFieldDateTime = Calendar.getInstance();
        }
        item.mFieldDateTime.set(year, month, day, hour, minute, second);
        item.mFieldDateTime.set(Calendar.MILLISECOND, 0);

        item.mShouldShowEmptyError = false;
        mLiveFormData.setValue(Resource.success(
                new SalesforceFormData(mItems, ListUpdateData.index(index), mShowRequiredFieldsOnly)));
    }

    /**
     * For reference_multi, referenceIndex is a position in the reference list. For a multipicklist
     * it is passed to Set.remove, which autoboxes it and removes that option index as a value
     * rather than by position. Other types are left unchanged but are still republished.
     */
    public void removeItem(int index, int referenceIndex) {
        SalesforceAddRecordItem item = mItems.get(index);

        switch (item.mEntityField.getType()) {
            case "reference":
                item.mFieldReference = null;
                break;
            case "reference_multi":
                item.mFieldReferences.remove(referenceIndex);
                break;
            case "multipicklist":
                item.mSelectedIndices.remove(referenceIndex);
                break;
        }

        mLiveFormData.setValue(Resource.success(
                new SalesforceFormData(mItems, ListUpdateData.index(index), mShowRequiredFieldsOnly)));
    }

    /**
     * Scans all rows, including hidden ones, and returns true at the first editable input row
     * holding a value. Read-only rows are skipped, and a checkbox never counts as a change. The
     * suggested-person row has type "person" but is never put in the map, so it cannot reach the
     * throwing default.
     */
    public boolean hasUnsavedChanges() {
        for (SalesforceAddRecordItem item : mFieldItemsByNameMap.values()) {
            // Only input rows with a layout field are checked, the same view-type range
            // getAdditionalFieldsCount uses.
            if (item.mViewType > 2 &&
                    item.mEntityField != null && !item.mReadOnly) {
                switch (item.mEntityField.getType()) {
                    case "double":
                    case "percent":
                    case "currency":
                        if (item.mFieldDouble != null) {
                            return true;
                        }
                        break;
                    case "combobox":
                    case "encryptedstring":
                    case "string":
                    case "url":
                    case "phone":
                    case "email":
                    case "textarea":
                        if (!TextUtils.isEmpty(item.mFieldText)) {
                            return true;
                        }
                        break;
                    case "boolean":
                        break;
                    case "datetime":
                    case "date":
                        if (item.mFieldDateTime != null) {
                            return true;
                        }
                        break;
                    case "int":
                        if (item.mFieldInteger != null) {
                            return true;
                        }
                        break;
                    case "picklist":
                        if (item.mSelectedIndex != -1) {
                            return true;
                        }
                        break;
                    case "multipicklist":
                        if (item.mSelectedIndices != null && !item.mSelectedIndices.isEmpty()) {
                            return true;
                        }
                        break;
                    case "reference_multi":
                        if (item.mFieldReferences != null && !item.mFieldReferences.isEmpty()) {
                            return true;
                        }
                        break;
                    case "reference":
                        if (item.mFieldReference != null) {
                            return true;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported type " + item.mEntityField.getType());
                }
            }
        }

        return false;
    }

    /**
     * Includes hidden fields that hold data, keyed by API name. A multi-reference is sent with
     * type "reference" and the value from getValue.
     */
    public Map<String, CrmFieldValueDTO> getAllFieldsByNameMap() {
        Map<String, CrmFieldValueDTO> fieldsByName = new HashMap<>();

        for (SalesforceAddRecordItem item : mFieldItemsByNameMap.values()) {
            if (item.hasDataEntered()) {
                CrmFieldValueDTO value = new CrmFieldValueDTO();

                if (TextUtils.equals(item.mEntityField.getType(), "reference_multi")) {
                    value.setType("reference");
                } else {
                    value.setType(item.mEntityField.getType());
                }

                value.setValue(item.getValue());

                fieldsByName.put(item.mEntityField.getName(), value);
            }
        }

        return fieldsByName;
    }

    public int getObjectType() {
        return mObjectType;
    }

    /**
     * Visible input rows (view types 3 and 4) are validated first. In required-only mode, hidden
     * rows are then validated too. Any error stops the save and returns a form error right away;
     * otherwise the repository save runs and its reply is mapped.
     */
    public LiveData<ConsumableResource<SaveStatus>> doSave() {
        // Get all of the items, check the invalidIndices, pass those down to the updateData,
        // handle the success/failure.
        List<SalesforceAddRecordItem> items = mItems;

        final List<Integer> invalidIndices = new ArrayList<>();

        Set<String> namesProcessed = new HashSet<>();

        boolean allVisibleValid = true;

        for (int i = 0; i < items.size(); i++) {
            SalesforceAddRecordItem item = items.get(i);

            if (item.mViewType == 4 ||
                    item.mViewType == 3) {
                boolean isInvalid = item.validateInput(mContext, true);
                // Names are recorded so that the hidden-row pass below skips fields already
                // checked here.
                namesProcessed.add(item.mEntityField.getName());

                // The return of validateInput decides which rows get refreshed, while
                // hasExistingError decides whether the save goes ahead.
                if (isInvalid) {
                    invalidIndices.add(i);
                }

                if (item.hasExistingError()) {
                    allVisibleValid = false;
                    Log.d("SFDCCreateAdapterData", "Error for " + item.mEntityField.getLabel());
                }
            }
        }

        boolean allNotVisibleValid = true;

        // Hidden rows are only checked once every visible row is valid, so a visible error alone
        // never expands the form.
        if (allVisibleValid && mShowRequiredFieldsOnly) {
            for (SalesforceAddRecordItem item : mFieldItemsByNameMap.values()) {
                if (namesProcessed.contains(item.mEntityField.getName())) {
                    continue;
                }

                if (item.mViewType != 4 &&
                        item.mViewType != 3) {
                    continue;
                }

                // Validate fields that are hidden while only required fields are shown.
                item.validateInput(mContext, true);

                if (item.hasExistingError()) {
                    allNotVisibleValid = false;
                    Log.d("SFDCCreateAdapterData", "Error for non-visible item " +
                            item.mEntityField.getLabel());
                }
            }
        }

        if (!allVisibleValid || !allNotVisibleValid) {
            // Leaving required-only mode rebuilds and resets the whole list, so the hidden rows
            // that failed appear with the error state they just received.
            if (!allNotVisibleValid) {
                // We need to show everything in this case, and the fields will be automatically visible.
                setShowRequiredFieldsOnly(false);
            } else {
                // Update with the invalid data.
                mLiveFormData.setValue(Resource.success(
                        new SalesforceFormData(mItems, ListUpdateData.index(invalidIndices), mShowRequiredFieldsOnly)));
            }
        }

        final MediatorLiveData<ConsumableResource<SaveStatus>> saveInfo = new MediatorLiveData<>();

        if (allVisibleValid && allNotVisibleValid) {
            // The payload comes from getAllFieldsByNameMap, so the save sends every row holding
            // data, hidden ones included.
            saveInfo.addSource(mRepo.saveRecord(getObjectType(), mRecordType.getRecordTypeId(), getAllFieldsByNameMap()),
                    new Observer<Resource<CrmCreateResponseDTO>>() {
                        @Override
                        public void onChanged(Resource<CrmCreateResponseDTO> response) {
                            if (response != null) {
                                switch (response.mStatus) {
                                    case 0:
                                        saveInfo.setValue(ConsumableResource.<SaveStatus>loading(null));
                                        break;
                                    case 1:
                                        // This contains the new field set, which we use to generate
                                        // a SalesforceCrmDisplayItem and return it with the success save
                                        // info.
                                        CrmCreateResponseDTO responseDTO = response.getData();
                                        CrmDataDTO createdData = null;

                                        if (responseDTO != null) {
                                            createdData = responseDTO.getCreatedData();

                                            if (createdData == null) {
                                                if (responseDTO.getCreatedObjects() != null && !responseDTO.getCreatedObjects().isEmpty()) {
                                                    Iterator<CrmDataDTO> it = responseDTO.getCreatedObjects().values().iterator();

                                                    if (it.hasNext()) {
                                                        createdData = it.next();
                                                    }
                                                }
                                            }
                                        }

                                        saveInfo.setValue(ConsumableResource.success(SaveStatus.success(
                                                getDisplayItemFromCreatedData(createdData))));
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        // The network error's status and error object are passed
                                        // through unchanged.
                                        saveInfo.setValue(ConsumableResource.error(response.mStatus,
                                                SaveStatus.networkError(), response.getError()));
                                        break;
                                }
                            }
                        }
                    });
        } else {
            // Status 4 is reused for a form error; SaveStatus.formError is what distinguishes it
            // from the network errors of the same code.
            saveInfo.setValue(ConsumableResource.<SaveStatus>error(4,
                    SaveStatus.formError(), null));
        }

        return saveInfo;
    }

    /**
     * Builds a typed DTO from the reply's type, id and name plus values the user entered; types
     * without a mapping, such as 6, are wrapped as returned. The String casts require those rows'
     * getValue to return a String or null.
     */
    public SalesforceCrmDisplayItem getDisplayItemFromCreatedData(CrmDataDTO data) {
        if (data == null) {
            return null;
        }

        switch (mObjectType) {
            case 0:
            case 1:
                data = getPersonDTOResult(data);
                break;
            case 2:
                data = getOpportunityDTOResult(data);
                break;
            case 5:
                data = getTaskDTOResult(data);
                break;
            case 4:
                data = getCaseDTOResult(data);
                break;
        }

        return new SalesforceCrmDisplayItem(data);
    }

    /**
     * Each field is copied only when its row exists, so a layout without Subject, Priority or
     * Status leaves those unset.
     */
    private CrmCaseDTO getCaseDTOResult(CrmDataDTO data) {
        CrmCaseDTO result = new CrmCaseDTO();
        result.setDataType(data.getDataType());
        result.setId(data.getId());
        result.setName(data.getName());

        Map<String, SalesforceAddRecordItem> itemMap = mFieldItemsByNameMap;
        if (itemMap.containsKey("Subject")) {
            result.setSubject((String) itemMap.get("Subject").getValue());
        }
        if (itemMap.containsKey("Priority")) {
            result.setPriority((String) itemMap.get("Priority").getValue());
        }
        if (itemMap.containsKey("Status")) {
            result.setStatus((String) itemMap.get("Status").getValue());
        }
        return result;
    }

    private CrmPersonDTO getPersonDTOResult(CrmDataDTO data) {
        CrmPersonDTO result = new CrmPersonDTO();
        result.setDataType(data.getDataType());
        result.setId(data.getId());
        result.setName(data.getName());
        Map<String, SalesforceAddRecordItem> itemMap = mFieldItemsByNameMap;
        if (itemMap.containsKey("Email")) {
            result.setEmail((String) itemMap.get("Email").getValue());
        }
        if (itemMap.containsKey("Title")) {
            result.setTitle((String) itemMap.get("Title").getValue());
        }
        if (itemMap.containsKey("Company")) {
            result.setCompany((String) itemMap.get("Company").getValue());
        }
        // The account name comes from the selected reference itself, not from a text field.
        if (itemMap.containsKey("AccountId")) {
            CrmDataDTO referenceData = itemMap.get("AccountId").mFieldReference;
            if (referenceData != null) {
                result.setAccountName(referenceData.getName());
            }
        }
        return result;
    }

    private CrmOpportunityDTO getOpportunityDTOResult(CrmDataDTO data) {
        CrmOpportunityDTO result = new CrmOpportunityDTO();
        result.setDataType(data.getDataType());
        result.setId(data.getId());
        result.setName(data.getName());
        Map<String, SalesforceAddRecordItem> itemMap = mFieldItemsByNameMap;
        if (itemMap.containsKey("Amount")) {
            // The entered amount is passed on as the same BigDecimal the row holds, without
            // conversion.
            result.setAmount(itemMap.get("Amount").mFieldDouble);
        }
        if (itemMap.containsKey("CloseDate")) {
            // Dates are sent as epoch milliseconds from the row's Calendar, and a date that was
            // never set stays unset.
            Calendar calendar = itemMap.get("CloseDate").mFieldDateTime;
            if (calendar != null) {
                result.setCloseDate(calendar.getTimeInMillis());
            }
        }
        if (itemMap.containsKey("StageName")) {
            result.setStageName((String) itemMap.get("StageName").getValue());
        }
        return result;
    }

    private CrmTaskDTO getTaskDTOResult(CrmDataDTO data) {
        CrmTaskDTO result = new CrmTaskDTO();
        result.setDataType(data.getDataType());
        result.setId(data.getId());
        result.setName(data.getName());
        Map<String, SalesforceAddRecordItem> itemMap = mFieldItemsByNameMap;
        if (itemMap.containsKey("Subject")) {
            result.setSubject((String) itemMap.get("Subject").getValue());
        }
        if (itemMap.containsKey("ActivityDate")) {
            Calendar calendar = itemMap.get("ActivityDate").mFieldDateTime;
            if (calendar != null) {
                result.setActivityDate(calendar.getTimeInMillis());
            }
        }
        if (itemMap.containsKey("Priority")) {
            result.setPriority((String) itemMap.get("Priority").getValue());
        }
        if (itemMap.containsKey("Status")) {
            result.setStatus((String) itemMap.get("Status").getValue());
        }
        return result;
    }

    /**
     * For type 6 there is no header, so position 1 is the second layout field. The publish always
     * sends required-only false, whatever mShowRequiredFieldsOnly holds.
     */
    public void resetContactRole() {
        if (mItems != null) {
            // Clear the mFieldReference of the second item.
            mItems.get(1).mFieldReference = null;

            mLiveFormData.setValue(Resource.success(
                    new SalesforceFormData(mItems, ListUpdateData.reset(), false)));
        }
    }

    /**
     * Fills position 0 with a reference built from the display item and locks it read-only, which
     * also keeps it out of hasUnsavedChanges; it does not publish by itself.
     */
    public void setContactRoleOpportunity(SalesforceCrmDisplayItem displayItem) {
        if (mItems != null) {
            // Set the first item.
            CrmDataDTO dto = new CrmDataDTO();
            dto.setId(displayItem.mId);
            dto.setName(displayItem.mName);
            dto.setDataType("Opportunity");

            mItems.get(0).mFieldReference = dto;
            mItems.get(0).mReadOnly = true;
        }
    }
}
