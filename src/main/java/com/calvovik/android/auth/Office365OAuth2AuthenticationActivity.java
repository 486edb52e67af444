/*
 * Runs the Office 365 OAuth2 flow on top of BaseOAuth2AuthenticationActivity and returns the
 * signed-in user's credential to the caller. fetchOAuth2AuthenticationUrl picks one of two backend
 * services by mCallbackType to get the authorization URL. After the redirect, startCallbackLoader
 * passes the state and code to an OpenRegOAuth2CallbackLoader. onLoadFinished then either finishes
 * with RESULT_OK and the credential as JSON, or reports an error through handleError. The shared
 * state (mOAuthSignInState, mCallbackType, mUsername, mAuthenticationType) is kept in fields of
 * the base class.
 */
package com.calvovik.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.OpenRegApiService;
import com.calvovik.dto.client.UserCredentialDTO;

import retrofit2.Response;

public class Office365OAuth2AuthenticationActivity extends BaseOAuth2AuthenticationActivity {

    /**
     * Loader id for the callback exchange; onCreateLoader and onLoadFinished check for it, and any
     * other id is passed on to the base class.
     */
    private static final int LOADER_ID = 2;

    /**
     * Builds an explicit intent for this activity; the base helper adds the username,
     * authentication type, source page and callback type to it and starts it from the given
     * activity.
     */
    public static void start(Activity activity, String newUsername, String authenticationType,
                             String sourcePageName, int callbackType) {
        Intent intent = new Intent(activity, Office365OAuth2AuthenticationActivity.class);
        BaseOAuth2AuthenticationActivity.updateIntentAndStartActivity(
                activity, intent, newUsername, authenticationType, sourcePageName, callbackType);
    }

    @Override
    protected String getAccountTypeLabel() {
        return getString(R.string.office365);
    }

    /**
     * Joins two string resources with "://". The scheme is the same resource that
     * getIntentDataSchemeStringRes returns, so the redirect URI and that scheme come from one
     * value.
     */
    @Override
    protected String getRedirectUri() {
        return getString(R.string.salesforce_oauth2_intent_data_scheme) + "://" +
                getString(R.string.office365_oauth2_intent_data_host);
    }

    /**
     * The bundle keys must match the ones onCreateLoader reads. initLoader reuses an existing
     * loader with the same id and ignores the new args, which is why onPause destroys it.
     */
    @Override
    protected void startCallbackLoader(String code) {
        Bundle args = new Bundle(3);
        args.putString("state", mOAuthSignInState);
        args.putString("code", code);
        args.putInt("callback_type", mCallbackType);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, args, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Destroying the loader here means a later startCallbackLoader builds a new loader with
        // the latest code. It also means a result that arrives after pausing is dropped.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader;
        switch (id) {
            case LOADER_ID:
                String state = args.getString("state");
                String code = args.getString("code");
                // If the key is missing, callback type defaults to 1, so the loader takes its
                // sign-in branch rather than sign-up (which is 0).
                int callbackType = args.getInt("callback_type", 1);
                loader = new OpenRegOAuth2CallbackLoader(this, state, code, callbackType);
                break;
            default:
                loader = super.onCreateLoader(id, args);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == LOADER_ID) {
            // Unchecked cast; it holds because only OpenRegOAuth2CallbackLoader is created for
            // LOADER_ID.
            Resource<UserCredentialDTO> resource = (Resource<UserCredentialDTO>) data;
            int errorCode;
            String errorMessage;
            // status 1 is success; status 5 may carry error details from the server
            switch (resource.mStatus) {
                case 1:
                    // Create result code and end Activity
                    UserCredentialDTO userCredentialDTO = resource.getData();
                    Intent resultintent = new Intent();
                    resultintent.putExtra("page_name", getPageName());
                    // The credential is serialized with the shared Gson instance, so the receiving
                    // activity must parse the "user_credential_dto_in_json" extra as a
                    // UserCredentialDTO.
                    resultintent.putExtra("user_credential_dto_in_json", NetworkUtil.sGson.toJson(userCredentialDTO,
                            UserCredentialDTO.class));
                    resultintent.putExtra("username", mUsername);
                    resultintent.putExtra("authentication_type", mAuthenticationType);
                    setResult(RESULT_OK, resultintent);
                    finish();
                    break;
                case 5:
                    errorCode = 0;
                    errorMessage = null;
                    if (resource.getError() != null) {
                        try {
                            // A statusCode of "401" gives 401. A non-numeric value such as "abc"
                            // is logged and leaves errorCode at 0, and the message is still used.
                            errorCode = Integer.parseInt(resource.getError().statusCode);
                        } catch (NumberFormatException ex) {
                            Log.e("O365OAuth2Activity", "error parsing status code: " + resource.getError().statusCode, ex);
                        }
                        errorMessage = resource.getError().message;
                    }
                    // If the message is null or empty, the generic failure text is used, so
                    // handleError always gets a displayable message.
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
                    }
                    handleError(mUsername, errorMessage, errorCode);
                    break;
                // These statuses carry no usable details, so they all map to the generic message
                // with code 0. Any status not listed falls to default and does nothing, leaving
                // the activity open.
                case 0:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    handleError(mUsername, getString(R.string.authentication_error_fragment_failed_to_authenticate_message), 0);
                    break;
                default:
                    break;

            }
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    protected Uri updateAuthenticationUriQueryParameters(Uri uri) {
        return uri;
    }

    /**
     * Returns null for any account type other than "office365". Retrofit's execute() is
     * synchronous, so this must run where blocking network I/O is allowed.
     */
    @Override
    public Resource<String> fetchOAuth2AuthenticationUrl(String accountType, String sendgridToken,
                                                         String company, String relatedEmailAccountId, String interopAuthToken) {
        Resource<String> resource = null;
        if ("office365".equals(accountType)) {
            try {
                Response<String> response;
                // Callback type 0 uses the open-registration endpoint, which takes no arguments.
                // Any other type asks the data-source endpoint, passing the four tokens and ids.
                if (mCallbackType == 0) {
                    OpenRegApiService service = NetworkApi.getInstance().getSalesforceApiService(
                            OpenRegApiService.class);
                    response = service.fetchOffice365AuthorizationUrl().execute();
                } else {
                    DataSourceApiService dataSourceService = NetworkApi.getInstance().getSalesforceApiService(
                            DataSourceApiService.class);
                    response = dataSourceService.fetchO365DataSourceOAuth2Url(sendgridToken, company,
                            relatedEmailAccountId, interopAuthToken).execute();
                }
                String uri = response.body();
                if (uri != null) {
                    resource = Resource.success(uri);
                } else {
                    // An empty body gets status 5 with no error details, so onLoadFinished-style
                    // handling would fall back to the generic message.
                    resource = Resource.error(5, null, null);
                }
            } catch (IQHttpException ex) {
                resource = Resource.error(ex);
            }
        }
        return resource;
    }

    @Override
    protected int getIntentDataSchemeStringRes() {
        return R.string.salesforce_oauth2_intent_data_scheme;
    }

    /**
     * This name is put into the result intent as "page_name".
     */
    @Override
    protected String getPageName() {
        return "Office365OAuth2AuthenticationActivity";
    }
}
