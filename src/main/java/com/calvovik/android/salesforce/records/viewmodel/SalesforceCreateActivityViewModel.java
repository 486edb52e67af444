/*
 * Runs the first step of creating a CRM record. The first init call stores the request parameters
 * in mCreateInfo, which starts a fetch of create options and record types. The response is reduced
 * to a list of record types, with default-mapped types moved to the front, and exposed through
 * getRecordTypes. Extra details from the response (the many-who flag, suggested persons, object
 * type and task fields) are written into one shared CreateData holder for the next screen.
 * Separately, a title and start time can be resolved to a primary record, and screen changes are
 * sent as one-shot navigation events.
 */
package com.calvovik.android.salesforce.records.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.repository.CalendarEventRepository;
import com.android.calendar.viewmodel.RequestedPrimaryRecord;
import com.calvovik.android.R;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.viewmodel.SingleLiveEvent;
import com.calvovik.android.salesforce.TaskFields;
import com.calvovik.android.salesforce.records.SalesforceCrmDisplayItem;
import com.calvovik.crmprovider.dto.client.CrmCreateDataOptionDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateDataSelectionDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmRecordTypeDTO;

import java.util.ArrayList;
import java.util.List;

public class SalesforceCreateActivityViewModel extends AndroidViewModel {

    /**
     * Created with the Application as its context, so it does not hold on to an Activity.
     */
    private final SalesforceCreateRecordsRepository mRepository;
    private final SingleLiveEvent<Integer> mFragmentNavigation = new SingleLiveEvent<>();
    /**
     * Stays empty until init; its first value is what starts the record-type fetch.
     */
    private final MutableLiveData<CreateInfo> mCreateInfo;
    /**
     * Built as mCreateInfo → network Resource → ConsumableResource, so the fetch and the mapping
     * run only while this LiveData is observed.
     */
    private final LiveData<ConsumableResource<List<CrmRecordTypeDTO>>> mRecordTypes;
    /**
     * setValue is called on this field only in the constructor. Every later change edits the same
     * CreateData object, so observers of getCreateData see one emission and then read the current
     * fields when they need them.
     */
    private final MutableLiveData<CreateData> mCreateData = new MutableLiveData<>();
    private final MutableLiveData<SalesforceCrmDisplayItem> mCreatedRecord = new MutableLiveData<>();
    private final MutableLiveData<RequestedPrimaryRecord> mRequestedPrimaryRecord = new MutableLiveData<>();
    /**
     * Each new requested record replaces the previous lookup source, so only the latest request's
     * result reaches observers.
     */
    private final LiveData<Resource<SalesforceRecordInfo>> mPrimaryRecordLiveData;

    public SalesforceCreateActivityViewModel(@NonNull Application application) {
        super(application);

        mRepository = new SalesforceCreateRecordsRepository(application);

        // Must come before the transformations are used, because fetchRecordTypes,
        // recordTypesResponse and setSelectedRecordType call mCreateData.getValue() without a null
        // check.
        mCreateData.setValue(new CreateData());

        mCreateInfo = new MutableLiveData<>();
        mPrimaryRecordLiveData = Transformations
                .switchMap(mRequestedPrimaryRecord, new Function<RequestedPrimaryRecord, LiveData<Resource<SalesforceRecordInfo>>>() {
            @Override
            public LiveData<Resource<SalesforceRecordInfo>> apply(RequestedPrimaryRecord input) {
                // A null request or an empty title does not hit the repository. It returns a
                // LiveData already set to success with null data, so observers still get a settled
                // value.
                if (input != null && !TextUtils.isEmpty(input.title)){
                    return  CalendarEventRepository.fetchPrimarySalesforceRecordForEvent(getApplication(), input.title, input.startMillis);
                }
                MutableLiveData<Resource<SalesforceRecordInfo>> liveData = new MutableLiveData<>();
                liveData.setValue(Resource.<SalesforceRecordInfo>success(null));
                return liveData;
            }
        });
        // fetchRecordTypes runs for each value that mCreateInfo emits, and init sets that value
        // only once, so the fetch is not repeated for this view model.
        mRecordTypes = Transformations.map(Transformations.switchMap(mCreateInfo, fetchRecordTypes()), recordTypesResponse());
    }

    /**
     * Only the first call counts; later calls, for example from a recreated activity, leave the
     * stored parameters as they are and do not fetch again.
     */
    public void init(ArrayList<String> emails, int objectType, TaskFields taskFields) {
        if (mCreateInfo.getValue() == null) {
            mCreateInfo.setValue(new CreateInfo(emails, objectType, taskFields));
        }
    }

    public int getObjectType() {
        // Returns -1 before init. The suggested-persons check in recordTypesResponse treats that
        // as neither a lead nor a contact.
        return mCreateInfo.getValue() != null ? mCreateInfo.getValue().objectType : -1;
    }

    public ArrayList<String> getEmails() {
        return mCreateInfo.getValue() != null ? mCreateInfo.getValue().emails : null;
    }

    public LiveData<ConsumableResource<List<CrmRecordTypeDTO>>> getRecordTypes() {
        return mRecordTypes;
    }

    public void setNavigationMode(int mode) {
        mFragmentNavigation.setValue(mode);
    }

    public SingleLiveEvent<Integer> getNavigation() {
        return mFragmentNavigation;
    }

    public LiveData<CreateData> getCreateData() {
        return mCreateData;
    }

    public void setCreatedRecord(SalesforceCrmDisplayItem createdRecord) {
        mCreatedRecord.setValue(createdRecord);
    }

    public void setPrimaryRecord(String title, long startMillis) {
        mRequestedPrimaryRecord.setValue(RequestedPrimaryRecord.forEvent(title, startMillis));
    }

