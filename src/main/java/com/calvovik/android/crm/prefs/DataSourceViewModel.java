/*
 * Holds the LiveData results for data source and Exchange account operations, each backed by a
 * request made through NetworkApi. Each operation first publishes a loading resource and then
 * replaces it with success or error when the request ends, wrapping every state in
 * ConsumableResource. Five operations enqueue a call and set the value in a SimpleIQCallback.
 * exchangeAuthentication instead runs a blocking execute on the network IO executor and publishes
 * with postValue. DataSourceSettingsFragment obtains this model from its activity, so observers
 * elsewhere in that activity see the same results.
 */
package com.calvovik.android.crm.prefs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.OpenRegApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.TestApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.dto.client.UserCredentialDTO;

import java.util.List;

import okhttp3.Request;

import com.calvovik.android.data.network.retrofit.IQCall;
import retrofit2.Response;

public class DataSourceViewModel extends ViewModel {

    /**
     * One LiveData per operation, so one call's result never overwrites another's; each holds no
     * value until its operation is first called.
     */
    private MutableLiveData<ConsumableResource<DataSourceInfo>> mDisableDataSourceResultLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<DataSourceInfo>> mDeleteDataSourceResultLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<UserCredentialDTO>> mExchangeAuthenticationLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<UserCredentialDTO>> mTermsOfServiceUserCredentialLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<Boolean>> mDeleteSalesCloudUserResultLiveData = new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<Boolean>> mHasEmailDataSourceLiveData = new MutableLiveData<>();

    /**
     * Identifies which data source a disable or delete result belongs to, and is carried by the
     * loading, success and error states alike.
     */
    public static class DataSourceInfo {
        public final String mDataSourceId;
        public final String mDataSourceName;

        DataSourceInfo(String dataSourceId, String dataSourceName) {
            this.mDataSourceId = dataSourceId;
            this.mDataSourceName = dataSourceName;
        }
    }

    MutableLiveData<ConsumableResource<DataSourceInfo>> getDisableDataSourceResultLiveData() {
        return mDisableDataSourceResultLiveData;
    }

    MutableLiveData<ConsumableResource<DataSourceInfo>> getDeleteDataSourceResultLiveData() {
        return mDeleteDataSourceResultLiveData;
    }

    public MutableLiveData<ConsumableResource<UserCredentialDTO>> getExchangeAuthenticationLiveData() {
        return mExchangeAuthenticationLiveData;
    }

    public MutableLiveData<ConsumableResource<UserCredentialDTO>> getTermsOfServiceUserCredentialLiveData() {
        return mTermsOfServiceUserCredentialLiveData;
    }

    MutableLiveData<ConsumableResource<Boolean>> getDeleteSalesCloudUserResultLiveData() {
        return mDeleteSalesCloudUserResultLiveData;
    }

    public MutableLiveData<ConsumableResource<Boolean>> getHasEmailDataSourceLiveData() {
        return mHasEmailDataSourceLiveData;
    }

