/*
 * Drives a sign-in inside a WebView through three loaders keyed by id: loader 2 restores the
 * stored data source to learn a username, loader 0 asks OAuth2AuthenticationListener for the
 * authorization URL, and loader 1 fetches the user credential from the callback URL. onViewCreated
 * clears the WebView's cache, form data, history and all cookies, then starts loader 2 and either
 * loader 0 or, when the salesforce environment preference is "Custom Domain",
 * SalesforceOAuth2AuthenticationActivity. When loader 0 succeeds, the URL gets an optional
 * login_hint and is loaded; RIQOAuthWebViewClient then intercepts any navigation the listener
 * accepts as a callback and hands it to loader 1. Loader 1's outcome is posted to
 * OpenRegistrationAuthenticationListener as success or error, and the host context must implement
 * both listener interfaces.
 */
package com.calvovik.android.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.APIEnvelope;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.tracking.TrackingClient;

/**
 * A fragment that runs an OAuth2 sign-in flow in a WebView.
 * Use the {@link OAuth2AuthenticationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OAuth2AuthenticationFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Filled from the host context in onAttach; provides the authorization URL and the callback
     * test.
     */
    OAuth2AuthenticationListener mOAuth2AuthenticationListener;
    /**
     * Filled from the host context in onAttach; receives success, error and environment-settings
     * requests.
     */
    OpenRegistrationAuthenticationListener mOpenRegistrationAuthenticationListener;
    /**
     * WebViewClient subclass loads all hyperlinks in the existing WebView
     */
    private WebViewClient mWebViewClient = new RIQOAuthWebViewClient();
    private WebView mOAuth2AuthenticationWebView;
    private FrameLayout mProgressBarFrameLayout;
    /**
     * Set by loader 2 from the stored data source; when present it is the preferred login_hint in
     * getAuthorizationUrl, which only sees it if loader 2 has finished before loader 0's result
     * arrives.
     */
    private String mUsername;
    /**
     * Title used when no environment applies or it is "Production"; defaults to the generic OAuth2
     * sign-in label.
     */
    private int mTitleResId;
    private String mAuthenticationType;
    private String mDataSourceUri;
    private String mDataSourceId;
    /**
     * Built as the authentication type plus "_oauth2_authentication"; it is the tracked page name
     * and is passed to every listener report, and it stays null without an authentication type
     * argument.
     */
    private String mPageName;
    private MenuItem mServerSettingsOption;
    /**
     * Watches navigations in the sign-in WebView and toggles the progress overlay around page
     * loads.
     */
    protected class RIQOAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL the listener accepts as the callback for the current type is not loaded; it
            // goes to loader 1 and the WebView is hidden while the credential is fetched, and
            // initLoader reuses loader 1 if it already exists, ignoring the new URL. Returning
            // false lets the WebView load every other URL itself.
            if (mOAuth2AuthenticationListener != null
                    && mOAuth2AuthenticationListener.isValidOAuth2CallbackUri(mAuthenticationType, url)) {
                Bundle arguments = new Bundle(1);
                arguments.putString("url", url);
                getLoaderManager().initLoader(1, arguments, OAuth2AuthenticationFragment.this);
                mOAuth2AuthenticationWebView.setVisibility(View.GONE);
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBarFrameLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBarFrameLayout.setVisibility(View.GONE);
        }
    }

    public OAuth2AuthenticationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param authenticationType the authentication type
     * @param dataSourceUri the data source URI
     * @param dataSourceId the data source id, may be null
     * @param displayResId the title string resource id
     * @return A new instance of fragment OAuth2AuthenticationFragment.
     */
    public static OAuth2AuthenticationFragment newInstance(String authenticationType, String dataSourceUri, String dataSourceId, int displayResId) {
        OAuth2AuthenticationFragment fragment = new OAuth2AuthenticationFragment();
        Bundle arguments = new Bundle();
        arguments.putString("authentication_type", authenticationType);
        arguments.putString("data_source_uri", dataSourceUri);
        // The key is left out when the id is null, so onCreate leaves mDataSourceId null.
        if (dataSourceId != null) {
            arguments.putString("data_source_id", dataSourceId);
        }
        arguments.putInt("title_res_id", displayResId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required: a listener set beforehand is kept, otherwise a context
        // that lacks either one makes attaching fail with a RuntimeException.
        if (mOpenRegistrationAuthenticationListener == null) {
            if (context instanceof OpenRegistrationAuthenticationListener) {
                mOpenRegistrationAuthenticationListener = (OpenRegistrationAuthenticationListener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
        if (mOAuth2AuthenticationListener == null) {
            if (context instanceof OAuth2AuthenticationListener) {
                mOAuth2AuthenticationListener = (OAuth2AuthenticationListener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Without arguments every field keeps its default and setHasOptionsMenu is skipped, so the
        // options menu callbacks are not run.
        if (arguments == null) {
            return;
        }
        if (arguments.containsKey("authentication_type")) {
            mAuthenticationType = arguments.getString("authentication_type");
            mPageName = mAuthenticationType + "_oauth2_authentication";
        }
        if (arguments.containsKey("data_source_uri")) {
            mDataSourceUri = arguments.getString("data_source_uri");
        }
        if (arguments.containsKey("data_source_id")) {
            mDataSourceId = arguments.getString("data_source_id");
        }
        mTitleResId = arguments.getInt("title_res_id", R.string.login_fragment_sign_in_with_oauth2_label);

        // Enables onCreateOptionsMenu and onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.oauth2authenticationfragment, menu);
        // Cached so onPrepareOptionsMenu can make the change-server item visible each time the
        // menu is prepared.
        mServerSettingsOption = menu.findItem(R.id.change_server);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mServerSettingsOption.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change_server) {
            // Asks the host to open the environment settings; the result of the superclass call is
            // still returned.
            mOpenRegistrationAuthenticationListener.onSalesforceEnvironmentSettings();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView(mPageName);
        View view = inflater.inflate(R.layout.fragment_web_oauth_authentication, container, false/* should be false to not parent twice */);
        mOAuth2AuthenticationWebView = view.findViewById(R.id.oauth2_authentication_web_view);
        // JavaScript is turned on for every page this WebView loads; the SuppressLint annotation
        // silences the matching lint checks.
        mOAuth2AuthenticationWebView.getSettings().setJavaScriptEnabled(true);

        // The WebViewClient intercepts the OAuth2 callback URL
        mOAuth2AuthenticationWebView.setWebViewClient(mWebViewClient);
        mProgressBarFrameLayout = view.findViewById(R.id.progress_bar_frame_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cache, form data, history and cookies are wiped before any page loads, so a session left
        // by an earlier sign-in in the WebView does not carry over.
        mOAuth2AuthenticationWebView.clearCache(true);
        mOAuth2AuthenticationWebView.clearFormData();
        mOAuth2AuthenticationWebView.clearHistory();
        removeAllCookies();
        Bundle arguments = new Bundle(1);
        arguments.putString("data_source_id", mDataSourceId);
        // Loader 2 restores the data source for this id in the background; with a null id it
        // yields null and mUsername stays unset.
        getLoaderManager().initLoader(2, arguments, this);
        String environment = null;
        // Only the salesforce data source reads the environment preference; for others environment
        // stays null and the else branch runs.
        if ("com.calvovik.data.salesforce".equals(mDataSourceUri)) {
            environment = EnvironmentPreferenceFragment.getEnvironmentUrl(getContext(), "environment_salesforce");
        }
        // TextUtils.equals handles null; with "Custom Domain" sign-in is handed to another
        // activity, and loader 0 is never started, so this WebView loads nothing.
        if (TextUtils.equals(environment /* sfdc environment */, "Custom Domain")) {
            SalesforceOAuth2AuthenticationActivity.start(getActivity(),
                    "salesforce",
                    mDataSourceUri,
                    mDataSourceId,
                    0);
        } else {
            Bundle loginArguments = new Bundle(4);
            loginArguments.putString("authentication_type", mAuthenticationType);
            loginArguments.putString("data_source_uri", mDataSourceUri);
            loginArguments.putString("data_source_id", mDataSourceId);
            loginArguments.putString("environment", environment);
            // Loader 0 fetches the authorization URL; its result is handled in case 0 of
            // onLoadFinished.
            getLoaderManager().initLoader(0, loginArguments, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // Shows the WebView again, since a callback interception hides it.
        mOAuth2AuthenticationWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // All three loaders are destroyed so no result reaches onLoadFinished after the WebView
        // and progress views are gone; the keyboard is dismissed before super while getView still
        // returns the view.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
        KeyboardUtil.dismissKeyboard(getActivity(), getView());
        super.onDestroyView();
    }

    /**
     * Production or no stored environment uses mTitleResId; any other stored value, say X, becomes
     * the salesforce_environment string formatted with X.
     */
    private void updateTitle() {
        String environment = null;
        if ("com.calvovik.data.salesforce".equals(mDataSourceUri)) {
            environment = EnvironmentPreferenceFragment.getEnvironmentUrl(getContext(),
                    "environment_salesforce");
        }
        if (environment == null || "Production".equals(environment)) {
            getActivity().setTitle(mTitleResId);
        } else {
            String title = getString(R.string.salesforce_environment, environment);
            getActivity().setTitle(title);
        }
    }

    private String getAuthorizationUrl(String url) {
        // Build up the URL for this authentication request.
        //
        Bundle appRestrictions = ((LucidAndroidApplication)getActivity().getApplication()).getAppRestrictions();
        if ("com.calvovik.data.salesforce".equals(mDataSourceUri) ||
                "salesforce".equals(mAuthenticationType)) {
            String environment = appRestrictions.getString("SalesforceUrl");
            environment = NetworkUtil.normalizeToSecureWebUrl(environment);
            if (!TextUtils.isEmpty(environment)) {
                // Every occurrence of the default host prefix is replaced; when the normalized
                // restriction is empty the URL is left unchanged.
                url = url.replace("https://login.salesforce.com/", environment);
            }
        }
        // Hint order: mUsername if set, otherwise the SalesforceUser restriction for salesforce
        // and the Email restriction for the google and office365 sources; a missing restriction
        // gives null and no hint is appended.
        String loginHint = null;
        if (!TextUtils.isEmpty(mUsername)) {
            loginHint = mUsername;
        } else if ("com.calvovik.data.email.google".equals(mDataSourceUri) ||
                "com.calvovik.data.salesforce".equals(mDataSourceUri) ||
                "com.calvovik.data.office365".equals(mDataSourceUri) ||
                "gmail".equals(mAuthenticationType) ||
                "salesforce".equals(mAuthenticationType) ||
                "office365".equals(mAuthenticationType)) {
            if ("com.calvovik.data.salesforce".equals(mDataSourceUri) ||
                    "salesforce".equals(mAuthenticationType)) {
                loginHint = appRestrictions.getString("SalesforceUser");
            } else {
                loginHint = appRestrictions.getString("Email");
            }
        }
        if (loginHint != null) {
            url += "&login_hint=" + NetworkUtil.encodeUri(loginHint);
        }
        return url;
    }

    /**
     * Loader 1: one background request to the callback URL with the stored auth token, parsed as a
     * UserCredentialDTO envelope.
     */
    private static class OAuth2CallbackLoader extends AsyncTaskLoader<APIEnvelope<UserCredentialDTO>> {

        private final String mUrl;

        OAuth2CallbackLoader(Context context, String url) {
            super(context);
            mUrl = url;
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so every start of the loader runs a fresh request.
            forceLoad();
        }

        @Override
        public APIEnvelope<UserCredentialDTO> loadInBackground() {
            return NetworkUtil.fetchObjectFromUrl(mUrl, RIQAccount.getAuthToken(getContext()), getContext(), UserCredentialDTO.class);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Maps each loader id to its loader; any other id throws.
        switch (id) {
            case 0: {
                mProgressBarFrameLayout.setVisibility(View.VISIBLE);
                // Bundle.getString with a default also returns the default when the stored value
                // is null, so a null authentication type becomes "gmail" and a null URI becomes
                // "".
                String authenticationType = args.getString("authentication_type", "gmail");
                String dataSourceUri = args.getString("data_source_uri", "");
                String dataSourceId = args.getString("data_source_id");
                String environment = args.getString("environment");
                // The redirect URI is passed as null, so the listener receives a null
                // callbackHost.
                return new OAuth2AuthenticationUrlLoader(getContext(), authenticationType, dataSourceId, dataSourceUri, environment, null, mOAuth2AuthenticationListener);
            }
            case 1: {
                String url = args.getString("url");
                return new OAuth2CallbackLoader(getContext(), url);
            }
            case 2: {
                String dataSourceId = args.getString("data_source_id");
                return new OAuth2DataSourceLoader(getContext(), dataSourceId);
            }
        }
        throw new IllegalArgumentException("unknown loader id " + id);
    }

    @Override
    public void onLoadFinished(final Loader loader, Object data) {
        switch (loader.getId()) {
            case 0: {
                Resource<String> oAuth2Resource = (Resource<String>) data;
                int statusCode = 0;
                String message = null;
                // Status 1 carries the authorization URL, the others listed are failures
                switch (oAuth2Resource.mStatus) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        // The error's statusCode text is parsed; if it is not a number the code
                        // stays 0 and is logged. An empty message is replaced by the generic
                        // failure text, so status "401" with an empty message reports 401 with
                        // that text.
                        if (oAuth2Resource.getError() != null) {
                            try {
                                statusCode = Integer.parseInt(oAuth2Resource.getError().statusCode);
                            } catch (NumberFormatException e) {
                                Log.e("OAuth2AuthFragment", "error parsing network call status code: " + statusCode);
                            }
                            message = oAuth2Resource.getError().message;
                        }
                        if (TextUtils.isEmpty(message)) {
                            message = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
                        }
                        final int finalStatusCode = statusCode;
                        final String finalMessage = message;
                        // Handler.post defers the error report to a later turn of the main looper,
                        // outside onLoadFinished; init copies the final values into the runnable.
                        new Handler().post(new Runnable() {
                            int mStatusCode;
                            String mMsg;
                            Runnable init(int statusCode, String msg) {
                                mStatusCode = statusCode;
                                mMsg = msg;
                                return this;
                            }
                            @Override
                            public void run() {
                                if (mOpenRegistrationAuthenticationListener != null) {
                                    mOpenRegistrationAuthenticationListener.onAuthenticationError(mPageName, mAuthenticationType, false, null, mMsg, mStatusCode);
                                }
                            }
                        }.init(finalStatusCode, finalMessage));
                        break;
                    }
                    case 1:
                        // On success the URL is adjusted and loaded, and loader 0 is destroyed so
                        // a later restart does not deliver the same URL and reload the page.
                        String oAuth2Url = oAuth2Resource.getData();
                        oAuth2Url = getAuthorizationUrl(oAuth2Url);
                        mOAuth2AuthenticationWebView.loadUrl(oAuth2Url);
                        getLoaderManager().destroyLoader(0);
                        break;
                }
                break;
            }
            case 1: {
                APIEnvelope<UserCredentialDTO> apiEnvelope = (APIEnvelope<UserCredentialDTO>) data;
                // Success is posted as onAuthenticationSuccess with the credential; any other
                // outcome is posted to handleError with the envelope.
                if (NetworkUtil.isAPIResultSuccess(apiEnvelope)) {
                    // the login succeeded
                    final UserCredentialDTO userCredential = apiEnvelope.getResult();
                    if (mOpenRegistrationAuthenticationListener != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mOpenRegistrationAuthenticationListener.onAuthenticationSuccess(mPageName, mAuthenticationType, userCredential);
                            }
                        });
                    }
                } else {
                    // Login wasn't successful, report the error
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            handleError(apiEnvelope);
                        }
                    });
                }
                break;
            }
            case 2: {
                DataSource dataSource = (DataSource) data;
                // A null data source leaves mUsername unchanged; the google and office365 sources
                // use their "email" property and salesforce uses "username".
                if (dataSource != null) {
                    if ("com.calvovik.data.email.google".equals(dataSource.getUri())) {
                        mUsername = dataSource.getPropertyValue("email");
                    } else if ("com.calvovik.data.salesforce".equals(dataSource.getUri())) {
                        mUsername = dataSource.getPropertyValue("username");
                    } else if ("com.calvovik.data.office365".equals(dataSource.getUri())) {
                        mUsername = dataSource.getPropertyValue("email");
                    }
                }
                break;
            }
        }
    }

    private void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means removal runs without notifying anyone when it finishes.
        cookieManager.removeAllCookies(null);
    }

    /**
     * Reports a failed OAuth2 callback to the listener.
     * @param errorData the failed callback result, may be null
     */
    protected void handleError(APIEnvelope errorData) {
        // A null envelope reports status 0 with the generic message; a non-null one replaces both
        // with its own values.
        int statusCode = 0;
        String errorMsg = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
        if (errorData != null) {
            statusCode = errorData.getStatusCode();
            errorMsg = errorData.getMessage();
        }

        if (mOpenRegistrationAuthenticationListener != null) {
            mOpenRegistrationAuthenticationListener.onAuthenticationError(mPageName, mAuthenticationType, false, null, errorMsg, statusCode);
        }
    }

    /**
     * Nothing to release; the loaders hold no resources that need freeing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

}
