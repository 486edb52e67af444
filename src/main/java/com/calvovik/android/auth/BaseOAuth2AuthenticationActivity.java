/*
 * Runs an OAuth2 sign-in in the browser for subclasses that supply the provider-specific parts.
 * onCreate reads the arguments that updateIntentAndStartActivity put on the intent. It then either
 * handles a redirect carried as the intent's data, or starts the loader that fetches the
 * authorization URL, which onLoadFinished opens in a browser. The redirect normally returns
 * through onNewIntent to handleCallbackUri, which checks the scheme, keeps the returned state and
 * passes the code to the subclass. Every failure ends in handleError, and mOAuthSignInState is
 * carried across recreation through onSaveInstanceState.
 */
package com.calvovik.android.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.data.model.Resource;

/**
 * Base of the OAuth2 sign-in activities. It fetches the provider's authorization URL through
 * {@link #fetchOAuth2AuthenticationUrl} (loader 1), opens it in the browser, and takes the
 * redirect back to the app's scheme ({@link #getIntentDataSchemeStringRes()}) as a new intent,
 * whose code goes to {@link #startCallbackLoader}. The outcome is returned to the caller under
 * request code 1: RESULT_OK with the credential from the subclass, or RESULT_CANCELED with
 * "error_message" and "status_code" from {@link #handleError}.
 */
public abstract class BaseOAuth2AuthenticationActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks, OAuth2AuthenticationListener {

    private static final String TAG = "BaseOAuth2AuthActivity";

    private static final int REQUEST_CODE = 1;
    /**
     * The only loader id used here; onCreateLoader throws for any other id, and onLoadFinished
     * ignores any other id.
     */
    private static final int LOADER_ID_AUTHENTICATION_URL = 1;

    protected String mAuthenticationType;
    protected String mUsername;
    /**
     * Starts as the caller's value and is replaced by a non-empty state from the redirect; it is
     * read when the URL loader is created.
     */
    protected String mOAuthSignInState;
    /**
     * Defaults to 0 when the extra is absent.
     */
    protected int mCallbackType;

