/*
 * Drives Google OAuth2 sign-in in three steps. First it rewrites the authentication URI with
 * client IDs for the current environment and an added audience parameter, and, for the gmail
 * account type, fetches that URL from the backend. When the authorization code comes back,
 * startCallbackLoader runs GoogleOauth2TokenLoader, which posts the code to the token endpoint for
 * a server code. handleGoogleOAuth2Token then feeds that code, with the inherited sign-in state
 * and callback type, to OpenRegOAuth2CallbackLoader, and handleOAuth2CallbackResponse turns the
 * result into a RESULT_OK intent or an error. Both loaders are destroyed in onPause, so a pending
 * step is dropped whenever the activity pauses.
 */
package com.calvovik.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DataSourceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.OpenRegApiService;
import com.calvovik.dto.client.UserCredentialDTO;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import com.calvovik.android.data.network.retrofit.IQCall;
import retrofit2.Response;

/**
 * Activity for handling the whole process of signing in with Google account using OAuth2.
 */
public class GoogleOAuth2AuthenticationActivity extends BaseOAuth2AuthenticationActivity {

    /**
     * The two IDs route onCreateLoader and onLoadFinished to this class's loaders; any other ID
     * falls through to the superclass.
     */
    private static final int LOADER_ID_OAUTH2_CALLBACK = 2;
    private static final int LOADER_ID_GOOGLE_OAUTH2_TOKEN = 3;

    /**
     * Creates and starts an intent for {@link GoogleOAuth2AuthenticationActivity}.
     * @param context The context.
     * @param username The username for the account to authenticate.
     * @param authenticationType The authentication type.
     * @param oAuthSignInState The OAuth sign in state string
     * @param callbackType The callback type.
     */
    public static void start(Activity context, String username, String authenticationType, String oAuthSignInState,
            int callbackType) {
        // Only the target class is chosen here; the inherited helper adds the username, type,
        // state and callback type as extras and starts the activity.
        Intent intent = new Intent(context, GoogleOAuth2AuthenticationActivity.class);
        updateIntentAndStartActivity(context, intent, username, authenticationType, oAuthSignInState, callbackType);
    }

    @Override
    protected String getAccountTypeLabel() {
        return getString(R.string.google);
    }

    @Override
    protected String getPageName() {
        return "GoogleOAuth2AuthenticationActivity";
    }

