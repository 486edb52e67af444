/*
 * Drives several Salesforce screens under Robolectric against a backend started for each test: the
 * record picker, logging a mail or a call, record creation, the template picker and the licence
 * refresh. Each test checks both what the screens show and which records the backend ends up
 * holding. Before each test, setUp creates USER, signs in, chooses a CRM org and initialises the
 * Salesforce SDK. tearDown clears the network listener and stops the backend. Tests seed data
 * through crm(), field() and mBackend.add under keys of the form "crm:sf1:<type>". They find views
 * with rowWithText and input, and they await each asynchronous result by polling with
 * TestBackend.waitFor.
 */
package com.calvovik.android.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.calvovik.android.salesforce.records.SalesforceCreateRecordActivity;
import com.calvovik.android.salesforce.records.SalesforceRecordCreatedFragment;
import com.google.gson.JsonParser;
import org.robolectric.shadows.ShadowToast;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.providers.Message;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.android.auth.TestBackend;
import com.google.gson.JsonObject;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * J25, J26 (call), J27, J29 and J30 through the app's screens against the backend stand-in's CRM proxy.
 * The screens behind the licence check are opened directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SalesforceScreensTest {

    /**
     * Every record seeded here and every backend lookup made by the tests is keyed on this
     * account.
     */
    static final String USER = "ann@acme.test";

    static {
        // The static initializer runs once, when the class loads, so it is in effect before any
        // test.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    private BackendStandIn mBackend;
    private Context mContext;

    /** Hosts a screen and records what it hands back. */
    public static class HostActivity extends AppCompatActivity
            implements SalesforceObjectPickerFragment.ObjectPickedListener {
        /**
         * The picker test reads this list after a row is tapped.
         */
        final List<CrmDataDTO> mPicked = new ArrayList<>();

        @Override
        public void objectsPicked(int requestId, List<CrmDataDTO> objects) {
            // addAll accumulates, so several callbacks would all be kept in order.
            mPicked.addAll(objects);
        }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        TestBackend.forgetViewModelFactory();
        mBackend = BackendStandIn.start(0);
        // The user has to exist before signIn asks the backend for USER's token.
        mBackend.createUser(USER, "secret", "Ann", "Lee");
        signIn(mContext, mBackend);
        // chosen after the sign-in: chosen before it, the screens find no data source id
        TestBackend.crmOrg(mContext, mBackend, USER);
        // The SDK is initialised only after sign-in and the org choice are done.
        SalesforceSDKManager.initNative(mContext, LauncherActivity.class);
    }

    @After
    public void tearDown() {
        // Clears the listener that signIn installs, so that it does not carry over past this
        // test's backend.
        NetworkUtil.setListener(null);
        mBackend.stop();
    }

    /** Points the app at the backend stand-in and signs USER in there (API token, listener, profile). */
    static void signIn(Context context, BackendStandIn backend) throws Exception {
        // The app is pointed at the backend first, so that the token and profile calls that follow
        // go to it.
        TestBackend.pointAppAt(context, backend);
        RIQAccount.updateProfileSync(context, TestBackend.useTokenOf(context, USER));
    }

    /**
     * Stores a record of the given CRM type with a name, an email and the current time as
     * lastModifiedDate. For example, crm("Contact", ...) stores under "crm:sf1:Contact". It
     * returns what mBackend.add returns, and tests read that result's "id".
     */
    private JsonObject crm(String type, String name, String email) {
        JsonObject record = new JsonObject();
        record.addProperty("name", name);
        record.addProperty("email", email);
        record.addProperty("lastModifiedDate", System.currentTimeMillis());
        return mBackend.add(USER, "crm:sf1:" + type, record);
    }

    /**
     * Only attached children are scanned, so a row scrolled off screen is not found. The title
     * comes from the row itself if the row is a TextView, otherwise from create_record_title, then
     * from sfdc_template_item_title. A null return is what the waitFor lambdas keep polling on.
     * contentEquals compares against the CharSequence directly.
     */
    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row instanceof TextView ? (TextView) row : row.findViewById(R.id.create_record_title);
            if (title == null) {
                title = row.findViewById(R.id.sfdc_template_item_title);
            }
            if (title != null && text.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    /** J25: the records of the mail's people are listed, and a tapped one is handed back. */
    @Test
    public void pickerListsRecordsOfTheEmailAndHandsBackTheTappedOne() throws Exception {
        // Two contacts are seeded but only Bob's address is given to the picker, so Carl's row
        // must not appear.
        crm("Contact", "Bob Lee", "bob@client.test");
        crm("Contact", "Carl Other", "carl@else.test");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The same one-element list is passed for both type arguments.
        ArrayList<String> types = new ArrayList<>(Collections.singletonList("Contact"));
        // commitNow attaches the fragment synchronously, so its list can be looked up on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                SalesforceObjectPickerFragment.newInstance(1, types, types,
                        new ArrayList<>(Collections.singletonList("bob@client.test")), false, null, null)).commitNow();
        final RecyclerView list = activity.findViewById(R.id.salesforce_object_picker_list);

        // Rows arrive asynchronously from the backend, so the test waits for Bob's row before
        // asserting.
        TestBackend.waitFor(() -> rowWithText(list, "Bob Lee") != null);

        assertNotNull(rowWithText(list, "Bob Lee"));
        assertEquals(null, rowWithText(list, "Carl Other"));
        // The click must reach objectsPicked before the next line, because the assertions read
        // mPicked straight away.
        rowWithText(list, "Bob Lee").performClick();
        assertEquals(1, activity.mPicked.size());
        assertEquals("Bob Lee", activity.mPicked.get(0).getName());
        assertEquals("Contact", activity.mPicked.get(0).getDataType());
    }

    /** Opens the log screen for the intent's mail or call and ticks the record shown as name. */
    private SalesforceRecordsByMailActivity openLogScreenAndTick(Intent intent, String name) throws Exception {
        // setup() runs the activity through create, start and resume. The helper then waits for
        // the named row and clicks it to tick it.
        SalesforceRecordsByMailActivity activity =
                Robolectric.buildActivity(SalesforceRecordsByMailActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.salesforce_mail_entities_list);
        TestBackend.waitFor(() -> rowWithText(list, name) != null);
        rowWithText(list, name).performClick();
        return activity;
    }

    /** J26: an email is logged as a task of the ticked record, and the screen says so. */
    @Test
    public void logsEmailToTheTickedRecordAndSaysSo() throws Exception {
        // Bob's id is kept so it can be compared with the link stored on the logged task.
        String bobId = crm("Contact", "Bob Lee", "bob@client.test").get("id").getAsString();
        Message mail = new Message();
        mail.setFrom("bob@client.test");
        // The mail goes from Bob's address to USER's address.
        mail.setTo("ann@acme.test");
        mail.subject = "Terms";
        mail.bodyText = "Agreed.";
        Intent intent = new Intent(mContext, SalesforceRecordsByMailActivity.class)
                .putExtra("emails", new ArrayList<>(Collections.singletonList("bob@client.test")))
                .putExtra("email_message", mail);
        SalesforceRecordsByMailActivity activity = openLogScreenAndTick(intent, "Bob Lee");

        // The share action sends the log. The success toast is the only signal the test waits on.
        shadowOf(activity).clickMenuItem(R.id.action_share_message);
        String logged = mContext.getString(R.string.emails_logged_successfully);
        TestBackend.waitFor(() -> logged.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(logged, ShadowToast.getTextOfLatestToast());
        // Each test starts its own backend, so the first Task record is the one just logged.
        JsonObject task = mBackend.records(USER, "crm:sf1:Task").get(0);
        assertEquals("Terms", task.getAsJsonObject("email").get("subject").getAsString());
        // objectIdsByTypeId maps a type name to an array of ids, and the first Contact id must be
        // Bob's.
        assertEquals(bobId, task.getAsJsonObject("objectIdsByTypeId").getAsJsonArray("Contact").get(0).getAsString());
    }

    /** J26: a call is logged with the user's comment as a task of the ticked record, and the screen says so. */
    @Test
    public void logsCallToTheTickedRecordAndSaysSo() throws Exception {
        String bobId = crm("Contact", "Bob Lee", "bob@client.test").get("id").getAsString();
        Intent intent = new Intent(mContext, SalesforceRecordsByMailActivity.class)
                .putExtra("call_info", new SalesforceCallInfo("bob@client.test", 1_700_000_000_000L, "+1 555 0100"));
        SalesforceRecordsByMailActivity activity = openLogScreenAndTick(intent, "Bob Lee");

        shadowOf(activity).clickMenuItem(R.id.action_share_message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.dialog_text_input)).setText("Agreed on terms");
        // Confirming the comment starts the send. The toast below marks that the send has
        // finished.
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String logged = mContext.getString(R.string.calls_logged_successfully);
        TestBackend.waitFor(() -> logged.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(logged, ShadowToast.getTextOfLatestToast());
        JsonObject task = mBackend.records(USER, "crm:sf1:Task").get(0);
        assertEquals("Call", task.get("taskSubtype").getAsString());
        // The typed comment is stored as the name of the task's phoneCall object.
        assertEquals("Agreed on terms", task.getAsJsonObject("phoneCall").get("name").getAsString());
        assertEquals(bobId, task.getAsJsonObject("objectIdsByTypeId").getAsJsonArray("Contact").get(0).getAsString());
    }

    /** J26: with no record chosen nothing is sent and the user is asked to choose one. */
    @Test
    public void callWithoutRecordsIsRefusedBeforeSending() throws Exception {
        // The view model is built on the application alone, without any screen.
        final SalesforceLogCallViewModel viewModel = new SalesforceLogCallViewModel(RuntimeEnvironment.getApplication());

        // The empty map means no record is ticked. The call info has no email and a time of 0.
        viewModel.logCall(new HashMap<String, Map<String, String>>(), new SalesforceCallInfo(null, 0, "+1 555 0100"), null);
        // Status 0 is treated as not yet settled, so the test waits for any other value.
        TestBackend.waitFor(() -> viewModel.getLogCallResultLiveData().getValue() != null
                && viewModel.getLogCallResultLiveData().getValue().mStatus != 0);

        assertEquals(4, viewModel.getLogCallResultLiveData().getValue().mStatus);
        assertEquals(mContext.getString(R.string.select_at_least_one_record), viewModel.getErrorMessage());
        // No Task record in the backend shows that the refusal happened before anything was sent.
        assertTrue(mBackend.records(USER, "crm:sf1:Task").isEmpty());
    }

    /**
     * Stores a Contact field description with a fixed length of 80 under "crm:sf1:Field".
     */
    private void field(String name, String label, String type, boolean required) {
        JsonObject field = new JsonObject();
        field.addProperty("sobjectType", "Contact");
        field.addProperty("name", name);
        field.addProperty("label", label);
        field.addProperty("type", type);
        field.addProperty("length", 80);
        field.addProperty("required", required);
        mBackend.add(USER, "crm:sf1:Field", field);
    }

    /** Stores a Contact layout with two record types, opens the create screen and picks "Partner". */
    private SalesforceCreateRecordActivity openContactFormOfPartner() throws Exception {
        field("FirstName", "First Name", "string", false);
        // Last Name is the only required field, and the empty-field test relies on that.
        field("LastName", "Last Name", "string", true);
        field("Email", "Email", "email", false);
        JsonObject layout = new JsonObject();
        layout.addProperty("sobjectType", "Contact");
        // The layout has one section with two rows: First Name beside Last Name, then Email alone.
        layout.add("sections", JsonParser.parseString("[{\"rows\": [[\"FirstName\", \"LastName\"], [\"Email\"]]}]"));
        String layoutId = mBackend.add(USER, "crm:sf1:Layout", layout).get("id").getAsString();
        // Both record types point to the same layout. Customer is added before Partner, and the
        // create test reads the RecordType at index 1 as Partner.
        for (String name : new String[] {"Customer", "Partner"}) {
            JsonObject recordType = new JsonObject();
            recordType.addProperty("name", name);
            recordType.addProperty("sobjectType", "Contact");
            recordType.addProperty("layoutId", layoutId);
            mBackend.add(USER, "crm:sf1:RecordType", recordType);
        }
        Intent intent = new Intent(mContext, SalesforceCreateRecordActivity.class);
        intent.putExtra("emails", new ArrayList<String>());
        intent.putExtra("type", 1);
        final SalesforceCreateRecordActivity activity =
                Robolectric.buildActivity(SalesforceCreateRecordActivity.class, intent).setup().get();
        // The record type list loads asynchronously, so the test waits for the Partner row before
        // tapping it.
        TestBackend.waitFor(() -> activity.findViewById(R.id.sfdc_record_type_recycler_view) != null
                && rowWithText(activity.findViewById(R.id.sfdc_record_type_recycler_view), "Partner") != null);
        rowWithText(activity.findViewById(R.id.sfdc_record_type_recycler_view), "Partner").performClick();
        // The Last Name input appearing marks that the Partner form has been laid out.
        TestBackend.waitFor(() -> input(activity, "Last Name") != null);
        return activity;
    }

    /**
     * Scans only the attached rows of the form and returns null while the form is absent. A row
     * matches when its EditText hint joined with its hint label contains the label. For example, a
     * null hint with the label "Email" gives "nullEmail", which still matches "Email". The code
     * assumes that a row with an edit_text also has a hint view.
     */
    private static EditText input(AppCompatActivity activity, String label) {
        RecyclerView form = activity.findViewById(R.id.sfdc_add_record_recycler_view);
        for (int i = 0; form != null && i < form.getChildCount(); i++) {
            EditText edit = form.getChildAt(i).findViewById(R.id.edit_text);
            TextView hint = form.getChildAt(i).findViewById(R.id.hint);
            // The label is the field's hint, or above it once the field has focus.
            if (edit != null && (String.valueOf(edit.getHint()) + hint.getText()).contains(label)) {
                return edit;
            }
        }
        return null;
    }

    /** J27: a Contact of the picked record type is made from the filled form and kept by the org. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void createsContactOfThePickedRecordType() throws Exception {
        // The h1000dp qualifier gives a tall screen, so that all three form rows are attached
        // children that input() can reach.
        final SalesforceCreateRecordActivity activity = openContactFormOfPartner();
        input(activity, "First Name").setText("Dan");
        input(activity, "Last Name").setText("Stone");
        input(activity, "Email").setText("dan@client.test");

        // Saving replaces the form with SalesforceRecordCreatedFragment, and the test waits for
        // that fragment before reading the backend.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SalesforceRecordCreatedFragment);

        JsonObject contact = mBackend.records(USER, "crm:sf1:Contact").get(0);
        // The stored name joins the first and last names: "Dan" and "Stone" give "Dan Stone".
        assertEquals("Dan Stone", contact.get("name").getAsString());
        assertEquals("dan@client.test", contact.get("email").getAsString());
        // Index 1 is Partner because it was added second.
        JsonObject partner = mBackend.records(USER, "crm:sf1:RecordType").get(1);
        assertEquals(partner.get("id").getAsString(), contact.get("recordTypeId").getAsString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SalesforceRecordCreatedFragment);
    }

    /** J27: a required field left empty stops the save before anything is sent, and says so. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void emptyRequiredFieldIsRefusedBeforeSending() throws Exception {
        SalesforceCreateRecordActivity activity = openContactFormOfPartner();
        // Only First Name is filled, so the required Last Name stays empty.
        input(activity, "First Name").setText("Dan");

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // One idle lets the save attempt run and show its toast. No backend wait is needed,
        // because nothing is sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mContext.getString(R.string.sfdc_form_fields_error), ShadowToast.getTextOfLatestToast());
        assertTrue(mBackend.records(USER, "crm:sf1:Contact").isEmpty());
    }

    /** J29: a classic folder opens to its templates, under its name, and a tapped template opens its options. */
    @Test
    public void templatePickerOpensFolderAndHandsBackTemplate() throws Exception {
        JsonObject folder = new JsonObject();
        folder.addProperty("name", "Sales letters");
        folder.addProperty("lastModifiedDate", System.currentTimeMillis());
        // The template is tied to this folder through folderId, so opening the folder lists it.
        String folderId = mBackend.add(USER, "crm:sf1:Folder", folder).get("id").getAsString();
        JsonObject template = new JsonObject();
        template.addProperty("name", "Welcome");
        template.addProperty("subject", "Welcome aboard");
        template.addProperty("folderId", folderId);
        template.addProperty("uiType", "Aloha");
        mBackend.add(USER, "crm:sf1:EmailTemplate", template);
        SalesforceRenderTemplateActivity activity = Robolectric.buildActivity(SalesforceRenderTemplateActivity.class,
                new Intent(mContext, SalesforceRenderTemplateActivity.class).putExtra("emails", new ArrayList<String>()))
                .setup().get();
        final RecyclerView list = activity.findViewById(R.id.sfdc_template_search_recycler_view);
        // The classic-templates row is expected after a single idle, with no wait on the backend.
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping the classic entry loads the folders. Tapping a folder loads its templates and
        // sets the toolbar title to the folder's name.
        rowWithText(list, mContext.getString(R.string.classic_templates)).performClick();
        TestBackend.waitFor(() -> rowWithText(list, "Sales letters") != null);
        rowWithText(list, "Sales letters").performClick();
        TestBackend.waitFor(() -> rowWithText(list, "Welcome") != null);
        assertEquals("Sales letters", activity.getToolbarController().getToolbar().getTitle().toString());
        // Tapping the template opens its options. The subject shown and the toolbar title both
        // come from the template.
        rowWithText(list, "Welcome").performClick();

        TestBackend.waitFor(() -> activity.findViewById(R.id.sfdc_template_subject) != null
                && "Welcome aboard".contentEquals(((TextView) activity.findViewById(R.id.sfdc_template_subject)).getText()));
        assertEquals("Welcome", activity.getToolbarController().getToolbar().getTitle().toString());
    }

    /** J29: back in an opened folder shows the folder above it instead of closing the picker. */
    @Test
    public void backInAFolderShowsTheFolderAbove() throws Exception {
        JsonObject folder = new JsonObject();
        folder.addProperty("name", "Sales letters");
        folder.addProperty("lastModifiedDate", System.currentTimeMillis());
        mBackend.add(USER, "crm:sf1:Folder", folder);
        SalesforceRenderTemplateActivity activity = Robolectric.buildActivity(SalesforceRenderTemplateActivity.class,
                new Intent(mContext, SalesforceRenderTemplateActivity.class).putExtra("emails", new ArrayList<String>()))
                .setup().get();
        final RecyclerView list = activity.findViewById(R.id.sfdc_template_search_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        String classic = mContext.getString(R.string.classic_templates);
        rowWithText(list, classic).performClick();
        TestBackend.waitFor(() -> rowWithText(list, "Sales letters") != null);
        rowWithText(list, "Sales letters").performClick();
        TestBackend.waitFor(() -> "Sales letters".equals(activity.getToolbarController().getToolbar().getTitle().toString()));

        // Back inside the folder must keep the activity open, return to the folder list and
        // restore the classic-templates title.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        TestBackend.waitFor(() -> rowWithText(list, "Sales letters") != null);
        assertEquals(classic, activity.getToolbarController().getToolbar().getTitle().toString());
    }

    /** Opens the classic template search of SalesforceRenderTemplateActivity and returns its fragment. */
    private Fragment openClassicTemplateSearch() throws Exception {
        SalesforceRenderTemplateActivity activity = Robolectric.buildActivity(SalesforceRenderTemplateActivity.class,
                new Intent(mContext, SalesforceRenderTemplateActivity.class).putExtra("emails", new ArrayList<String>()))
                .setup().get();
        activity.onSearchTemplates(false, null, null);
        // executePendingTransactions makes the search fragment findable in the container right
        // away.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.salesforce_render_template_fragment_container);
    }

    /** J29: the template search shows no "no results" label once the folders load, before any search. */
    @Test
    public void templateSearchShowsNoResultsLabelOnlyAfterASearch() throws Exception {
        Fragment search = openClassicTemplateSearch();

        // Once no loader is running, the folders have loaded. No search has been typed at that
        // point, so the label must stay hidden.
        TestBackend.waitFor(() -> !LoaderManager.getInstance(search).hasRunningLoaders());

        assertEquals(View.GONE, search.getView().findViewById(R.id.sfdc_template_search_no_results_label).getVisibility());
    }

    /** J29: text typed into the classic template search before the folders load is searched once they do. */
    @Test
    public void templateSearchRunsTextTypedBeforeTheFoldersLoad() throws Exception {
        JsonObject folder = new JsonObject();
        folder.addProperty("name", "Sales letters");
        String folderId = mBackend.add(USER, "crm:sf1:Folder", folder).get("id").getAsString();
        JsonObject template = new JsonObject();
        template.addProperty("name", "Welcome");
        template.addProperty("folderId", folderId);
        mBackend.add(USER, "crm:sf1:EmailTemplate", template);
        Fragment search = openClassicTemplateSearch();

        ((SearchView) search.getActivity().findViewById(R.id.toolbar_search_view)).setQuery("Welcome", false);

        final RecyclerView list = search.getView().findViewById(R.id.sfdc_template_search_recycler_view);
        // The test passes only once the typed query has produced the Welcome row.
        TestBackend.waitFor(() -> rowWithText(list, "Welcome") != null);
    }

    /** J30: without a licence the org refresh shows the licence dialog, which cannot be dismissed. */
    @Test
    public void refreshWithoutLicenceShowsTheLicenceDialog() throws Exception {
        // A plain AppCompatActivity is enough to host the dialog.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        SalesforceMetadata.refresh(activity, false);
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // isCancelable false means back and outside taps do not dismiss the dialog.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }
}
