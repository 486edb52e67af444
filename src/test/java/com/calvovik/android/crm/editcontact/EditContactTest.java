/*
 * Opens EditContactFragment in MainActivity for one contact that exists both on the backend and in
 * the local content provider with the same name and email, then edits rows and saves through the
 * options item. Validation failures and an unchanged form show a toast and leave the backend's two
 * properties as they were; a real change is sent and confirmed by a success toast. row lets tests
 * find a section's EditText and returns null until the section is filled, so it also works inside
 * waitFor.
 */
package com.calvovik.android.crm.editcontact;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.ContactProperties;
import com.calvovik.android.data.providers.Contacts;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;


/** J34: editing a contact checks the fields, then saves only the change through the backend. */
@RunWith(RobolectricTestRunner.class)
public class EditContactTest {

    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;
    private MainActivity mActivity;
    private EditContactFragment mFragment;

    @Before
    public void setUp() throws Exception {
        // Dropped before start, as in MainScreenTest, so the databases are set up for this test's
        // application.
        TestBackend.forgetMigrationHelpers();

        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        // The backend copy holds exactly two properties, which badFieldsAndNoChangeSendNothing
        // checks again at its end.
        mBackend.add(USER, "contacts", JsonParser.parseString("{\"id\":\"p1\",\"properties\":["
                + "{\"key\":\"name\",\"value\":\"Bob Stone\"},{\"key\":\"email\",\"value\":\"bob@acme.test\"}]}")
                .getAsJsonObject());
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());

        // The local contact row is keyed by the same id as the backend record, and its property
        // rows refer to it through riq_personid.
        ContentValues contact = new ContentValues();
        contact.put("riqid", "p1");
        contact.put("name", "Bob Stone");
        context.getContentResolver().insert(Contacts.CONTENT_URI, contact);
        insertProperty(context, "name", "Bob Stone");
        insertProperty(context, "email", "bob@acme.test");

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mFragment = EditContactFragment.newInstance("p1");
        mActivity.showContentFragment(mFragment);
        // The fragment fills its sections from the provider after it opens; the first name row
        // appearing means the form is ready.
        waitFor(() -> row(R.id.name_section, 0) != null);
    }

    private static void insertProperty(Context context, String type, String value) {
        ContentValues property = new ContentValues();
        property.put("riq_personid", "p1");
        property.put("type", type);
        property.put("value", value);
        context.getContentResolver().insert(ContactProperties.CONTENT_URI, property);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private EditText row(int sectionId, int index) {
        ContactPropertySection section = mActivity.findViewById(sectionId);
        // Returns null while the section is not inflated or the child at that index is not an
        // EditText.
        return section != null && section.getChildAt(index) instanceof EditText
                ? (EditText) section.getChildAt(index) : null;
    }

    /**
     * One idle is enough for the validation toasts, which need no network; tests that save for
     * real poll for the toast instead.
     */
    private String saveAndToast() {
        mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void badFieldsAndNoChangeSendNothing() {
        assertEquals("bob@acme.test", row(R.id.email_section, 0).getText().toString());

        // The checks run in order: a bad email with a good name, then a blank name with the email
        // restored, then both restored, so each toast has a single cause.
        row(R.id.email_section, 0).setText("bob@");
        assertEquals(mActivity.getString(R.string.invalid_email, "bob@"), saveAndToast());

        row(R.id.email_section, 0).setText("bob@acme.test");
        row(R.id.name_section, 0).setText(" ");
        assertEquals(mActivity.getString(R.string.at_least_one_name), saveAndToast());

        row(R.id.name_section, 0).setText("Bob Stone");
        assertEquals(mActivity.getString(R.string.no_changes_to_save), saveAndToast());
        // Still two properties: none of the three saves reached the backend.
        assertEquals(2, mBackend.records(USER, "contacts").get(0).getAsJsonArray("properties").size());
    }

    @Test
    public void anEditedEmailReplacesTheOldOne() throws Exception {
        row(R.id.email_section, 0).setText("bob@stone.test");

        String saved = mActivity.getString(R.string.edit_contact_success);
        mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        String properties = mBackend.records(USER, "contacts").get(0).get("properties").toString();
        assertTrue(properties.contains("bob@stone.test"));
        // The old address is replaced, not kept beside the new one.
        assertFalse(properties.contains("bob@acme.test"));
    }

    @Test
    public void anAddedPhoneIsPreviewedThenSaved() throws Exception {
        ContactPropertySection phones = mActivity.findViewById(R.id.phone_section);
        // The section's last child is its add control; the contact has no phone, so the new empty
        // row sits at index 0.
        phones.getChildAt(phones.getChildCount() - 1).performClick();
        row(R.id.phone_section, 0).setText("555 0100");

        String saved = mActivity.getString(R.string.edit_contact_success);
        mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mBackend.records(USER, "contacts").get(0).get("properties").toString().contains("555 0100"));
    }
}