    @Override
    protected void startCallbackLoader(String oAuthCallbackCode) {
        Bundle args = new Bundle(2);
        args.putString(GoogleOauth2TokenLoader.ARG_KEY_OAUTH2_CALLBACK_AUTHORIZATION_CODE, oAuthCallbackCode);
        args.putString(GoogleOauth2TokenLoader.ARG_KEY_OAUTH2_SERVER_CLIENT_ID, getGoogleOAuth2ServerClientId());
        args.putString(GoogleOauth2TokenLoader.ARG_GOOGLE_OAUTH_CLIENT_ID, getGoogleOAuth2ClientId());
        // initLoader hands back an existing loader with the same ID and ignores the new args.
        // onPause destroys it, so a later callback gets a fresh loader with the new code.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GOOGLE_OAUTH2_TOKEN, args, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Destroying here stops any request still in flight; its result is never delivered, and
        // the flow must be started again.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_OAUTH2_CALLBACK);
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_GOOGLE_OAUTH2_TOKEN);
    }

    /**
     * Updates authentication uri by checking query parameters in the uri.
     * @param oAuthAuthenticateUri The uri to update.
     * @return The updated uri.
     */
    @Override
    protected Uri updateAuthenticationUriQueryParameters(Uri oAuthAuthenticateUri) {
        // The names are read before clearQuery, and the builder works on a copy, so the original
        // values stay readable below. For example, ?client_id=x&scope=s&redirect_uri=y becomes
        // ?client_id=<env id>&scope=s&redirect_uri=<resource uri>&audience=<server id>. Since the
        // names come as a Set and getQueryParameter returns the first value, a repeated parameter
        // is kept once, with its first value.
        final Set<String> queryParameterNames = oAuthAuthenticateUri.getQueryParameterNames();
        final Uri.Builder uriBuilder = oAuthAuthenticateUri.buildUpon().clearQuery();
        for (String queryParameterName : queryParameterNames) {
            String queryParameterValue;
            if ("client_id".equals(queryParameterName)) {
                queryParameterValue = getGoogleOAuth2ClientId();
            } else if ("redirect_uri".equals(queryParameterName)) {
                queryParameterValue = getString(R.string.google_oauth2_redirect_uri);
            } else {
                queryParameterValue = oAuthAuthenticateUri.getQueryParameter(queryParameterName);
            }
            uriBuilder.appendQueryParameter(queryParameterName, queryParameterValue);
        }
        uriBuilder.appendQueryParameter("audience", getGoogleOAuth2ServerClientId());
        return uriBuilder.build();
    }

    private String getGoogleOAuth2ClientId() {
        // The environment preference is read on every call, so switching environments changes the
        // IDs used by the next URI or token request.
        final boolean isInProductionEnv =
                EnvironmentPreferenceFragment.isProductionEnvironment(this, "environment_riq");
        return (isInProductionEnv ? getString(R.string.google_oauth2_client_id) :
                getString(R.string.google_oauth2_client_id_for_internal_env));
    }

    private String getGoogleOAuth2ServerClientId() {
        final boolean isInProductionEnv =
                EnvironmentPreferenceFragment.isProductionEnvironment(this, "environment_riq");
        return (isInProductionEnv ? getString(R.string.google_oauth2_server_client_id) :
                getString(R.string.google_oauth2_server_client_id_for_internal_env));
    }

    @Override
    protected int getIntentDataSchemeStringRes() {
        return R.string.google_oauth2_intent_data_scheme;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_OAUTH2_CALLBACK:
                // These keys match the ones handleGoogleOAuth2Token puts. A missing callback_type
                // defaults to 1, while the URL fetch below treats 0 as the other branch.
                String oAuthSignInState = args.getString("state");
                String oAuthCallbackCode = args.getString("code");
                int callbackType = args.getInt("callback_type", 1);
                return new OpenRegOAuth2CallbackLoader(this, oAuthSignInState, oAuthCallbackCode, callbackType);
            case LOADER_ID_GOOGLE_OAUTH2_TOKEN:
                String code = args.getString(GoogleOauth2TokenLoader.ARG_KEY_OAUTH2_CALLBACK_AUTHORIZATION_CODE);
                String serverClientId = args.getString(GoogleOauth2TokenLoader.ARG_KEY_OAUTH2_SERVER_CLIENT_ID);
                String clientId = args.getString(GoogleOauth2TokenLoader.ARG_GOOGLE_OAUTH_CLIENT_ID);
                // The server client ID goes in as the second constructor argument, which the
                // loader stores as mServerClientId.
                return new GoogleOauth2TokenLoader(this, code, serverClientId, clientId);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch(loader.getId()) {
            case LOADER_ID_OAUTH2_CALLBACK:
                // The loader result is cast without checks, so each ID must stay paired with the
                // loader type that onCreateLoader builds for it.
                handleOAuth2CallbackResponse((Resource)data);
                break;
            case LOADER_ID_GOOGLE_OAUTH2_TOKEN:
                handleGoogleOAuth2Token(data);
                break;
            default:
                super.onLoadFinished(loader, data);
        }
    }

    /**
     * Handles the result of the OAuth2 callback request.
     * @param resource The loaded resource.
     */
    private void handleOAuth2CallbackResponse(Resource resource) {
        // Statuses 0, 2, 3, 4, 6 and 7 all show the generic failure message with status code 0.
        // Status 1 carries a credential, and status 5 takes its code and message from the error.
        // Any other value does nothing and leaves the activity open.
        switch (resource.mStatus) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                handleError(mUsername,
                        getString(R.string.authentication_error_fragment_failed_to_authenticate_message), 0);
                break;
            case 1: {
                // The credential is sent back as JSON through the shared Gson instance, along with
                // the page name, username and authentication type, and finish returns control to
                // the caller.
                UserCredentialDTO userCredential = (UserCredentialDTO) resource.getData();
                Intent intent = new Intent();
                intent.putExtra("page_name", getPageName());
                intent.putExtra("user_credential_dto_in_json",
                        NetworkUtil.sGson.toJson(userCredential, UserCredentialDTO.class));
                intent.putExtra("username", mUsername);
                intent.putExtra("authentication_type", mAuthenticationType);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case 5: {
                // statusCode stays 0 when there is no error object or its code is not numeric. For
                // example, "abc" is logged and 0 is passed on. An empty message is replaced by the
                // generic failure text.
                int statusCode = 0;
                String errorMessage = null;
                if (resource.getError() != null) {
                    try {
                        statusCode = Integer.parseInt(resource.getError().statusCode);
                    } catch (NumberFormatException e) {
                        Log.e("GoogleOAuth2Activity",
                                "error parsing status code: " + resource.getError().statusCode, e);
                    }
                    errorMessage = resource.getError().message;
                }
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
                }
                handleError(mUsername, errorMessage, statusCode);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts the OAuth2 callback loader with the code returned by the Google token request.
     * @param data The loaded server code, or null on failure.
     */
    private void handleGoogleOAuth2Token(Object data) {
        // data is the server code from the token loader. It is null when the code or server ID was
        // empty or the response had no server_code, and then the generic error is shown.
        if (data != null) {
            Bundle args = new Bundle(3);
            args.putString("state", mOAuthSignInState);
            args.putString("code", data.toString());
            args.putInt("callback_type", mCallbackType);
            LoaderManager.getInstance(this).initLoader(LOADER_ID_OAUTH2_CALLBACK, args, this);
        } else {
            handleError(mUsername,
                    getString(R.string.authentication_error_fragment_failed_to_authenticate_message), 0);
        }
    }

    /**
     * Fetches OAuth2 authentication url using OAuth1 token.
     * @param accountType The account type.
     * @param oAuth1Token The OAuth1 token.
     * @param oAuth1TokenSecret The OAuth1 token secret.
     * @param oAuth1Verifier The OAuth1 verifier.
     * @param userId The user Id.
     * @return The resource.
     */
    @Override
    public Resource<String> fetchOAuth2AuthenticationUrl(String accountType, String oAuth1Token,
                                                         String oAuth1TokenSecret, String oAuth1Verifier, String userId) {

        // Any account type other than "gmail" returns null without a network call.
        if("gmail".equals(accountType)) {
            final NetworkApi netApi = NetworkApi.getInstance();
            try {
                // A callback type of 0 asks the registration service for the Gmail URL with no
                // OAuth1 values. Any other type passes the OAuth1 token, secret, verifier and user
                // ID to the data source service.
                IQCall<String> call =
                        mCallbackType == 0 ?
                                netApi.getSalesforceApiService(OpenRegApiService.class).fetchGmailAuthorizationUrl() :
                                netApi.getSalesforceApiService(DataSourceApiService.class).
                                        fetchDataSourceOAuth2Url(oAuth1Token, oAuth1TokenSecret, oAuth1Verifier, userId);

                // execute blocks until the response arrives. A null body is reported as an error
                // resource with status 5.
                Response<String> response = call.execute();
                String reply  = response.body();

                String retVoid = null;
                if (reply != null) {
                    if (getResources().getBoolean(R.bool.enableConferenceRooms)) {
                        // The greedy group captures everything after the first "scope=", so the
                        // calendar resource read-only scope is put in front with an encoded space.
                        // For example, scope=a%20b&x=1 becomes scope=<calendar scope>%20a%20b&x=1.
                        reply = reply.replaceAll("scope=(.*)", "scope=https://www.googleapis.com/auth/admin.directory.resource.calendar.readonly%20$1");
                    }
                    retVoid = reply;
                } else {
                    return Resource.error(5, null, null);
                }
                return Resource.success(retVoid);
            } catch(IQHttpException e) {
                return Resource.error(e);
            }
        }

         return null;
    }

    /**
     * Asynchronous loader to fetch Google OAuth2 token.
     */
    private static class GoogleOauth2TokenLoader extends AsyncTaskLoader<String> {

        /**
         * The key values match the form field names that loadInBackground sends.
         */
        public static final String ARG_KEY_OAUTH2_CALLBACK_AUTHORIZATION_CODE = "code";
        public static final String ARG_KEY_OAUTH2_SERVER_CLIENT_ID = "audience";
        public static final String ARG_GOOGLE_OAUTH_CLIENT_ID= "client_id";

        private final String mCode;
        private final String mServerClientId;
        private final String mClientId;

        GoogleOauth2TokenLoader(Context context, String googleCode, String googleClientId, String clientId) {
            super(context);
            mCode = googleCode;
            mServerClientId = googleClientId;
            mClientId = clientId;
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so each start runs the token exchange again.
            forceLoad();
        }

        @Override
        public String loadInBackground() {
            // Without a code or server client ID, no request is made and null goes back as
            // failure. The client ID is not checked.
            if (TextUtils.isEmpty(mCode) || TextUtils.isEmpty(mServerClientId)) {
                return null;
            }
            String resultCode = null;
            final Type mapType = TypeToken.getParameterized(Map.class, String.class, String.class).getType();
            // The form body is built in a fixed order by concatenation, for example
            // client_id=C&audience=S&code=K&grant_type=authorization_code&redirect_uri=R.
            String urlParameters  = "client_id=" + mClientId + "&audience=" + mServerClientId +
                    "&code=" + mCode + "&grant_type=authorization_code&redirect_uri=" + getContext().getString(R.string.google_oauth2_redirect_uri);
            // The JSON reply is parsed into a String-to-String map through the Gson type token. A
            // null map or a missing server_code key makes the loader return null.
            final Map<String, String> parsedMap = (Map<String, String>) NetworkUtil.postFormUrlEncodedAndFetchObjectFromUrl(
                    GoogleCalendarApi.sApiHost + "/oauth2/v4/token", null,
                    urlParameters, mapType, getContext());
            if (parsedMap != null) {
                resultCode = parsedMap.get("server_code");
            }
            return resultCode;
        }
    }
}
