/*
 * Saves and deletes email templates through the remote template API and publishes each outcome as
 * a ConsumableResource in LiveData that the UI observes. Each call first sets a loading value
 * synchronously, so it must be made on the main thread. A save then runs a blocking request on the
 * network executor and posts its result. A delete enqueues an asynchronous call and sets its
 * result from the callback.
 */
package com.android.mail.compose;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.EmailTemplateApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.dto.client.EmailTemplateDTO;

import okhttp3.Request;

import retrofit2.Response;

public class EmailTemplateViewModel extends ViewModel {
    /**
     * Holds loading, then either success with the template the server returned or an error.
     */
    private MutableLiveData<ConsumableResource<EmailTemplateDTO>> mSaveEmailTemplateResultLiveData =
            new MutableLiveData<>();
    private MutableLiveData<ConsumableResource<Boolean>> mDeleteEmailTemplateResultLiveData =
            new MutableLiveData<>();

    MutableLiveData<ConsumableResource<EmailTemplateDTO>> getSaveEmailTemplateResultLiveData() {
        return mSaveEmailTemplateResultLiveData;
    }

    public MutableLiveData<ConsumableResource<Boolean>> getDeleteEmailTemplateResultLiveData() {
        return mDeleteEmailTemplateResultLiveData;
    }

    void saveTemplate(final EmailTemplateDTO emailTemplate) {
        // setValue must run on the main thread, so saveTemplate has to be called from there.
        mSaveEmailTemplateResultLiveData.setValue(ConsumableResource.loading(null));
        AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
            @Override
            public void run() {
                EmailTemplateApiService emailTemplateApiService =
                        NetworkApi.getInstance().getSalesforceApiService(EmailTemplateApiService.class);
                try {
                    Response<EmailTemplateDTO> res = null;
                    // A template with no id is created; one with an id is updated.
                    if (TextUtils.isEmpty(emailTemplate.getTemplateId())) {
                        res = emailTemplateApiService.createEmailTemplate(
                                emailTemplate).execute();
                    } else {
                        res = emailTemplateApiService.updateEmailTemplate(
                                emailTemplate).execute();
                    }

                    EmailTemplateDTO newEmailTemplate = res.body();
                    // postValue is used because this runs on the network executor thread.
                    if (newEmailTemplate != null) {
                        mSaveEmailTemplateResultLiveData.postValue(ConsumableResource.success(newEmailTemplate));
                    } else {
                        // A response with no body becomes an error resource built from code 5 with
                        // null extras.
                        mSaveEmailTemplateResultLiveData.postValue(ConsumableResource.error(5, null, null));
                    }
                } catch (IQHttpException e) {
                    // A request failure thrown as IQHttpException becomes an error resource built
                    // from that exception.
                    mSaveEmailTemplateResultLiveData.postValue(ConsumableResource.error(e));
                }
            }
        });
    }

    void deleteTemplate(String emailTemplateId) {
        // Loading is set before the request is enqueued, so observers see it first.
        mDeleteEmailTemplateResultLiveData.setValue(ConsumableResource.loading(null));
        EmailTemplateApiService emailTemplateService =
                NetworkApi.getInstance().getSalesforceApiService(EmailTemplateApiService.class);
        emailTemplateService.deleteEmailTemplate(emailTemplateId).enqueue(
                new SimpleIQCallback<Object>() {
                    @Override
                    public void success(Request request,
                                        Response<Object> response) {
                        mDeleteEmailTemplateResultLiveData.setValue(
                                ConsumableResource.success(true));
                    }

                    @Override
                    public void error(Resource<Object> resource) {
                        // The error carries the callback resource's status and error, with false
                        // as its data.
                        mDeleteEmailTemplateResultLiveData.setValue(
                                ConsumableResource.error(resource.mStatus, false, resource.getError()));
                    }
                }
        );
    }
}
