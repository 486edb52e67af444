/*
 * Tests the account sign-in flows against a local backend: password login with and without a
 * second factor, the forgot-password form, OAuth through a browser redirect for Salesforce and
 * Google, web-view sign-in for Office 365 and the CRM, the onboarding that follows, and the terms
 * link. Each test drives AuthenticatorActivity, or an OAuth activity built from the intent it
 * started. Provider pages are answered with plain HTTP calls that do not follow redirects, and
 * each test waits for the account manager to hold an account of the app's type. setUp starts the
 * backend before each test; tearDown stops it and resets the account manager.
 */
package com.calvovik.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi;
import com.calvovik.android.R;
import com.calvovik.android.auth.onboarding.OnboardingTutorialFragment;
import com.calvovik.android.auth.onboarding.PermissionsFragment;
import com.calvovik.android.data.providers.Organizations;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.backend.BackendStandIn;
import com.googleapis.standin.GoogleCalendarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/** J1 sign-in (password, two-factor, OAuth through the browser redirect) and J42 onboarding. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static {
        // Runs once for the class, so Retrofit callbacks arrive on the main looper that waitFor
        // idles.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private BackendStandIn mBackend;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(mContext);
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        // Each test counts accounts from zero, so the account manager is reset here.
        TestBackend.forgetAccountManager();
    }

    private Account[] accounts() {
        // Only accounts of the app's own type are counted.
        return AccountManager.get(mContext).getAccountsByType("com.calvovik.android");
    }

    private AuthenticatorActivity submitPassword(String password) throws InterruptedException {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        activity.onHandleCrmPasswordLogin();
        // The switch to the password screen is a fragment change, and idling shows it so the
        // fields below exist.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText("ann@example.test");
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        // The click only sends the request, so callers wait for its outcome themselves.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void passwordSignInStoresTheAccountThenRunsOnboarding() throws Exception {
        AuthenticatorActivity activity = submitPassword("secret");

        waitFor(() -> accounts().length == 1);
        assertEquals("ann@example.test", accounts()[0].name);
        // The token is stored under the same type string as the account.
        String token = AccountManager.get(mContext).peekAuthToken(accounts()[0], "com.calvovik.android");
        assertNotNull(token);
        // The organization sync's plan check stays in force: the stand-in gives no plan, so the org is dropped.
        SyncAdapter.syncOrganizations(token, mContext);
        try (Cursor organizations = mContext.getContentResolver().query(Organizations.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, organizations.getCount());
        }

        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof OnboardingTutorialFragment);
        TextView footer = activity.findViewById(R.id.onboarding_tutorial_footer_action_button);
        // Clicks the footer at most five times and stops as soon as the tutorial gives way. A
        // tutorial with more pages would still be showing and fail the check below.
        for (int i = 0; i < 5 && activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof OnboardingTutorialFragment; i++) {
            footer.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof PermissionsFragment);
        activity.findViewById(R.id.permissions_not_now_button).performClick();
        // "Not now" ends sign-in, and the activity finishes with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The account manager's caller gets the new account's name and type back. */
    @Test
    public void passwordSignInReturnsTheAccountTypeToTheCaller() throws Exception {
        AuthenticatorActivity activity = submitPassword("secret");

        // The result intent is set once sign-in has succeeded.
        waitFor(() -> shadowOf(activity).getResultIntent() != null);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("ann@example.test", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.calvovik.android", result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
    }

    /** The password sign-in screen, and the email sign-in screen that Back leads to, are titled with this app's name. */
    @Test
    public void signInScreensNameThisApp() {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        activity.onHandleCrmPasswordLogin();
        shadowOf(Looper.getMainLooper()).idle();
        String app = mContext.getString(R.string.app_name);
        // The title is passed as the assertion message, so a failure shows the actual title.
        assertTrue(activity.getTitle().toString(), activity.getTitle().toString().contains(app));

        // Back from the password screen leads to the email screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginEmailFragment);
        assertTrue(activity.getTitle().toString(), activity.getTitle().toString().contains(app));
    }

    @Test
    public void forgotPasswordSendsTheResetAndSaysSo() throws Exception {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        activity.onHandleCrmPasswordLogin();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.password_edit_text).requestFocus();
        activity.findViewById(R.id.forgot_password_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.email_address_edit_text)).setText("ann@example.test");
        activity.findViewById(R.id.forgot_password_submit_button).performClick();

        TextView message = activity.findViewById(R.id.forgot_password_message);
        String sent = mContext.getString(R.string.forgot_password_fragment_reset_password_request_sent_message);
        // contentEquals compares the shown CharSequence without needing it to be a String.
        waitFor(() -> sent.contentEquals(message.getText()));
        // Exactly one reset request is recorded for the address.
        assertEquals(1, mBackend.records("ann@example.test", "passwordResets").size());
    }

    @Test
    public void wrongPasswordStoresNoAccount() throws Exception {
        AuthenticatorActivity activity = submitPassword("wrong");

        EditText password = activity.findViewById(R.id.password_edit_text);
        // The cleared password field is the sign that the rejection has arrived.
        waitFor(() -> password.getText().length() == 0);
        assertEquals(0, accounts().length);
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void secondFactorIsAskedAfterThePasswordAndThenSignsIn() throws Exception {
        // With a code set on the backend, the password alone does not sign in.
        mBackend.setTwoFactorCode("ann@example.test", "424242");
        AuthenticatorActivity activity = submitPassword("secret");

        EditText field = activity.findViewById(R.id.password_edit_text);
        // A disabled username field marks the second step. The password field is emptied and
        // reused for the code.
        waitFor(() -> !activity.findViewById(R.id.username_edit_text).isEnabled());
        assertEquals(0, field.getText().length());
        assertEquals(0, accounts().length);

        field.setText("424242");
        activity.findViewById(R.id.login_button).performClick();
        waitFor(() -> accounts().length == 1);
    }

    /** The browser at the authorization URL the activity opened: the stand-in's provider page answers with a redirect. */
    private static Uri providerRedirect(Activity oauthActivity, String loginHint) throws Exception {
        // The OAuth activity's next started intent is the browser view of the authorization URL.
        Intent browser = shadowOf(oauthActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()
                + (loginHint == null ? "" : "&login_hint=" + Uri.encode(loginHint))).openConnection();
        // Redirects are not followed, so the Location header the provider sends can be read.
        connection.setInstanceFollowRedirects(false);
        Uri location = Uri.parse(connection.getHeaderField("Location"));
        connection.disconnect();
        // Keeps only the query and puts it on the app's own redirect scheme, as the browser would
        // hand it back. For example, a Location ending in ?code=x&state=y becomes the salesforce
        // URI with the query code=x&state=y.
        return Uri.parse("com.calvovik.android.oauth2://salesforce?" + location.getEncodedQuery());
    }

    /** The request the login screen started for result, to answer it with the OAuth activity's result. */
    private Intent mSignInRequest;

    /** The login screen's custom-domain choice starts the Salesforce OAuth activity for result. */
    private ActivityController<SalesforceOAuth2AuthenticationActivity> startSalesforceSignIn(AuthenticatorActivity host)
            throws Exception {
        host.onSalesforceCustomDomainSelected("https://acme.my.salesforce.test");
        // Kept so the host can later receive the OAuth result against the same request.
        mSignInRequest = shadowOf(host).getNextStartedActivityForResult().intent;
        // Drains the host's next started-activity record.
        shadowOf(host).getNextStartedActivity();
        ActivityController<SalesforceOAuth2AuthenticationActivity> controller =
                Robolectric.buildActivity(SalesforceOAuth2AuthenticationActivity.class, mSignInRequest).setup();
        // The OAuth activity is ready once it has started the browser intent that providerRedirect
        // reads.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        return controller;
    }

    @Test
    public void salesforceSignInThroughTheBrowserRedirectStoresTheAccount() throws Exception {
        AuthenticatorActivity host = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ActivityController<SalesforceOAuth2AuthenticationActivity> controller = startSalesforceSignIn(host);
        SalesforceOAuth2AuthenticationActivity oauth = controller.get();

        Uri redirect = providerRedirect(oauth, "ann@example.test");
        // Pausing, delivering the redirect as a new intent, and resuming mirrors the browser
        // returning to the app.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, redirect)).resume();
        waitFor(oauth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());

        // The host gets the OAuth result as if the activity it started had returned; the account
        // appears only after this.
        shadowOf(host).receiveResult(mSignInRequest, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
        waitFor(() -> accounts().length == 1);
        assertEquals("ann@example.test", accounts()[0].name);
        // A Salesforce sign-in also connects an organization.
        assertNotNull(AuthenticatorActivity.getConnectedOrganizationId());
    }

    /** The provider page at this URL, where the user picks the account: where it sends the browser back to. */
    private static String providerPage(String url, String account) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "&login_hint=" + Uri.encode(account)).openConnection();
        connection.setInstanceFollowRedirects(false);
        // The raw redirect target, which is returned without being followed.
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    @Test
    public void googleSignInThroughGooglesPageStoresTheAccount() throws Exception {
        GoogleCalendarStandIn google = GoogleCalendarStandIn.start(0);
        try {
            GoogleCalendarApi.sApiHost = google.getUrl();
            // Both the app's calendar API host and the backend's Google host point at the local
            // calendar server, so every Google call in the flow stays local.
            mBackend.setGoogleHost(google.getUrl());
            AuthenticatorActivity host = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
            host.onHandleGmailAuthentication();
            Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
            ActivityController<GoogleOAuth2AuthenticationActivity> controller =
                    Robolectric.buildActivity(GoogleOAuth2AuthenticationActivity.class, request).setup();
            GoogleOAuth2AuthenticationActivity oauth = controller.get();
            waitFor(() -> shadowOf(oauth).peekNextStartedActivity() != null);

            String redirect = providerPage(shadowOf(oauth).getNextStartedActivity().getDataString(), "ann@example.test");
            controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).resume();
            waitFor(oauth::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
            shadowOf(host).receiveResult(request, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
            waitFor(() -> accounts().length == 1);
            assertEquals("ann@example.test", accounts()[0].name);
        } finally {
            google.stop();
            GoogleCalendarApi.sApiHost = "https://www.googleapis.com";
        }
    }

    /** A sign-in in the login screen's web view: the page sends it back to the app's callback page. */
    private void signInInTheWebView(AuthenticatorActivity host) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = host.findViewById(R.id.oauth2_authentication_web_view);
        // The web view's last loaded URL is the provider's authorization page.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String callback = providerPage(shadowOf(web).getLastLoadedUrl(), "ann@example.test");
        // The web view client must claim the callback URL rather than load it; the account appears
        // only after that.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        waitFor(() -> accounts().length == 1);
        assertEquals("ann@example.test", accounts()[0].name);
    }

    @Test
    public void office365SignInStoresTheAccount() throws Exception {
        AuthenticatorActivity host = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        host.onHandleOffice365Authentication();
        signInInTheWebView(host);
    }

    @Test
    public void crmSignInFromTheLoginScreenStoresTheAccount() throws Exception {
        AuthenticatorActivity host = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        host.findViewById(R.id.salesforce_authentication_button).performClick();
        signInInTheWebView(host);
        // Signing in through the CRM also connects an organization.
        assertNotNull(AuthenticatorActivity.getConnectedOrganizationId());

        // With no mailbox connected yet, the onboarding offers the three providers, each named on its button.
        waitFor(() -> host.findViewById(R.id.office365_connect_email_button) != null);
        assertEquals("Gmail", ((TextView) host.findViewById(R.id.gmail_connect_email_button)).getText().toString());
        assertEquals("Exchange", ((TextView) host.findViewById(R.id.exchange_connect_email_button)).getText().toString());
        assertEquals("Office 365", ((TextView) host.findViewById(R.id.office365_connect_email_button)).getText().toString());
    }

    @Test
    public void theSignInFootnoteOpensTheTerms() {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        TextView footnote = activity.findViewById(R.id.sign_in_agreement_footnote_text_view);
        Spanned text = (Spanned) footnote.getText();
        // Clicks every clickable span except URL spans, which would open a browser; the remaining
        // link leads to the terms screen.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (!(link instanceof URLSpan)) {
                link.onClick(footnote);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof TermsOfServiceFragment);
    }

    @Test
    public void deniedOAuthRedirectReturnsTheFailureToTheCaller() throws Exception {
        AuthenticatorActivity host = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ActivityController<SalesforceOAuth2AuthenticationActivity> controller = startSalesforceSignIn(host);
        SalesforceOAuth2AuthenticationActivity oauth = controller.get();

        // No account chosen on the provider page: it answers error=access_denied.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, providerRedirect(oauth, null)));

        // The denial finishes the activity on newIntent alone, with no pause or resume around it.
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
        Intent result = shadowOf(oauth).getResultIntent();
        // The result names the provider and carries the failure message from resources.
        assertEquals("salesforce", result.getStringExtra("authentication_type"));
        assertEquals(mContext.getString(R.string.authentication_error_fragment_failed_to_authenticate_message),
                result.getStringExtra("error_message"));
        // A denied sign-in stores no account.
        assertEquals(0, accounts().length);
    }
}
