/*
 * Exchanges an OAuth2 state and authorization code for a UserCredentialDTO on a background thread.
 * It calls the sign-up or sign-in callback endpoint depending on the callback type, and wraps the
 * outcome in a Resource with a status code. Input errors are reported as status 4 and empty
 * responses as status 5, so the caller can tell them apart.
 */
package com.calvovik.android.auth;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.OpenRegApiService;
import com.calvovik.dto.client.UserCredentialDTO;

import retrofit2.Response;

class OpenRegOAuth2CallbackLoader extends AsyncTaskLoader<Resource<UserCredentialDTO>> {
    private final String mState;
    private final String mCode;
    private final int mCallbackType;

    OpenRegOAuth2CallbackLoader(Context context, String state, String code, int callbackType) {
        super(context);
        mState = state;
        mCode = code;
        mCallbackType = callbackType;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start reruns the network exchange.
        forceLoad();
    }

    @Override
    public Resource<UserCredentialDTO> loadInBackground() {
        Resource<UserCredentialDTO> resource;
        // If either value is null or empty, no request is made and status 4 is returned. The
        // activity maps status 4 to its generic failure message.
        if (TextUtils.isEmpty(mState) || TextUtils.isEmpty(mCode)) {
            resource = Resource.error(4, null, null);
        } else {
            OpenRegApiService service = NetworkApi.getInstance().getSalesforceApiService(
                    OpenRegApiService.class);
            try {
                UserCredentialDTO userCredentialDTO;
                Response<UserCredentialDTO> response;
                // callback type 0 is sign-up, anything else is sign-in
                if (mCallbackType == 0) {
                    // execute() is synchronous; this is fine here because loadInBackground runs
                    // off the main thread.
                    response = service.OAuth2SignUpCallback(mState, mCode).execute();
                } else {
                    response = service.OAuth2SignInCallback(mState, mCode).execute();
                }
                userCredentialDTO = response.body();
                if (userCredentialDTO != null) {
                    resource = Resource.success(userCredentialDTO);
                } else {
                    // An empty body is returned as status 5 with no details.
                    resource = Resource.error(5, null, null);
                }
            } catch (IQHttpException ex) {
                resource = Resource.error(ex);
            }
        }
        return resource;
    }
}
