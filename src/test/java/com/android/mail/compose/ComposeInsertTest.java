/*
 * Robolectric tests of the compose screen's insert features. One test covers semicolon shortcuts
 * that expand into a template body as they are typed in the subject. Another covers a CRM template
 * that is picked and rendered in a separate activity and handed back as a result, and a third
 * covers a place chosen in the insert-location fragment. setUp registers the email and contact
 * providers, creates a mail account against a GmailStandIn, stores one shortcut template and
 * builds a fresh compose activity for every test. Tests that use the backend start their own
 * BackendStandIn and always clear the NetworkUtil listener and stop it in finally. Since loads and
 * network callbacks arrive through the main looper, the tests idle that looper or poll with
 * TestBackend.waitFor before every assertion.
 */
package com.android.mail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.email.provider.EmailProvider;
import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.salesforce.SalesforceRenderTemplateActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.backend.BackendStandIn;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.google.android.libraries.places.api.Places;
import com.googleapis.standin.GmailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J12 (";" shortcuts) and J14 (insert a location) in the compose screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeInsertTest {
    static {
        // Runs once, when the class loads, so it is in effect before setUp builds any activity;
        // the tests then get callbacks delivered by idling the main looper.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    /**
     * Server the test account talks to; it is created per test and stopped in tearDown.
     */
    private GmailStandIn mGmail;
    /**
     * Compose activity built through setup(), so it is already created, started and resumed when a
     * test begins.
     */
    private RIQComposeActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers EmailProvider under EmailContent.AUTHORITY so account creation and message
        // queries resolve within the test.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        // The contact provider must be in place before the template insert below and before the
        // compose activity is built.
        Robolectric.buildContentProvider(RIQContentProvider.class)
                .create("com.calvovik.android.contactprovider");
        // The same token string is handed to GmailTestAccount.create so the account's calls are
        // accepted by this server.
        mGmail = new GmailStandIn("token-1");
        GmailTestAccount.create(context, mGmail, "token-1");
        // Stores the one template whose shortcut ";ty" expands to "Thank you!", which
        // shortcutInSubjectExpandsToTemplate relies on.
        context.getContentResolver().insert(EmailTemplates.CONTENT_URI,
                EmailTemplates.dtoToContentValues(
                        EmailTemplates.newInstance("t1", ";ty", "Thank you!")));
        // Done before the activity is built, because pickedPlaceGoesIntoBody uses the Places
        // client through the insert-location fragment.
        Places.initialize(context, "test-key");
        mActivity = Robolectric.buildActivity(RIQComposeActivity.class,
                new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE")).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test can start its own.
        mGmail.stop();
    }

    /**
     * Twenty rounds of idling the main looper and sleeping 10 ms each, about 200 ms in all, so
     * work that background threads post after one round is still run by a later round; a single
     * idle would miss it.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void shortcutInSubjectExpandsToTemplate() throws Exception {
        // The twenty rounds let the template load finish, so the shortcut map is filled before the
        // first character is typed.
        idle(); // the templates load in the background
        EditText subject = mActivity.findViewById(R.id.subject);
        // Inserts one character at a time at the cursor so that every keystroke reaches the text
        // watcher as typing would; the closing space ends the shortcut, giving "Thanks Thank you!
        // " with ";ty" replaced and the space kept.
        for (char ch : "Thanks ;ty ".toCharArray()) {
            Editable text = subject.getText();
            text.insert(subject.getSelectionEnd(), String.valueOf(ch));
        }
        // The actual subject is the failure message, so a failed run shows what the expansion
        // produced.
        assertTrue(subject.getText().toString(),
                subject.getText().toString().startsWith("Thanks Thank you! "));
    }

    /** The compose toolbar's action with this id, run as a tap on it does. */
    private void tapAction(int id) throws InterruptedException {
        // Idling first lets the menu reflect the latest screen state before the item is looked up.
        idle();
        Menu menu = mActivity.getToolbarController().getToolbar().getMenu();
        // These asserts fail with a clear reason when the item is missing or disabled, instead of
        // letting performIdentifierAction do nothing.
        assertNotNull(menu.findItem(id));
        assertTrue(menu.findItem(id).isEnabled());
        // Runs the item's action the way a tap on the toolbar does; the idle after it lets the
        // resulting screen change finish.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** J12: a ";" shortcut is created on the backend, expands in the subject, and is deleted. */
    @Test
    public void shortcutTemplateIsCreatedExpandsAndIsDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns the running backend, which the finally block must stop.
        BackendStandIn backend = TestBackend.start(context);
        try {
            // Makes the app's calls under this user, so the records read back below are under the
            // same name.
            TestBackend.useTokenOf(context, "ann@example.test");
            // Opens the shortcut list; the add action then opens the empty template form.
            mActivity.onInsertShortcut();
            tapAction(R.id.action_add_email_template);
            // Declared final so the waitFor lambda can set its text.
            final EditText shortcut = mActivity.findViewById(R.id.email_template_shortcut_edit_text);
            ((EditText) mActivity.findViewById(R.id.email_template_body_edit_text))
                    .setText("Hello there");
            final Menu menu = mActivity.getToolbarController().getToolbar().getMenu();
            // the backend's pattern, once loaded, wants the ";"
            TestBackend.waitFor(() -> {
                shortcut.setText("hi");
                return !menu.findItem(R.id.action_save_email_template).isEnabled();
            });
            shortcut.setText(";hi");
            tapAction(R.id.action_save_email_template);
            // Waits until the backend holds exactly one emailTemplates record for this user.
            TestBackend.waitFor(() -> backend.records("ann@example.test", "emailTemplates").size() == 1);

            // the template list's refresh, which RequestService runs
            SyncAdapter.syncEmailTemplates(context);
            // The refreshed templates reach the compose screen asynchronously, so this waits until
            // the shortcut map contains ";hi".
            TestBackend.waitFor(() -> mActivity.getShortcutToTemplateMap().containsKey(";hi"));
            // Back from the template screens to the message; the assert below checks that compose
            // mode is restored.
            mActivity.onBackPressed();
            idle();
            assertTrue(mActivity.getViewMode().isComposeMode());
            EditText subject = mActivity.findViewById(R.id.subject);
            // Typed key by key as before: "Say ;hi " becomes "Say Hello there ", and trim drops
            // the closing space before the comparison.
            for (char ch : "Say ;hi ".toCharArray()) {
                subject.getText().insert(subject.getSelectionEnd(), String.valueOf(ch));
            }
            assertEquals("Say Hello there", subject.getText().toString().trim());

            // Opens the editor for the saved template taken from the shortcut map, so the delete
            // action acts on the backend record.
            mActivity.onEditEmailTemplate(mActivity.getShortcutToTemplateMap().get(";hi"));
            // Delete asks for confirmation first; pressing the positive button of the latest
            // dialog confirms it.
            tapAction(R.id.action_delete_email_template);
            ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Passes once the backend no longer has any template for the user.
            TestBackend.waitFor(() -> backend.records("ann@example.test", "emailTemplates").isEmpty());
        } finally {
            // Clears the listener set while the backend ran, so later tests start without it.
            NetworkUtil.setListener(null);
            backend.stop();
        }
    }

    /**
     * Looks only at the list's attached children, so a row must have been laid out to be found. It
     * checks each row for either title id, returns the first row whose title equals text exactly,
     * and returns null otherwise; callers click the result directly, so a missing row fails with
     * an exception.
     */
    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.sfdc_template_item_title);
            // Rows use one of two layouts, each with its own title id.
            if (title == null) {
                title = list.getChildAt(i).findViewById(R.id.create_record_title);
            }
            // contentEquals compares the String with the TextView's CharSequence without
            // converting it first.
            if (title != null && text.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** J29: a CRM template picked from compose is rendered for the chosen contact and goes into the body. */
    @Test
    public void crmTemplateIsRenderedIntoTheMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackendStandIn backend = TestBackend.start(context);
        try {
            // Sets up the CRM side for this user before any CRM records are added.
            TestBackend.crmOrg(context, backend, "ann@example.test");
            JsonObject folder = new JsonObject();
            folder.addProperty("name", "Sales letters");
            // The backend assigns the folder id, which is then used to place the template in this
            // folder.
            String folderId = backend.add("ann@example.test", "crm:sf1:Folder", folder)
                    .get("id").getAsString();
            JsonObject contact = new JsonObject();
            contact.addProperty("name", "Bob Stone");
            contact.addProperty("email", "bob@example.com");
            // The current time is stored as the contact's last-modified value.
            contact.addProperty("lastModifiedDate", System.currentTimeMillis());
            backend.add("ann@example.test", "crm:sf1:Contact", contact);
            JsonObject template = new JsonObject();
            template.addProperty("name", "Welcome");
            template.addProperty("subject", "Welcome aboard");
            // The merge field in the body is what the final assert expects to see filled in with
            // the contact's name.
            template.addProperty("htmlBody", "<p>Glad to have you, {!Contact.Name}</p>");
            // targetObjects is parsed from JSON text into an array holding one entry.
            template.add("targetObjects", JsonParser.parseString("[\"Contact\"]"));
            template.addProperty("folderId", folderId);
            template.addProperty("uiType", "Aloha");
            backend.add("ann@example.test", "crm:sf1:EmailTemplate", template);
            // The token is set only after the records exist, so the app's first calls already find
            // them.
            TestBackend.useTokenOf(context, "ann@example.test");
            ((EditText) mActivity.findViewById(R.id.to)).setText("bob@example.com");

            // Starts the render screen for a result; Robolectric does not launch it, so the test
            // builds it by hand from the captured intent.
            mActivity.onInsertSalesforceTemplate();
            Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
            SalesforceRenderTemplateActivity render = Robolectric.buildActivity(
                    SalesforceRenderTemplateActivity.class, request).setup().get();
            final RecyclerView list = render.findViewById(R.id.sfdc_template_search_recycler_view);
            // Idling lets the first level of the template list appear before the rows are
            // searched.
            idle();
            // Navigation goes classic templates, then the folder, then the template; each click
            // loads the next level, which is awaited before the next click.
            rowWithText(list, context.getString(R.string.classic_templates)).performClick();
            TestBackend.waitFor(() -> rowWithText(list, "Sales letters") != null);
            rowWithText(list, "Sales letters").performClick();
            TestBackend.waitFor(() -> rowWithText(list, "Welcome") != null);
            rowWithText(list, "Welcome").performClick();
            // Waits until the recipient option exists and is visible, which happens once the
            // template has been opened.
            TestBackend.waitFor(() -> render.findViewById(R.id.sfdc_template_option_recipient_button) != null
                    && render.findViewById(R.id.sfdc_template_option_recipient_button).isShown());
            render.findViewById(R.id.sfdc_template_option_recipient_button).performClick();
            idle();
            RecyclerView picker = render.findViewById(R.id.salesforce_object_picker_list);
            TestBackend.waitFor(() -> rowWithText(picker, "Bob Stone") != null);
            // Picking the contact makes the template render for that recipient.
            rowWithText(picker, "Bob Stone").performClick();
            Menu menu = render.getToolbarController().getToolbar().getMenu();
            idle();
            // Waits until the accept item exists and is enabled, which happens once rendering for
            // the chosen contact is done.
            TestBackend.waitFor(() -> menu.findItem(R.id.action_render_template_accept) != null
                    && menu.findItem(R.id.action_render_template_accept).isEnabled());
            assertEquals("Welcome aboard", ((TextView) render.findViewById(
                    R.id.sfdc_template_subject)).getText().toString());
            // Accepting finishes the render screen with its result and records the template as the
            // first entry of the recent templates.
            menu.performIdentifierAction(R.id.action_render_template_accept, 0);
            assertTrue(render.isFinishing());
            assertEquals("Welcome", RIQDefaultSharedPreferences.getInstance(context)
                    .getRecentEmailTemplates().get(0).getName());

            // Hands the render screen's result back to compose as the system would; the original
            // request intent is needed for the match.
            shadowOf(mActivity).receiveResult(request, shadowOf(render).getResultCode(),
                    shadowOf(render).getResultIntent());
            assertEquals("Welcome aboard", ((EditText) mActivity.findViewById(R.id.subject))
                    .getText().toString());
            // The body is changed by loading a javascript: URL, so the last loaded URL shows what
            // was inserted.
            String url = shadowOf((WebView) mActivity.findViewById(R.id.compose_body_web_view))
                    .getLastLoadedUrl();
            assertTrue(url, url.startsWith("javascript:replaceShortcutWithTemplateBody(")
                    && url.contains("Glad to have you, Bob Stone"));
        } finally {
            NetworkUtil.setListener(null);
            backend.stop();
        }
    }

    @Test
    public void pickedPlaceGoesIntoBody() throws Exception {
        // Adds the insert-location fragment under the tag looked up below.
        mActivity.onInsertLocation();
        idle();
        InsertLocationFragment fragment = (InsertLocationFragment) mActivity
                .getSupportFragmentManager()
                .findFragmentByTag("compose_activity.insert_location_fragment");
        assertNotNull(fragment);
        // Starts the search as if the text had been typed into the query field.
        fragment.onQueryTextChange("Cafe Luna");
        idle();
        RecyclerView list = mActivity.findViewById(R.id.insert_location_recycler_view);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create view holders;
        // without a layout pass findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the only result inserts it and closes the location screen.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        String url = shadowOf((WebView) mActivity.findViewById(R.id.compose_body_web_view))
                .getLastLoadedUrl();
        // The place name is passed, quoted, to the page's insertLocation function, and the
        // following assert shows that compose mode is restored.
        assertEquals("javascript:insertLocation(\"Cafe Luna\");", url);
        assertTrue(mActivity.getViewMode().isComposeMode());
    }
}
