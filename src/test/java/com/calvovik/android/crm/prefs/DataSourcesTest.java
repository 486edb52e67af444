package com.calvovik.android.crm.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.lifecycle.MutableLiveData;

import com.android.email.activity.setup.RIQAccountServerSettingsActivity;
import com.android.emailcommon.provider.Account;
import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticationErrorDialogFragment;
import com.calvovik.android.auth.GoogleOAuth2AuthenticationActivity;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.start.DeviceJobsShadow;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;
import com.microsoft.exchange.ExchangeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J2: data sources are disabled and deleted on the backend; the result reaches the settings screen's observers. */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

    private static final String USER = "ann@example.test";

    static {
        // The static initialiser runs once, when the class loads, before any test's setUp.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private BackendStandIn mBackend;
    private DataSourceViewModel mViewModel;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        JsonObject gmail = new JsonObject();
        gmail.addProperty("id", "ds1");
        gmail.addProperty("uri", "com.calvovik.data.email.google");
        gmail.addProperty("status", "ACTIVE");
        gmail.addProperty("email", USER);
        // Every test but the last relies on this ds1 record, whether it reads it directly or
        // through the screens.
        mBackend.add(USER, "datasources", gmail);
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());
        mViewModel = new DataSourceViewModel();
    }

    @After
    public void tearDown() throws Exception {
        mBackend.stop();
        TestBackend.forgetAccountManager();
    }

    /** Waits until the operation has left the loading state (0) and returns its status. */
    private static <T> ConsumableResource<T> result(MutableLiveData<ConsumableResource<T>> data) throws InterruptedException {
        // LiveData holds null until the first post, so the null check comes first. The same
        // resource object is returned, so a caller can consume its value only once.
        TestBackend.waitFor(() -> data.getValue() != null && data.getValue().mStatus != 0);
        return data.getValue();
    }

    @Test
    public void disablesThenDeletesTheMailbox() throws Exception {
        mViewModel.loadHasEmailDataSource();
        // The first check expects true because setUp seeded an ACTIVE Google mail source.
        assertTrue(result(mViewModel.getHasEmailDataSourceLiveData()).getValueAndConsume());

        mViewModel.disableDataSource("ds1", "Gmail");
        ConsumableResource<DataSourceViewModel.DataSourceInfo> disabled = result(mViewModel.getDisableDataSourceResultLiveData());
        assertEquals(1, disabled.mStatus);
        // The test expects status 1 once the disable has gone through, and it checks the stored
        // record itself, not only the LiveData.
        assertEquals("DISABLED", mBackend.records(USER, "datasources").get(0).get("status").getAsString());

        mViewModel.deleteDataSource("ds1", "Gmail");
        assertEquals(1, result(mViewModel.getDeleteDataSourceResultLiveData()).mStatus);
        // After the delete the user has no sources, so the next has-email load must report false.
        assertTrue(mBackend.records(USER, "datasources").isEmpty());

        mViewModel.loadHasEmailDataSource();
        // getValueAndConsume yields a Boolean object here, so it is compared with Boolean.FALSE
        // instead of being unboxed.
        assertEquals(Boolean.FALSE, result(mViewModel.getHasEmailDataSourceLiveData()).getValueAndConsume());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data source's settings screen, as the connected-accounts list opens it for a row. */
    private static void openSettings(RIQPreferenceActivity activity, int connectionStatus) {
        // Only the connection status varies between calls; the rest describe the seeded ds1
        // source.
        activity.onShowDataSourceSettings("ds1", "Gmail", USER, "com.calvovik.data.email.google", connectionStatus, false, true);
        idle();
    }

    private String status() {
        // Reads the first stored record, which assumes ds1 is the only source or the first one.
        return mBackend.records(USER, "datasources").get(0).get("status").getAsString();
    }

    @Test
    public void theSettingsScreenDisablesReconnectsAndDeletesTheMailbox() throws Exception {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        RIQPreferenceActivity activity = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        // With connection status 2 the test expects the screen to offer the disable and delete
        // buttons.
        openSettings(activity, 2);
        activity.findViewById(R.id.disable_data_source_button).performClick();
        // The disable request is asynchronous, so the test waits for the stored status to change
        // instead of checking right after the click.
        TestBackend.waitFor(() -> "DISABLED".equals(status()));

        // A source that needs reconnecting: its provider page is asked for with its account.
        openSettings(activity, 3);
        activity.findViewById(R.id.reconnect_data_source_button).performClick();
        // idleFor moves the looper clock on by 300 ms, so work posted with a delay up to that long
        // runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent reconnect = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The intent started for result is replayed into the OAuth activity, which is how the test
        // reaches the provider page request.
        GoogleOAuth2AuthenticationActivity google =
                Robolectric.buildActivity(GoogleOAuth2AuthenticationActivity.class, reconnect).setup().get();
        // The OAuth activity starts the provider page asynchronously, so the test waits for it to
        // appear.
        TestBackend.waitFor(() -> shadowOf(google).peekNextStartedActivity() != null);
        Uri providerPage = shadowOf(google).getNextStartedActivity().getData();
        assertEquals(USER, providerPage.getQueryParameter("login_hint"));

        openSettings(activity, 2);
        activity.findViewById(R.id.delete_data_source_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> mBackend.records(USER, "datasources").isEmpty());
    }

    /** The Exchange source's settings screen: reconnect, with the mailbox and a password. */
    private static void reconnectExchange(RIQPreferenceActivity activity, String password) {
        // Opens ds2, the Exchange source, with connection status 3, the same status the Gmail test
        // used to reach the reconnect button.
        activity.onShowDataSourceSettings("ds2", "Work", USER, "com.calvovik.data.exchange.ews", 3, false, true);
        idle();
        activity.findViewById(R.id.reconnect_data_source_button).performClick();
        // Idling lets the reconnect form show, so its email and password fields can be found.
        idle();
        ((EditText) activity.findViewById(R.id.email_address_edit_text)).setText(USER);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void reconnectingAnExchangeSourceSendsItsPassword() throws Exception {
        ExchangeStandIn exchange = new ExchangeStandIn().start(0);
        exchange.addMailbox(USER, "new-pw", USER);
        JsonObject ews = new JsonObject();
        ews.addProperty("id", "ds2");
        ews.addProperty("uri", "com.calvovik.data.exchange.ews");
        ews.addProperty("email", USER);
        ews.addProperty("status", "DISABLED");
        mBackend.add(USER, "datasources", ews);
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        RIQPreferenceActivity activity = Robolectric.buildActivity(RIQPreferenceActivity.class).setup().get();
        // The Exchange server refuses a wrong password: the screen says so and the source keeps none.
        reconnectExchange(activity, "wrong");
        // The refusal surfaces as an AuthenticationErrorDialogFragment being added, so the test
        // waits for one among the activity's fragments.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AuthenticationErrorDialogFragment));
        // No stored record may carry a password field after the failed attempt.
        assertTrue(mBackend.records(USER, "datasources").stream().noneMatch(ds -> ds.has("password")));

        reconnectExchange(activity, "new-pw");
        // Success means the ds2 record itself now stores exactly the password that was entered.
        TestBackend.waitFor(() -> mBackend.records(USER, "datasources").stream().anyMatch(ds ->
                "ds2".equals(ds.get("id").getAsString()) && ds.has("password") && "new-pw".equals(ds.get("password").getAsString())));
        exchange.stop();
    }

    /** The source's row in Connected accounts, tapped once the list shows the sources. */
    private static void tapSource(RIQPreferenceActivity activity, String id) throws Exception {
        idle();
        ListView list = activity.findViewById(R.id.data_source_list_view);
        // The first row having an id marks the list as filled with loaded sources. Only then are
        // rows matched.
        TestBackend.waitFor(() -> ((DataSource) list.getAdapter().getItem(0)).getId() != null);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (id.equals(((DataSource) list.getAdapter().getItem(row)).getId())) {
                // Every row with a matching id is clicked; if none matches, nothing is clicked.
                // getView builds a row view because performItemClick needs one.
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            }
        }
        idle();
    }

    /** Once the Exchange password is saved, Connected accounts opened again show its source connected. */
    @Test
    @Config(shadows = DeviceJobsShadow.class)
    public void anExchangePasswordSavedShowsTheSourceConnected() throws Exception {
        JsonObject ews = new JsonObject();
        ews.addProperty("id", "ds2");
        ews.addProperty("uri", "com.calvovik.data.exchange.ews");
        ews.addProperty("status", "ACTIVE");
        ews.addProperty("displayName", "Work");
        ews.addProperty("email", "ann@work.example");
        mBackend.add(USER, "datasources", ews);
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the main activity's startup has created a local mail account for the
        // Exchange source's address, which the settings screens read.
        TestBackend.waitFor(() -> Account.restoreAccountWithAddress(main, "ann@work.example") != null);
        ActivityController<RIQPreferenceActivity> settings = Robolectric.buildActivity(RIQPreferenceActivity.class).setup();
        RIQPreferenceActivity activity = settings.get();
        activity.showConnectedAccounts();
        tapSource(activity, "ds2");
        // Before any password is saved, the source's screen shows the no-password message.
        assertTrue(activity.findViewById(R.id.exchange_no_password_message).isShown());

        activity.findViewById(R.id.exchange_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Pausing and stopping the settings activity stands for it being covered by the server
        // settings screen. The later restart and resume replays the return to it.
        settings.pause().stop();
        RIQAccountServerSettingsActivity server = Robolectric.buildActivity(RIQAccountServerSettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The form's first child is the password field and its second the save button. A click
        // with an empty password leaves the screen open, and after "pw" is typed the same click
        // finishes it.
        LinearLayout form = (LinearLayout) ((ViewGroup) server.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(1).performClick();
        assertFalse(server.isFinishing());
        ((EditText) form.getChildAt(0)).setText("pw");
        form.getChildAt(1).performClick();
        assertTrue(server.isFinishing());

        // A Gmail mailbox named on the server since: the sources loaded now, not the last load's, make its mail account.
        mBackend.records(USER, "datasources").stream().filter(ds -> "ds1".equals(ds.get("id").getAsString()))
                .findFirst().get().addProperty("displayName", "Ann's Gmail");
        // Restarting and resuming the same activity brings Connected accounts back, which reloads
        // the sources.
        settings.restart().resume(); // back on Connected accounts
        TestBackend.waitFor(() -> Account.restoreAccountWithAddress(main, USER) != null);
        tapSource(activity, "ds2");
        // Now that the password is saved, the no-password message is hidden for the same source.
        assertFalse(activity.findViewById(R.id.exchange_no_password_message).isShown());
    }

    @Test
    public void aFailedDisableKeepsTheSourceNameForTheMessage() throws Exception {
        // No source with this id exists on the backend, so the disable request fails.
        mViewModel.disableDataSource("unknown", "Work mail");
        ConsumableResource<DataSourceViewModel.DataSourceInfo> failed = result(mViewModel.getDisableDataSourceResultLiveData());
        // The test counts any status of 3 or more as failure. The name passed in comes back in the
        // result, so the error message can show it.
        assertTrue(failed.mStatus >= 3);
        assertEquals("Work mail", failed.getValueAndConsume().mDataSourceName);
    }
}
