/*
 * Exposes closest-connection results for an id as one LiveData of Resource that moves from loading
 * to success or error. getClosestConnections starts an asynchronous call with this object as the
 * callback; success and the error hook inherited from SimpleIQCallback then write into that same
 * LiveData.
 */
package com.calvovik.android.data.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvovik.android.data.model.ClosestConnectionsDTO;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQCall;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.ClosestConnectionsApiService;

import okhttp3.Request;

import retrofit2.Response;

public class ClosestConnectionsRepository extends SimpleIQCallback<ClosestConnectionsDTO> {
    private final MutableLiveData<Resource<ClosestConnectionsDTO>> mData;
    private IQCall<ClosestConnectionsDTO> mIQCall;

    public ClosestConnectionsRepository() {
        mData = new MutableLiveData<>();
    }

    public static ClosestConnectionsRepository newInstance() {
        return new ClosestConnectionsRepository();
    }

    /**
     * The same LiveData is returned on every call, so observers of an earlier request also see the
     * results of later ones.
     */
    public LiveData<Resource<ClosestConnectionsDTO>> getClosestConnections(String cIQId) {
        // Any previous call is cancelled before a new one replaces it in mIQCall.
        if (mIQCall != null) {
            mIQCall.cancel();
        }

        mData.setValue(Resource.loading(null));

        mIQCall = NetworkApi.getInstance()
                .getSalesforceApiService(ClosestConnectionsApiService.class)
                .getClosestConnections(cIQId, 10);
        mIQCall.enqueue(this);

        return mData;
    }

    @Override
    public void success(Request request, Response<ClosestConnectionsDTO> response) {
        ClosestConnectionsDTO data = response.body();

        // A null body sets nothing, so the value stays at loading.
        if (data != null) {
            mData.setValue(Resource.success(data));
        }
    }

    @Override
    public void error(Resource<ClosestConnectionsDTO> error) {
        mData.setValue(Resource.error(error.mStatus, null, error.getError()));
    }
}
