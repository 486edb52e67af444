/*
 * Drives the sign-in screen's Exchange form against a backend and an Exchange server, both started
 * per test. setUp creates the backend user and stores its auth token, then registers the mailbox
 * with password "pw". The tests check that a wrong password brings up the
 * wrong-username-or-password dialog and stores nothing. They also check that the right password
 * adds an account, or, on the connect-email path, a data-source record whose endpoint follows the
 * server typed. The last test carries that record through RequestService into a provisioned EAS
 * account and then into its settings screen.
 */
package com.android.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatorActivity;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQPreferenceActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.android.data.sync.RequestService;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.backend.BackendStandIn;
import com.microsoft.exchange.ExchangeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** J1/J2 on Exchange: the mailbox entered on the Exchange screen becomes an EAS account aimed at the server given. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeSignInTest {
    /**
     * The backend login, the Exchange mailbox and its address are all this one value, so the
     * account name and the HostAuth login asserted later both equal it.
     */
    private static final String USER = "ann@corp.test";

    private Context mContext;
    private BackendStandIn mBackend;
    private ExchangeStandIn mExchange;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Registered before any screen runs, so Account.restoreAccountWithAddress later reads the
        // rows that provisioning wrote.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mBackend = TestBackend.start(mContext);
        mBackend.createUser(USER, "secret", "Ann", "Lee");
        // Signs the app in to the backend first, so the records that the connect-email path writes
        // are filed under USER and can be read back with mBackend.records.
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(mContext, USER, "secret").getToken());
        mExchange = new ExchangeStandIn().start(0);
        // Only "pw" is accepted for this mailbox, which is why "wrong" is the refused case in the
        // tests below.
        mExchange.addMailbox(USER, "pw", USER);
    }

    @After
    public void tearDown() throws Exception {
        // Both servers are stopped, so the next test's setUp starts new ones and no records carry
        // over between tests.
        mExchange.stop();
        mBackend.stop();
        TestBackend.forgetAccountManager();
    }

    /** The login screen's Exchange choice (or the onboarding connect-email screen's), with the mailbox, a password and the server. */
    private AuthenticatorActivity signInWithExchange(String password, boolean connectEmail) {
        // Only the scheme, host and port are given here; the connected-mailbox test shows
        // "/ews/exchange.asmx" being added to this form of URL.
        return signInWithExchange(password, connectEmail, "https://127.0.0.1:" + mExchange.getPort());
    }

    private AuthenticatorActivity signInWithExchange(String password, boolean connectEmail,
            String server) {
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // The connect-email path stores a data-source record on the backend, while the login path
        // adds an AccountManager account; the tests check whichever of the two applies.
        if (connectEmail) {
            auth.onHandleExchangeConnectEmail();
        } else {
            auth.onHandleExchangeAuthentication();
        }
        // Drains the main looper so the Exchange form's views exist before they are looked up and
        // filled in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) auth.findViewById(R.id.email_address_edit_text)).setText(USER);
        ((EditText) auth.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) auth.findViewById(R.id.server_endpoint_edit_text)).setText(server);
        // The click only starts the sign-in, and its outcome arrives later, so callers poll with
        // waitFor instead of asserting at once.
        auth.findViewById(R.id.login_button).performClick();
        return auth;
    }

    private android.accounts.Account[] accounts() {
        // Counts only accounts of the app's own type, so accounts that other code adds under other
        // types do not affect the zero and one checks.
        return AccountManager.get(mContext).getAccountsByType("com.calvovik.android");
    }

    private static void assertRefused(AuthenticatorActivity refused) throws Exception {
        // Waits for the error dialog under its tag, then requires its error_message argument to be
        // the wrong-username-or-password string, so a refusal for any other reason still fails.
        waitFor(() -> refused.getSupportFragmentManager()
                .findFragmentByTag("authentication_error_dialog_fragment") != null);
        assertEquals(refused.getString(R.string.wrong_username_or_password), refused.getSupportFragmentManager()
                .findFragmentByTag("authentication_error_dialog_fragment").getArguments().getString("error_message"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        assertRefused(signInWithExchange("wrong", false));
        assertEquals(0, accounts().length);
    }

    @Test
    public void aWrongPasswordIsRefusedOnConnectEmail() throws Exception {
        assertRefused(signInWithExchange("wrong", true));
        assertTrue(mBackend.records(USER, "datasources").isEmpty());
    }

    @Test
    public void theRightPasswordSignsIn() throws Exception {
        signInWithExchange("pw", false);
        // Polls because the account is added only after the click has returned.
        waitFor(() -> accounts().length == 1);
        assertEquals(USER, accounts()[0].name);
    }

    /** The service URL as Exchange writes it, ending in /EWS/Exchange.asmx, is kept as given. */
    @Test
    public void theServiceUrlAsExchangeWritesItIsKept() throws Exception {
        // The full service path in the mixed case that Exchange itself uses.
        String ews = "https://127.0.0.1:" + mExchange.getPort() + "/EWS/Exchange.asmx";
        signInWithExchange("pw", true, ews);
        waitFor(() -> !mBackend.records(USER, "datasources").isEmpty());
        // The endpoint is stored exactly as typed, unlike the host-only case below, where a
        // lower-case path is added.
        assertEquals(ews, mBackend.records(USER, "datasources").get(0).get("endpoint").getAsString());
    }

    @Test
    public void connectedMailboxBecomesEasAccountOnTheGivenServer() throws Exception {
        AuthenticatorActivity auth = signInWithExchange("pw", true);
        // Also waits for the onboarding tutorial's footer button, so the screen has moved past the
        // form before the endpoint is checked.
        waitFor(() -> !mBackend.records(USER, "datasources").isEmpty()
                && auth.findViewById(R.id.onboarding_tutorial_footer_action_button) != null);
        // With only the host typed, the stored endpoint is that base followed by
        // "/ews/exchange.asmx".
        assertEquals("https://127.0.0.1:" + mExchange.getPort() + "/ews/exchange.asmx",
                mBackend.records(USER, "datasources").get(0).get("endpoint").getAsString());

        // The main screen provisions mail accounts once the data-source refresh (as the settings
        // screens ask RequestService for) reports back.
        Robolectric.buildActivity(MainActivity.class).setup();
        // onHandleWork is reached through reflection and invoked on the test thread, so the
        // refresh runs to completion inside this call instead of waiting on the service's queue.
        Method work = RequestService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The content_uri extra names the data sources as the content to refresh.
        work.invoke(Robolectric.buildService(RequestService.class).create().get(), new Intent()
                .putExtra("content", 11).putExtra("content_uri", DataSources.CONTENT_URI));
        // The account appears only after the refresh reports back to the MainActivity built above,
        // so that activity has to exist before the invoke.
        waitFor(() -> Account.restoreAccountWithAddress(mContext, USER) != null);
        HostAuth recv = Account.restoreAccountWithAddress(mContext, USER).getOrCreateHostAuthRecv(mContext);
        assertEquals("eas", recv.mProtocol);
        // Only the host is kept as the address, without the scheme, port or path that were typed.
        assertEquals("127.0.0.1", recv.mAddress);
        assertEquals(USER, recv.mLogin);
        assertEquals("pw", recv.mPassword);

        // The source's settings screen shows the account's sync window (3 days).
        RIQPreferenceActivity settings = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        // The source id is read from the backend record, so the settings screen opens the same
        // source that sign-in created.
        settings.onShowDataSourceSettings(mBackend.records(USER, "datasources").get(0).get("id").getAsString(),
                "Work", USER, "com.calvovik.data.exchange.ews", 2, false, true);
        // The spinner and its adapter are filled in after the screen is set up, so both must exist
        // before the selection is read.
        waitFor(() -> settings.findViewById(R.id.sync_window_spinner) != null
                && ((Spinner) settings.findViewById(R.id.sync_window_spinner)).getAdapter() != null);
        assertEquals("3 days", ((Spinner) settings.findViewById(R.id.sync_window_spinner)).getSelectedItem().toString());
    }
}
