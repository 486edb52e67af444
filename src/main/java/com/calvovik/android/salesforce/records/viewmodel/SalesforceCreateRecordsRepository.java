/*
 * Sends CRM requests to the network API and turns their asynchronous callbacks into LiveData of
 * Resource. Each fetch or save creates a task object. Its constructor sets a loading value and
 * enqueues the call, and its callbacks post success or an error. Empty or error-carrying response
 * bodies are reported as error status 5. The organization id is read from shared preferences on
 * every request. The contact-role layout is built locally and returned already in success state,
 * without any network call.
 */
package com.calvovik.android.salesforce.records.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObjectTypes;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.crmprovider.dto.client.CrmCreateDataDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateDataSelectionDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateNewRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmEntityFieldDTO;
import com.calvovik.crmprovider.dto.client.CrmFieldValueDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutResultDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutRowDTO;
import com.calvovik.crmprovider.dto.client.CrmPageLayoutSectionDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import com.calvovik.android.data.network.retrofit.IQCall;
import retrofit2.Response;

public class SalesforceCreateRecordsRepository {

    private Context mContext;

    public SalesforceCreateRecordsRepository(Context context) {
        mContext = context;
    }

    /**
     * Builds a query for the mapped type name that also asks for record-type info and matches the
     * given emails.
     */
    public LiveData<Resource<CrmCreateDataSelectionDTO>> fetchDataSelection(int objectType, List<String> emails) {
        CrmQueryDTO query = new CrmQueryDTO();
        query.setTypesString(getTypesString(objectType));
        query.setGetRecordTypeInfo(true);
        query.setEmailAddresses(emails);

        String organizationId = RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId();

        GetCreateOptionsTask task = new GetCreateOptionsTask(organizationId, query);

        // The call is already enqueued, so the returned LiveData starts in loading and changes
        // once the response arrives.
        return task.getResult();
    }

    /**
     * recordTypeId is passed to the API as the page-layout id.
     */
    public LiveData<Resource<CrmPageLayoutDTO>> fetchPageLayout(String recordTypeId, int objectType) {

        CrmQueryDTO query = new CrmQueryDTO();
        query.setTypesString(getTypesString(objectType));

        String organizationId = RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId();
        FetchPageLayoutTask task = new FetchPageLayoutTask(organizationId, recordTypeId, query);
        return task.getResult();
    }

    /**
     * Field values are sent keyed by field name, and objectType is converted to the CRM data type
     * for the request.
     */
    public LiveData<Resource<CrmCreateResponseDTO>> saveRecord(int objectType, String recordTypeId, Map<String, CrmFieldValueDTO> map) {

        CrmCreateDataDTO data = new CrmCreateDataDTO();
        data.setRecordTypeId(recordTypeId);
        data.setAllFieldValuesByName(map);

        CrmCreateNewRequestDTO requestDTO = new CrmCreateNewRequestDTO(
                SalesforceCrmObjectTypes.getCrmDataTypeFromObjectType(objectType), data);

        SaveRecordTask saveRecordTask = new SaveRecordTask(requestDTO,
                RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId());
        return saveRecordTask.getResponseDTO();
    }

    /**
     * Builds a one-section, one-column layout with two required reference fields, Opportunity
     * first and then Contact. Form code that handles reference fields by name can treat it like a
     * fetched layout.
     */
    public LiveData<Resource<CrmPageLayoutDTO>> generateContactRoleDTO() {
        CrmPageLayoutSectionDTO section = new CrmPageLayoutSectionDTO();

        section.setNumColumns(1);
        section.setUseHeading(false);
        List<CrmPageLayoutRowDTO> rows = new ArrayList<>(2);

        CrmPageLayoutRowDTO opportunityRow = new CrmPageLayoutRowDTO();
        CrmEntityFieldDTO opportunityField = new CrmEntityFieldDTO();
        opportunityField.setLabel(mContext.getString(R.string.opportunity));
        opportunityField.setName("OpportunityId");
        opportunityField.setType("reference");
        opportunityField.setRequiredForPageLayout(true);
        opportunityField.setReferencedTypes(Collections.singletonList("Opportunity"));

        opportunityRow.setFields(Collections.singletonList(opportunityField));
        rows.add(opportunityRow);

        CrmPageLayoutRowDTO contactRow = new CrmPageLayoutRowDTO();
        CrmEntityFieldDTO contactField = new CrmEntityFieldDTO();
        contactField.setLabel(mContext.getString(R.string.contact));
        contactField.setName("ContactId");
        contactField.setType("reference");
        contactField.setRequiredForPageLayout(true);
        contactField.setReferencedTypes(Collections.singletonList("Contact"));

        contactRow.setFields(Collections.singletonList(contactField));
        rows.add(contactRow);

        section.setRows(rows);
        List<CrmPageLayoutSectionDTO> sections = Collections.singletonList(section);
        CrmPageLayoutDTO pageLayout =  new CrmPageLayoutDTO();
        pageLayout.setSections(sections);

        MutableLiveData<Resource<CrmPageLayoutDTO>> data = new MutableLiveData<>();
        // Set synchronously, so there is no loading state and observers get the layout at once.
        data.setValue(Resource.success(pageLayout));
        return data;
    }

    /**
     * Maps 0 to Lead, 1 to Contact, 2 to Opportunity, 4 to Case and 5 to Task. Any other value,
     * such as 3 or 6, gives an empty set.
     */
    private LinkedHashSet<String> getTypesString(int objectType) {
        LinkedHashSet<String> typesSet = new LinkedHashSet<>();

        switch (objectType) {
            case 0:
                typesSet.add("Lead");
                break;

            case 1:
                typesSet.add("Contact");
                break;

            case 2:
                typesSet.add("Opportunity");
                break;

            case 5:
                typesSet.add("Task");
                break;

            case 4:
                typesSet.add("Case");
                break;

        }

        return typesSet;
    }


