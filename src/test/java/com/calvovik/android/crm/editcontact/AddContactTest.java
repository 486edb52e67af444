/*
 * Hosts AddContactFragment in a bare AppCompatActivity, on the back stack, against a backend that
 * holds one list. A valid save creates the contact in the address book passed to newInstance and
 * adds its id to the list's members; invalid fields only show a toast. A successful save pops the
 * fragment, so the back-stack count tells the tests whether the save went through.
 */
package com.calvovik.android.crm.editcontact;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J34: a new contact from the add-relationship search, created on the backend and put on the list. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;
    private AppCompatActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        JsonObject list = new JsonObject();
        list.addProperty("id", "deals");
        list.addProperty("name", "Deals");
        mBackend.add(USER, "lists", list);
        // The token comes from the running backend, so this must follow start; storing it lets the
        // fragment's calls authenticate.
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());

        // newInstance takes the prefilled name, the address book id and the list id; the first
        // test checks the name field and the stored book id against them.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AddContactFragment.newInstance("Bob Stone", "book1", "deals"))
                .addToBackStack(null)
                .commit();
        // Idling commits the transaction, so the fragment's views exist before any test looks them
        // up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * Sets both fields and taps save without idling, so callers wait for the outcome themselves.
     */
    private void fillAndSave(String name, String email) {
        ((EditText) mActivity.findViewById(R.id.add_contact_name)).setText(name);
        ((EditText) mActivity.findViewById(R.id.add_contact_email)).setText(email);
        mActivity.findViewById(R.id.add_contact_save).performClick();
    }

    @Test
    public void createsTheContactInTheAddressBookAndAddsItToTheList() throws Exception {
        assertEquals("Bob Stone", ((EditText) mActivity.findViewById(R.id.add_contact_name)).getText().toString());
        fillAndSave("Bob Stone", "bob@example.test");

        // The back stack empties only when the save finished and the fragment was popped.
        waitFor(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        List<JsonObject> contacts = mBackend.records(USER, "contacts");
        assertEquals(1, contacts.size());
        assertEquals("book1", contacts.get(0).get("addressBookId").getAsString());
        assertTrue(contacts.get(0).get("properties").toString().contains("bob@example.test"));
        List<JsonObject> members = mBackend.records(USER, "listMembers");
        assertEquals(1, members.size());
        // The new contact's id is the first person id on the list's member record, which links the
        // two records.
        assertEquals(contacts.get(0).get("id").getAsString(),
                members.get(0).getAsJsonArray("personIds").get(0).getAsString());
    }

    @Test
    public void aMissingNameOrABadEmailSendsNothing() {
        // A name of only spaces counts as missing.
        fillAndSave("  ", "bob@example.test");
        assertEquals(mActivity.getString(R.string.at_least_one_name), ShadowToast.getTextOfLatestToast());

        fillAndSave("Bob Stone", "bob@");
        // The error text carries the rejected address.
        assertEquals(mActivity.getString(R.string.invalid_email, "bob@"), ShadowToast.getTextOfLatestToast());

        assertTrue(mBackend.records(USER, "contacts").isEmpty());
        // The fragment is still on the back stack after both failures.
        assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