    /**
     * Loading is published with the source info before the request starts, and the same info
     * object comes back with success or with the callback's error status and error.
     */
    void disableDataSource(String datasourceId, String name) {
        final DataSourceInfo disableDataSourceInfo = new DataSourceInfo(datasourceId, name);

        mDisableDataSourceResultLiveData.setValue(ConsumableResource.loading(disableDataSourceInfo));
        DataSourceApiService service = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class);
        IQCall<Object> call = service.disableDatasource(datasourceId);
        call.enqueue(new SimpleIQCallback<Object>() {
            @Override
            public void error(Resource<Object> r) {
                mDisableDataSourceResultLiveData.setValue(
                        ConsumableResource.error(r.mStatus, disableDataSourceInfo, r.getError()));
            }

            @Override
            public void success(Request request, Response<Object> response) {
                mDisableDataSourceResultLiveData.setValue(ConsumableResource.success(disableDataSourceInfo));
            }
        });
    }



    /**
     * Same flow as disableDataSource, but against the delete endpoint and the delete LiveData.
     */
    void deleteDataSource(String datasourceId, String name) {
        final DataSourceInfo deleteDataSourceInfo = new DataSourceInfo(datasourceId, name);
        mDeleteDataSourceResultLiveData.setValue(ConsumableResource.loading(deleteDataSourceInfo));
        DataSourceApiService service = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class);
        IQCall<Object> call = service.deleteDatasource(datasourceId);
        call.enqueue(new SimpleIQCallback<Object>() {
            @Override
            public void error(Resource<Object> r) {
                mDeleteDataSourceResultLiveData.setValue(
                        ConsumableResource.error(r.mStatus, deleteDataSourceInfo, r.getError()));
            }

            @Override
            public void success(Request request, Response<Object> response) {
                mDeleteDataSourceResultLiveData.setValue(ConsumableResource.success(deleteDataSourceInfo));
            }
        });
    }

    public void exchangeAuthentication(final String email, final String password, final String sourceId, final String domain,
                                       final String endpoint, final boolean allowAllCerts, final int viewMode) {
        // Loading carries no data here, and because the request below runs synchronously off the
        // main thread, the results are published with postValue rather than setValue.
        mExchangeAuthenticationLiveData.setValue(ConsumableResource.loading(null));
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<UserCredentialDTO> response;
                    // view mode 14 updates an existing Exchange data source
                    if(viewMode == 14) {
                        // Mode 14 sends the credentials to the data source service's
                        // create-or-update call; any other mode goes to the registration service
                        // to obtain a user credential, and both send the client name
                        // MobileAndroid.
                        DataSourceApiService service = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class);
                        response = service.createOrUpdateExchange("MobileAndroid", email, password, sourceId, domain, endpoint, allowAllCerts).execute();
                    }
                    else {
                        OpenRegApiService service = NetworkApi.getInstance().getSalesforceApiService(OpenRegApiService.class);
                        response = service.exchangeAuthenticationForUserCredential("MobileAndroid", email, password, sourceId, domain, endpoint, allowAllCerts)
                                        .execute();
                    }
                    UserCredentialDTO userCredential = response.body();
                    // An empty response body is reported as an error with status 5 and no data.
                    if(userCredential != null) {
                        mExchangeAuthenticationLiveData.postValue(ConsumableResource.success(userCredential));
                    }
                    else {
                        mExchangeAuthenticationLiveData.postValue(ConsumableResource.error(5, null, null));
                    }
                }
                catch (IQHttpException e) {
                    // Only IQHttpException is caught, and the exception itself is wrapped as the
                    // error resource.
                    mExchangeAuthenticationLiveData.postValue(ConsumableResource.error(e));
                }

            }
        });
    }

    /**
     * Records the user's terms-of-service decision for the given credential; on error, any data
     * carried by the callback's resource is passed through.
     */
    public void termsOfServiceAcceptance(String userCredentialId, boolean accepted) {
        mTermsOfServiceUserCredentialLiveData.setValue(ConsumableResource.loading(null));
        OpenRegApiService service = NetworkApi.getInstance().getSalesforceApiService(OpenRegApiService.class);
        IQCall<UserCredentialDTO> call = service.termsOfServiceAcceptanceUserCredential(userCredentialId, accepted);
        call.enqueue(new SimpleIQCallback<UserCredentialDTO>() {
            @Override
            public void error(Resource<UserCredentialDTO> r) {
                mTermsOfServiceUserCredentialLiveData.setValue(ConsumableResource.error(r.mStatus, r.getData(), r.getError()));
            }

            @Override
            public void success(Request request, Response<UserCredentialDTO> response) {
                UserCredentialDTO userCredentialDTO = response.body();
                if (userCredentialDTO != null) {
                    mTermsOfServiceUserCredentialLiveData.setValue(ConsumableResource.success(userCredentialDTO));
                } else {
                    // As in exchangeAuthentication, a success with no body becomes an error with
                    // status 5.
                    mTermsOfServiceUserCredentialLiveData.setValue(ConsumableResource.error(5,  null, null));
                }
            }
        });
    }

    /**
     * Success carries true and error carries false, so observers always receive a Boolean
     * alongside the status.
     */
    void deleteSalesCloudUser() {
        mDeleteSalesCloudUserResultLiveData.setValue(ConsumableResource.loading(null));
        TestApiService service = NetworkApi.getInstance().getSalesforceApiService(TestApiService.class);
        IQCall<Object> call = service.deleteSalesCloudUser();
        call.enqueue(new SimpleIQCallback<Object>() {
            @Override
            public void error(Resource<Object> r) {
                mDeleteSalesCloudUserResultLiveData.setValue(ConsumableResource.error(r.mStatus, false, r.getError()));
            }

            @Override
            public void success(Request request, Response<Object> response) {
                mDeleteSalesCloudUserResultLiveData.setValue(ConsumableResource.success(true));
            }
        });
    }

    /**
     * Loads all data sources and reports whether at least one of them is an email source, matched
     * by the same three URIs the settings fragment uses for the hide-inbox option.
     */
    public void loadHasEmailDataSource() {
        mHasEmailDataSourceLiveData.setValue(ConsumableResource.loading(null));
        DataSourceApiService service = NetworkApi.getInstance().getSalesforceApiService(DataSourceApiService.class);
        IQCall<List<DataSourceDTO>> call = service.getDataSources();
        call.enqueue(new SimpleIQCallback<List<DataSourceDTO>>() {
            @Override
            public void error(Resource<List<DataSourceDTO>> r) {
                mHasEmailDataSourceLiveData.setValue(ConsumableResource.error(r.mStatus,  false, r.getError()));
            }

            @Override
            public void success(Request request, Response<List<DataSourceDTO>> response) {
                boolean hasEmailDataSource = false;
                List<DataSourceDTO> dataSourceDTOs = response.body();
                // A null body counts as having no email source, so success is still published with
                // false; a list holding only an Office 365 source yields true.
                if (dataSourceDTOs != null) {
                    for (DataSourceDTO dataSourceDTO : dataSourceDTOs) {
                        if ("com.calvovik.data.email.google".equals(dataSourceDTO.getUri()) ||
                                "com.calvovik.data.exchange.ews".equals(dataSourceDTO.getUri()) ||
                                "com.calvovik.data.office365".equals(dataSourceDTO.getUri())) {
                            hasEmailDataSource = true;
                        }
                    }
                }
                mHasEmailDataSourceLiveData.setValue(ConsumableResource.success(hasEmailDataSource));
            }
        });
    }

}