    /**
     * Puts the sign-in arguments on the intent and starts it for result.
     * @param authenticationType "gmail", "office365" or "salesforce"
     * @param username the data source uri, or null when signing in
     * @param oAuthSignInState the data source id (or custom domain), until the redirect brings
     *                         the provider's state
     * @param callbackType 0 when signing in or up, 1 when connecting a data source
     */
    protected static void updateIntentAndStartActivity(Activity activity, Intent intent,
            String authenticationType, String username, String oAuthSignInState, int callbackType) {
        // These keys are the ones onCreate reads back, so renaming one on only one side leaves
        // that field null or 0.
        intent.putExtra("authentication_type", authenticationType);
        intent.putExtra("username", username);
        intent.putExtra("oauth_sign_in_state", oAuthSignInState);
        intent.putExtra("callback_type", callbackType);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    protected abstract String getAccountTypeLabel();

    protected abstract String getPageName();

    protected abstract void startCallbackLoader(String oAuthCallbackCode);

    protected abstract Uri updateAuthenticationUriQueryParameters(Uri oAuthAuthenticateUri);

    protected abstract int getIntentDataSchemeStringRes();

    /**
     * The redirect the server should send the browser back to, or null for the server's default.
     */
    protected String getRedirectUri() {
        // Subclasses override this to pin the redirect; the value is handed to the URL loader in
        // onCreateLoader.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth2_authentication);
        Intent intent = getIntent();
        mAuthenticationType = intent.getStringExtra("authentication_type");
        mUsername = intent.getStringExtra("username");
        mOAuthSignInState = intent.getStringExtra("oauth_sign_in_state");
        mCallbackType = intent.getIntExtra("callback_type", 0);
        if (savedInstanceState != null) {
            // The saved value wins over the intent's, so a state already taken from a redirect
            // survives recreation.
            mOAuthSignInState = savedInstanceState.getString("oauth_sign_in_state");
        }
        setTitle(getAccountTypeLabel());
        // An intent that already carries data is a redirect that launched a fresh instance, so it
        // goes straight to the callback and the URL loader is never started.
        if (intent.getData() != null) {
            handleCallbackUri(intent.getData());
        } else if (savedInstanceState == null
                || LoaderManager.getInstance(this).getLoader(LOADER_ID_AUTHENTICATION_URL) != null) {
            // This runs on a first start, or on a recreation while the URL loader still exists,
            // where initLoader reconnects to it instead of fetching again. After a recreation
            // whose loader was already destroyed (the browser was opened), nothing starts and the
            // activity waits for the redirect.
            LoaderManager.getInstance(this).initLoader(LOADER_ID_AUTHENTICATION_URL, null, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data is ignored, and the activity keeps waiting.
        if (intent.getData() != null) {
            handleCallbackUri(intent.getData());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("oauth_sign_in_state", mOAuthSignInState);
    }

    /**
     * Takes the code and state from the provider's redirect; a redirect with an error or without
     * a code ends the activity with the generic failure.
     */
    private void handleCallbackUri(Uri uri) {
        // A URI outside the app's scheme is ignored without finishing, so the activity stays open.
        if (!isValidOAuth2CallbackUri(mAuthenticationType, uri.toString())) {
            return;
        }
        String code = uri.getQueryParameter("code");
        // An empty code counts as a failure, just like an explicit error parameter; status 0 is
        // used because the redirect carries none.
        if (uri.getQueryParameter("error") != null || TextUtils.isEmpty(code)) {
            handleError(mUsername,
                    getString(R.string.authentication_error_fragment_failed_to_authenticate_message), 0);
            return;
        }
        String state = uri.getQueryParameter("state");
        // An absent or empty state keeps the earlier value, so the subclass always finds a state
        // in mOAuthSignInState.
        if (!TextUtils.isEmpty(state)) {
            mOAuthSignInState = state;
        }
        startCallbackLoader(code);
    }

    @Override
    public boolean isValidOAuth2CallbackUri(String authenticationType, String uri) {
        return uri != null && uri.startsWith(getString(getIntentDataSchemeStringRes()) + ":");
    }

    /**
     * Ends the activity with RESULT_CANCELED and the error for the caller to show.
     */
    protected void handleError(String username, String errorMessage, int statusCode) {
        Intent intent = new Intent();
        intent.putExtra("page_name", getPageName());
        intent.putExtra("username", username);
        intent.putExtra("authentication_type", mAuthenticationType);
        intent.putExtra("error_message", errorMessage);
        intent.putExtra("status_code", statusCode);
        setResult(RESULT_CANCELED, intent);
        // finish() ends the activity, so every caller returns right after calling this.
        finish();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_AUTHENTICATION_URL) {
            // The fields are read at creation, so a loader reused by initLoader after recreation
            // keeps the values it was created with.
            return new OAuth2AuthenticationUrlLoader(this, mAuthenticationType, mOAuthSignInState,
                    mUsername, null, getRedirectUri(), this);
        }
        throw new IllegalArgumentException("unknown loader id " + id);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() != LOADER_ID_AUTHENTICATION_URL) {
            return;
        }
        // The loader is destroyed before its result is used, so the URL is not redelivered to open
        // the browser again, and onCreate's getLoader check returns null from then on.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_AUTHENTICATION_URL);
        Resource<String> resource = (Resource<String>) data;
        // Status 1 with a non-empty URL is the only success path; anything else, including a null
        // resource, falls through to the error handling below.
        if (resource != null && resource.mStatus == 1 && !TextUtils.isEmpty(resource.getData())) {
            Uri uri = updateAuthenticationUriQueryParameters(Uri.parse(resource.getData()));
            try {
                // The activity stays open behind the browser so that it can receive the redirect.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                handleError(mUsername, getString(R.string.error_launching_web_browser), 0);
            }
            return;
        }
        int statusCode = 0;
        String message = null;
        if (resource != null && resource.getError() != null) {
            try {
                // A non-numeric code is logged and reported as 0; for example "503" gives 503, and
                // "n/a" gives 0.
                statusCode = Integer.parseInt(resource.getError().statusCode);
            } catch (NumberFormatException e) {
                Log.e(TAG, "error parsing status code: " + resource.getError().statusCode, e);
            }
            message = resource.getError().message;
        }
        // A missing or empty server message is replaced by the generic failure text.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
        }
        handleError(mUsername, message, statusCode);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