    public LiveData<Resource<SalesforceRecordInfo>> getPrimaryRecordData() {
        return mPrimaryRecordLiveData;
    }

    public LiveData<SalesforceCrmDisplayItem> getCreatedRecord() {
        return mCreatedRecord;
    }

    public void setSelectedRecordType(CrmRecordTypeDTO recordType) {
        // Edits the shared holder in place without a new emission; this is the record type the
        // fragment form is later built from.
        mCreateData.getValue().selectedRecordType = recordType;
    }

    private Function<CreateInfo, LiveData<Resource<CrmCreateDataSelectionDTO>>> fetchRecordTypes() {
        return new Function<CreateInfo, LiveData<Resource<CrmCreateDataSelectionDTO>>>() {
            @Override
            public LiveData<Resource<CrmCreateDataSelectionDTO>> apply(CreateInfo input) {
                // Copies the request fields into the holder before the call starts, so the holder
                // shows the object type and task fields even while the response is still loading.
                mCreateData.getValue().objectType = input.objectType;
                mCreateData.getValue().taskFields = input.taskFields;
                return mRepository.fetchDataSelection(input.objectType, input.emails);
            }
        };
    }

    private Function<Resource<CrmCreateDataSelectionDTO>, ConsumableResource<List<CrmRecordTypeDTO>>> recordTypesResponse() {
        return new Function<Resource<CrmCreateDataSelectionDTO>, ConsumableResource<List<CrmRecordTypeDTO>>>() {
            @Override
            public ConsumableResource<List<CrmRecordTypeDTO>> apply(Resource<CrmCreateDataSelectionDTO> input) {
                // Status 0 becomes a loading result and 1 is treated as success. Statuses 2
                // through 7 share one generic message. Any other status emits null.
                switch (input.mStatus) {

                    case 0:
                        return ConsumableResource.loading(null);

                    case 1:
                        final CrmCreateDataSelectionDTO selectionData = input.getData();
                        // True only when the selection data, its task metadata and the enabled
                        // flag are all present.
                        mCreateData.getValue().isManyWho = selectionData != null
                                && selectionData.getTaskMetadata() != null
                                && selectionData.getTaskMetadata().isManyWhoEnabled();

                        CrmCreateDataOptionDTO createOptions = null;
                        // Suggested persons are taken only when there is exactly one create
                        // option; with zero or several, createOptions stays null.
                        if (selectionData != null && selectionData.getCreateOptions() != null && selectionData.getCreateOptions().size() == 1) {
                            createOptions = selectionData.getCreateOptions().get(0);
                        }

                        // Suggested persons only apply to contacts (1) and leads (0)
                        int objectType = getObjectType();
                        // For other object types, suggestedPersons keeps whatever value it had
                        // before.
                        if (objectType == 1 || objectType == 0) {
                            mCreateData.getValue().suggestedPersons = createOptions != null ? createOptions.getPersons() : null;
                        }

                        List<CrmRecordTypeDTO> recordTypes = null;
                        if (selectionData != null && selectionData.getRecordTypes() != null) {
                            recordTypes = new ArrayList<>();
                            // Each default-mapped type is put at index 0, so [A, B(default), C]
                            // becomes [B, A, C]. With several defaults, the last one seen ends up
                            // first: [D1, D2] becomes [D2, D1].
                            for (CrmRecordTypeDTO recordType : selectionData.getRecordTypes()) {
                                if (recordType.isDefaultRecordTypeMapping()) {
                                    recordTypes.add(0, recordType);
                                } else {
                                    recordTypes.add(recordType);
                                }
                            }
                        }
                        // Also covers a success with null selection data. The result is error
                        // status 5 with a localized message about missing record types.
                        if (recordTypes == null || recordTypes.size() == 0) {
                            com.calvovik.android.data.network.retrofit.Error error = new com.calvovik.android.data.network.retrofit.Error();
                            error.message = getApplication().getString(R.string.null_record_types_error_string);
                            return ConsumableResource.error(
                                    5,
                                    null,
                                    error);
                        }
                        return ConsumableResource.success(recordTypes);

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        com.calvovik.android.data.network.retrofit.Error error = new com.calvovik.android.data.network.retrofit.Error();
                        error.message = getApplication().getString(R.string.record_loading_error_string);
                        // Keeps the incoming status, so observers can still tell the failure kinds
                        // apart, but always shows the same loading-error text.
                        return ConsumableResource.error(
                                input.mStatus,
                                null,
                                error);
                }
                return null;
            }
        };
    }

    /**
     * The fixed request parameters given to init; they are read only by the fetch and by
     * getObjectType and getEmails.
     */
    static class CreateInfo {

        final ArrayList<String> emails;
        final int objectType;
        final TaskFields taskFields;

        public CreateInfo(ArrayList<String> emails, int objectType, TaskFields taskFields) {
            this.emails = emails;
            this.objectType = objectType;
            this.taskFields = taskFields;
        }
    }

    /**
     * A mutable holder that is filled in over the create flow and passed to
     * SalesforceCreateFragmentViewModel.init. The two-argument constructor sets only objectType
     * and createdRecord, which are the fields the fragment's object-type-6 branch reads.
     */
    public static class CreateData {
        int objectType;
        SalesforceCrmDisplayItem createdRecord;
        CrmRecordTypeDTO selectedRecordType;
        boolean isManyWho;
        List<CrmPersonDTO> suggestedPersons;
        TaskFields taskFields;

        public CreateData(){}
        public CreateData(int objectType, SalesforceCrmDisplayItem crmRecord) {
            this.objectType = objectType;
            this.createdRecord = crmRecord;
        }
    }

}
