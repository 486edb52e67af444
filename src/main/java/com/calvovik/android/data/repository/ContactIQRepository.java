/*
 * Fetches contact data for one entity id and reports it through a LiveData of Resource, starting
 * at loading. Callbacks from the asynchronous call, including the failure statuses produced by
 * SimpleIQCallback, are written to the LiveData held in the field.
 */
package com.calvovik.android.data.repository;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.ContactIQApiService;
import com.calvovik.dto.client.ContactIQDTO;

import okhttp3.Request;

import retrofit2.Response;

public class ContactIQRepository extends SimpleIQCallback<ContactIQDTO> {
    private MutableLiveData<Resource<ContactIQDTO>> mContactIQDTOMutableLiveData;

    public LiveData<Resource<ContactIQDTO>> getContactIQLiveData(String cIQEntityId, boolean fetchAllSourceIds) {
        // A new LiveData is made on each call and replaces the field, so responses from any call
        // land in the one created last.
        mContactIQDTOMutableLiveData = new MutableLiveData<>();

        if (!TextUtils.isEmpty(cIQEntityId)) {
            mContactIQDTOMutableLiveData.setValue(Resource.loading(null));
            ContactIQApiService contactIQApiService = NetworkApi.getInstance().getSalesforceApiService(ContactIQApiService.class);

            IQCall<ContactIQDTO> contactIQCall = fetchAllSourceIds ? contactIQApiService.getContactIQDataFromAllSources(cIQEntityId) : contactIQApiService.getContactIQData(cIQEntityId);

            contactIQCall.enqueue(this);
        } else {
            // An empty id gets status 4, the status SimpleIQCallback uses for client errors, and
            // no request is sent.
            mContactIQDTOMutableLiveData.setValue(Resource.error(4, null, null));
        }

        return mContactIQDTOMutableLiveData;
    }

    @Override
    public void success(Request request, Response<ContactIQDTO> response) {
        ContactIQDTO contactIQDTO = response.body();

        if (contactIQDTO != null) {
            mContactIQDTOMutableLiveData.setValue(Resource.success(contactIQDTO));
        } else {
            // A missing body gets status 5, as for a server error.
            mContactIQDTOMutableLiveData.setValue(Resource.error(5, null, null));
        }
    }

    @Override
    public void error(Resource<ContactIQDTO> error) {
        // The error Resource from SimpleIQCallback is passed on unchanged.
        mContactIQDTOMutableLiveData.setValue(error);
    }
}