    /**
     * Is its own network callback, so the LiveData it owns gets the result of the call it started.
     */
    private static class GetCreateOptionsTask extends SimpleIQCallback<CrmCreateDataSelectionDTO> {

        MutableLiveData<Resource<CrmCreateDataSelectionDTO>> mResult;

        GetCreateOptionsTask(String orgId, CrmQueryDTO query) {
            mResult = new MutableLiveData<>();
            // setValue runs on the calling thread, which must be the main thread. The callbacks
            // use postValue, which can be called from any thread.
            mResult.setValue(Resource.<CrmCreateDataSelectionDTO>loading(null));
            SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
            IQCall<CrmCreateDataSelectionDTO> call = salesforceApiService.getCreateOptions(orgId, query);
            call.enqueue(this);
        }

        @Override
        public void success(Request request, Response<CrmCreateDataSelectionDTO> response) {
            CrmCreateDataSelectionDTO result = response.body();

            // A success therefore always has a non-empty record-type list. Anything else becomes
            // error status 5 with no error object.
            if (result == null || result.getRecordTypes() == null || result.getRecordTypes().isEmpty()) {
                mResult.postValue(Resource.<CrmCreateDataSelectionDTO>error(
                        5,
                        null,
                        null));
            } else {
                mResult.postValue(Resource.success(result));
            }
        }

        @Override
        public void error(Resource<CrmCreateDataSelectionDTO> responseError) {
            // Network failures are passed through unchanged, status and error included.
            mResult.postValue(responseError);
        }

        public LiveData<Resource<CrmCreateDataSelectionDTO>> getResult() {
            return mResult;
        }
    }

    private static class FetchPageLayoutTask extends SimpleIQCallback<CrmPageLayoutResultDTO> {

        MutableLiveData<Resource<CrmPageLayoutDTO>> mResult;

        FetchPageLayoutTask(String orgId, String pageLayoutId, CrmQueryDTO query) {
            mResult = new MutableLiveData<>();
            mResult.setValue(Resource.<CrmPageLayoutDTO>loading(null));
            SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
            IQCall<CrmPageLayoutResultDTO> call = salesforceApiService.getPageLayout(orgId, pageLayoutId, query);
            call.enqueue(this);
        }

        @Override
        public void success(Request request, Response<CrmPageLayoutResultDTO> response) {

            CrmPageLayoutResultDTO result = response.body();

            if (result == null || result.getPageLayout() == null) {
                // The server's error message is used when a body exists; with no body, the message
                // is null.
                String errorMessage = result != null ? result.getErrorMessage() : null;
                com.calvovik.android.data.network.retrofit.Error error = new com.calvovik.android.data.network.retrofit.Error();
                error.message = errorMessage;
                mResult.postValue(Resource.<CrmPageLayoutDTO>error(
                        5, null, error));
            } else {
                mResult.postValue(Resource.success(result.getPageLayout()));
            }

        }

        @Override
        public void error(Resource<CrmPageLayoutResultDTO> responseError) {
            // Rebuilt as a new Resource because the payload type changes from the result wrapper
            // to the layout; the status and error are kept.
            mResult.postValue(Resource.<CrmPageLayoutDTO>error(responseError.mStatus, null, responseError.getError()));
        }

        public LiveData<Resource<CrmPageLayoutDTO>> getResult() {
            return mResult;
        }
    }

    private static class SaveRecordTask extends SimpleIQCallback<CrmCreateResponseDTO> {

        MutableLiveData<Resource<CrmCreateResponseDTO>> mResult;

        SaveRecordTask(CrmCreateNewRequestDTO requestDTO, String orgId) {
            mResult = new MutableLiveData<>();
            mResult.setValue(Resource.<CrmCreateResponseDTO>loading(null));
            SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
            IQCall<CrmCreateResponseDTO> call = salesforceApiService.createNewCrmData(orgId, requestDTO);
            call.enqueue(this);
        }

        @Override
        public void success(Request request, Response<CrmCreateResponseDTO> response) {
            CrmCreateResponseDTO responseDTO = response.body();
            // A missing body or a non-empty error list counts as failure even when the HTTP call
            // succeeded.
            if (responseDTO == null
                    || (responseDTO.getErrorMessages() != null
                    && !responseDTO.getErrorMessages().isEmpty())) {

                String errorMessage = null;
                if (responseDTO != null && responseDTO.getErrorMessages() != null
                        && !responseDTO.getErrorMessages().isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    // Joins the messages with newlines and then drops the last one, so ["A", "B"]
                    // becomes "A\nB". A non-empty list means there is always a trailing newline to
                    // remove.
                    for (String message : responseDTO.getErrorMessages()) {
                        builder.append(message).append("\n");
                    }
                    builder.setLength(builder.length() - 1);
                    errorMessage = builder.toString();
                }

                com.calvovik.android.data.network.retrofit.Error error = new com.calvovik.android.data.network.retrofit.Error();
                error.message = errorMessage;
                mResult.postValue(Resource.<CrmCreateResponseDTO>error(
                        5, null, error));
            } else {
                mResult.postValue(Resource.success(responseDTO));
            }
        }

        @Override
        public void error(Resource<CrmCreateResponseDTO> responseError) {
            mResult.postValue(responseError);
        }

        LiveData<Resource<CrmCreateResponseDTO>> getResponseDTO() {
            return mResult;
        }
    }

}
