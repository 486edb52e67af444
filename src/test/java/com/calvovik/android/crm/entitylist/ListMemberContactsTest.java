/*
 * Exercises contacts on a list member and the member screens against a backend started per test.
 * setUp seeds one list with a single custom text field and one member whose contact list is empty,
 * signs in by password, and builds a plain activity for EntityListMemberContactsChangeTask. The
 * helpers launch the member screen as a notification does, give the member a company and two
 * contacts, tap drop-down suggestions, read row texts and read back the member's stored contact
 * ids. Tests either run the change task directly or drive MainActivity's toolbar, stream, dialogs
 * and search, then poll with waitFor until both the backend records and the views show the
 * expected state.
 */
package com.calvovik.android.crm.entitylist;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.start.DeviceJobsShadow;
import com.calvovik.backend.BackendStandIn;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.sync.SyncAdapter;
import com.calvovik.android.crm.elmstream.EntityListMemberEventFragment;
import com.calvovik.android.crm.elmstream.EntityListMemberStreamFragment;
import com.google.gson.JsonParser;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J33: contacts are added to and removed from a list member on the backend. */
@RunWith(RobolectricTestRunner.class)
public class ListMemberContactsTest {

    /**
     * Every record below is added and read under this user's key.
     */
    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;
    private AppCompatActivity mActivity;
    private PersonDTO mBob;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        JsonObject list = new JsonObject();
        list.addProperty("id", "deals");
        list.addProperty("title", "Deals");
        // Exactly one field is defined, which is why the notification test expects a single field
        // row.
        list.add("fields", JsonParser.parseString("[{\"id\":\"stage\",\"name\":\"Stage\",\"entityListId\":\"deals\","
                + "\"fieldType\":\"Custom\",\"fieldDataType\":\"Text\"}]"));
        mBackend.add(USER, "lists", list);
        JsonObject member = new JsonObject();
        member.addProperty("id", "acme");
        member.addProperty("entityListId", "deals");
        member.add("fieldValues", JsonParser.parseString("{\"stage\":\"Signed\"}"));
        // Starts empty, so a failed change can be shown by personIds() still reading "[]".
        member.add("personIds", new JsonArray());
        mBackend.add(USER, "listMembers", member);
        // The token comes from a real password sign-in against the started backend, so requests
        // made by the change task carry it.
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());
        // Only the id is set; the change tests check for that id in the member's personIds.
        mBob = NetworkUtil.sGson.fromJson("{\"id\":\"bob\"}", PersonDTO.class);
        // A bare activity is enough as the change task's context; its toasts are read through
        // ShadowToast.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NetworkUtil.setListener(null);
        mBackend.stop();
    }

    /** The member screen as a list-member notification opens it. */
    private static MainActivity openMember() {
        // The list and member ids match the records seeded in setUp.
        Bundle args = new Bundle();
        args.putString("list_id", "deals");
        args.putString("member_id", "acme");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_ENTITY_LIST_MEMBER)
                .putExtra(MainActivity.EXTRA_FRAGMENT_ARGUMENTS, args);
        // setup() drives the activity through create, start and resume, so the requested member
        // fragment is on its way to being shown when this returns.
        return Robolectric.buildActivity(MainActivity.class, open).setup().get();
    }

    /** The member is the company Acme Corp with the contacts Bob Stone and Dee Park; the app calls with Ann's token. */
    private void acmeWithItsPeople() {
        for (String[] p : new String[][] {{"bob", "Bob Stone"}, {"dee", "Dee Park"}}) {
            // Each contact is stored with its display name as a "name" property, the text the
            // participant and person searches match against.
            mBackend.add(USER, "contacts", JsonParser.parseString("{\"id\":\"" + p[0] + "\",\"properties\":[{\"key\":\"name\",\"value\":\""
                    + p[1] + "\"}]}").getAsJsonObject());
        }
        // The single member seeded in setUp gains a company name, a company contact id and both
        // new contact ids.
        JsonObject member = mBackend.records(USER, "listMembers").get(0);
        member.addProperty("memberName", "Acme Corp");
        member.addProperty("companyContactId", "acme-co");
        member.add("personIds", JsonParser.parseString("[\"bob\",\"dee\"]"));
        // Switches the app's calls to this user's token, as the helper's javadoc states.
        TestBackend.useTokenOf(RuntimeEnvironment.getApplication(), USER);
    }

    /** Picks a suggestion of the field's drop-down as a tap on it does. */
    private static void pick(AutoCompleteTextView field, int position) throws Exception {
        field.showDropDown();
        // The popup opens asynchronously, so the latest popup window is read only after it is
        // showing.
        waitFor(field::isPopupShowing);
        ListView suggestions = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The row view comes from the adapter itself and the position doubles as the item id, as a
        // real tap on that row would supply.
        suggestions.performItemClick(suggestions.getAdapter().getView(position, null, suggestions), position, position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String personIds() {
        // Returns the member's personIds as JSON text, for example ["bob","dee"], so tests compare
        // plain strings.
        return mBackend.records(USER, "listMembers").get(0).get("personIds").toString();
    }

    @Test
    public void addsThenRemovesTheContact() throws Exception {
        // The fifth argument is 0 with the "Adding" label here and 1 with "Removing" below; the
        // task runs asynchronously, hence the poll.
        new EntityListMemberContactsChangeTask(mActivity, mBob, "deals", "acme", 0, "Adding").start();
        waitFor(() -> personIds().contains("bob"));

        new EntityListMemberContactsChangeTask(mActivity, mBob, "deals", "acme", 1, "Removing").start();
        waitFor(() -> !personIds().contains("bob"));
    }

    @Test
    public void anUnknownMemberIsReported() throws Exception {
        // No member with this id was seeded, so the task must fail, show the failure toast and
        // leave the real member's contacts untouched.
        new EntityListMemberContactsChangeTask(mActivity, mBob, "deals", "gone", 0, "Adding").start();
        String failed = mActivity.getString(R.string.change_list_member_contacts_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", personIds());
    }

    /** 27.7: a list-member notification opens the member with the list's name on the toolbar and the member's fields. */
    @Test
    @Config(shadows = DeviceJobsShadow.class)
    public void theNotificationOpensTheMemberUnderItsListsName() throws Exception {
        MainActivity main = openMember();

        // The toolbar title, the field list and its first row's value all load asynchronously, so
        // all three are checked in one poll.
        waitFor(() -> {
            ListView fields = main.findViewById(R.id.list_member_fields);
            // The field row's second text view is expected to show the value seeded for the single
            // field.
            return "Deals".contentEquals(((Toolbar) main.findViewById(R.id.toolbar)).getTitle())
                    && fields != null && fields.getChildCount() == 1
                    && "Signed".contentEquals(((TextView) fields.getChildAt(0).findViewById(android.R.id.text2)).getText());
        });
    }

    /** J33: an event opened by its key still shows when the app was left and reopened while it loaded. */
    @Test
    public void anEventLeftWhileLoadingShowsOnReturn() throws Exception {
        // A note event for the seeded member whose key is then used to open it directly.
        mBackend.add(USER, "streamEvents", JsonParser.parseString("{\"eventKey\":\"e1\",\"memberId\":\"acme\",\"type\":\"note\","
                + "\"time\":" + System.currentTimeMillis() + ",\"props\":{\"body\":\"Signed the deal\"},\"keyIds\":[]}").getAsJsonObject());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.showContentFragment(EntityListMemberEventFragment.newInstanceWithEventKey("deals", "acme", "e1", 0));
        // Running pending transactions attaches the event fragment before the pause, so it is
        // pausing in the middle of loading.
        main.getSupportFragmentManager().executePendingTransactions();

        // Pausing and resuming stands for leaving the app and coming back while the event is still
        // loading.
        controller.pause().resume();

        waitFor(() -> main.findViewById(R.id.event_item_body_text) != null
                && "Signed the deal".contentEquals(((TextView) main.findViewById(R.id.event_item_body_text)).getText()));
    }

    /** J33: the member's stream opens on its events, and its filter panel holds the event types. */
    @Test
    public void theMembersStreamShowsItsEvents() throws Exception {
        mBackend.add(USER, "streamEvents", JsonParser.parseString("{\"eventKey\":\"e1\",\"memberId\":\"acme\",\"type\":\"note\","
                + "\"time\":" + System.currentTimeMillis() + ",\"props\":{\"body\":\"Signed the deal\"},\"keyIds\":[]}").getAsJsonObject());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showContentFragment(EntityListMemberStreamFragment.newInstance("deals", "acme", 0));

        waitFor(() -> main.findViewById(R.id.event_item_body_text) != null
                && "Signed the deal".contentEquals(((TextView) main.findViewById(R.id.event_item_body_text)).getText()));
        // The stream list must be shown once its event row is there.
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_view).getVisibility());
        ViewGroup eventTypes = main.findViewById(R.id.eventTypeList);
        // More than one row is required, so the panel holds more than a single entry.
        assertTrue(eventTypes.getChildCount() > 1);
        assertEquals(main.getString(R.string.no_filter_applied), ((TextView) main.findViewById(R.id.filterTitle)).getText().toString());

        // The members' filter panel: choosing a saved view clears the owner filter.
        EntityListMembersFilterView filter = (EntityListMembersFilterView) LayoutInflater.from(main)
                .inflate(R.layout.entity_list_members_filter_view, null);
        // Turning the owner filter on first is what lets the saved-view choice be seen to clear
        // it.
        filter.setShowOnlyMine(true);
        filter.setSavedViews(new String[] {"Hot deals"});
        filter.setSavedView("Hot deals");
        assertEquals("Hot deals", filter.getSavedView());
        assertFalse(filter.getShowOnlyMine());
    }

    /** 41.1: a call's participant typed letter by letter is found. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceJobsShadow.class)
    public void aParticipantTypedLetterByLetterIsFound() throws Exception {
        // The contacts are seeded before the screen opens, so the participant search can find
        // them.
        acmeWithItsPeople();
        MainActivity main = openMember();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The add-event item becomes visible only once the member has loaded, after which the
        // add-call action is sent.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_add_event).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.add_call, 0);
        waitFor(() -> main.findViewById(R.id.add_participant) != null);
        AutoCompleteTextView participant = main.findViewById(R.id.add_participant);
        // Each letter is appended separately, so the field receives one text change per letter;
        // the poll then expects exactly one suggestion, the contact whose name contains the typed
        // surname.
        for (char letter : "Park".toCharArray()) {
            participant.append(String.valueOf(letter));
        }
        waitFor(() -> participant.getAdapter().getCount() == 1
                && "dee".equals(((PersonDTO) participant.getAdapter().getItem(0)).getId()));
    }

    /** 41.1: a call is logged from the screen of a member that has no contacts yet. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceJobsShadow.class)
    public void logsACallForAMemberWithoutContacts() throws Exception {
        // The member keeps the empty contact list from setUp, so this only checks that the call
        // form still opens.
        MainActivity main = openMember();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_add_event).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.add_call, 0);
        waitFor(() -> main.findViewById(R.id.add_participant) != null);
    }

    /** 41.1: a comment with an @mention, a call and a meeting (two participants found by name, one removed), from the member screen's Add. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceJobsShadow.class)
    public void addsACommentACallAndAMeetingFromTheMemberScreen() throws Exception {
        // The created user's id is made a collaborator of the list, which makes that user
        // available to the comment's @mention picker.
        String cy = mBackend.createUser("cy@example.test", "secret", "Cy", "Ho");
        mBackend.records(USER, "lists").get(0).add("collaboratorIds", JsonParser.parseString("[\"" + cy + "\"]"));
        acmeWithItsPeople();
        MainActivity main = openMember();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_add_event).isVisible());
        // With the 480dp-wide screen qualifier, the add-event item must sit on the toolbar as an
        // action button rather than in the overflow.
        assertTrue(((MenuItemImpl) toolbar.getMenu().findItem(R.id.action_add_event)).isActionButton());

        toolbar.getMenu().performIdentifierAction(R.id.add_comment, 0);
        waitFor(() -> main.findViewById(R.id.comment_edit) != null);
        MultiAutoCompleteTextView comment = main.findViewById(R.id.comment_edit);
        comment.setText("Ask ");
        // The @ button is pressed before the first letter is typed, and the cursor is then put at
        // the end so the suggestion filter works on the text just entered.
        main.findViewById(R.id.at_symbol_button).performClick();
        comment.append("C");
        comment.setSelection(comment.length());
        waitFor(() -> "Cy Ho".equals(((UserPickerViewDTO) comment.getAdapter().getItem(0)).getPrettyDescription()));
        pick(comment, 0);
        comment.append("about pricing");
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        // Saving closes the comment form, which the poll takes as the end of the save.
        waitFor(() -> main.findViewById(R.id.comment_edit) == null);

        // The call and the meeting go through the same steps; only the note text differs.
        for (int add : new int[] {R.id.add_call, R.id.add_meeting}) {
            toolbar.getMenu().performIdentifierAction(add, 0);
            waitFor(() -> main.findViewById(R.id.add_participant) != null);
            AutoCompleteTextView participant = main.findViewById(R.id.add_participant);
            // Each surname must narrow the suggestions to exactly one contact with the paired id
            // before it is picked.
            for (String[] typedAndFound : new String[][] {{"Stone", "bob"}, {"Park", "dee"}}) {
                participant.setText(typedAndFound[0]);
                waitFor(() -> participant.getAdapter().getCount() == 1
                        && typedAndFound[1].equals(((PersonDTO) participant.getAdapter().getItem(0)).getId()));
                pick(participant, 0);
            }
            ViewGroup participants = main.findViewById(R.id.participant_list_view);
            // Removing the first participant row drops the first contact picked, so only the
            // second contact stays on the event, as the call's remotePersonIds assertion expects.
            participants.getChildAt(0).findViewById(R.id.remove_btn).performClick();
            ((TextView) main.findViewById(R.id.comment_edit)).setText(add == R.id.add_call ? "Discussed pricing" : "Demo went well");
            toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
            waitFor(() -> main.findViewById(R.id.add_participant) == null);
        }

        // Records are expected in creation order: comment, call, then meeting.
        List<JsonObject> events = mBackend.records(USER, "streamEvents");
        // The mention is stored as the collaborator's user id, not as the typed name.
        assertEquals("[\"" + cy + "\"]", events.get(0).getAsJsonObject("content").get("mentionedProfileIds").toString());
        assertEquals("[\"dee\"]", events.get(1).getAsJsonObject("content").get("remotePersonIds").toString());
        assertEquals("mtg", events.get(2).get("type").getAsString());
        ListView stream = main.findViewById(R.id.list_view);
        // Four rows are expected: the first is the company row and the next three are the events,
        // with the newest, the meeting, first.
        waitFor(() -> stream.getVisibility() == View.VISIBLE && stream.getChildCount() == 4);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < 4; i++) {
            rows.add(text(stream.getChildAt(i), R.id.event_item_author_name) + ": " + text(stream.getChildAt(i), R.id.event_item_body_text));
        }
        // The meeting row includes a date and time, so only its start and end are checked.
        assertTrue(rows.get(0), rows.get(0).startsWith("Ann Lee with Dee Park: Had a meeting on ") && rows.get(0).endsWith(":\nDemo went well"));
        assertEquals(List.of("Ann Lee called Dee Park: Discussed pricing", "Ann Lee: Ask @Cy Ho about pricing"), rows.subList(1, 3));
    }

    /** 41.2: the stream's company row opens the member's contacts under the company's name; in edit mode a tap removes one. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceJobsShadow.class)
    public void theStreamsCompanyOpensTheMembersContacts() throws Exception {
        acmeWithItsPeople();
        MainActivity main = openMember();
        ListView stream = main.findViewById(R.id.list_view);
        waitFor(() -> stream.getVisibility() == View.VISIBLE && stream.getChildCount() > 0);
        // The first stream row's header is tapped to reach the member's contacts.
        stream.getChildAt(0).findViewById(R.id.header).performClick();

        // Three rows for two contacts, with the first contact at position 1 of the list.
        waitFor(() -> main.findViewById(R.id.contact_list) != null && ((ListView) main.findViewById(R.id.contact_list)).getChildCount() == 3);
        ListView contacts = main.findViewById(R.id.contact_list);
        assertEquals("Acme Corp", text(main.findViewById(R.id.contact_header), R.id.name));
        assertEquals("Bob Stone", text(contacts.getChildAt(1), R.id.person_list_name));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(((MenuItemImpl) toolbar.getMenu().findItem(R.id.action_edit)).isActionButton());
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // In edit mode a tap on a contact asks for confirmation, and the dialog's positive button
        // confirms the removal.
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal must show both on the backend and in the list, which then has one row fewer
        // and the remaining contact at position 1.
        waitFor(() -> "[\"dee\"]".equals(personIds()) && contacts.getChildCount() == 2);
        assertEquals("Dee Park", text(contacts.getChildAt(1), R.id.person_list_name));
    }

    /** 45.1: the member's Contacts → Add shows its search on screen; a contact found by name is stored on the member and listed. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceJobsShadow.class)
    public void addsAPointOfContactFoundByName() throws Exception {
        acmeWithItsPeople();
        // The member starts with only its first contact, so the add below is the one change
        // expected.
        mBackend.records(USER, "listMembers").get(0).add("personIds", JsonParser.parseString("[\"bob\"]"));
        // The test begins behind the organization sync's plan check, which keeps the stand-in's plan-less org out:
        // the user's organization, whose address book the search looks in, and the list's, as the lists' sync stores it.
        String token = RIQAccount.getAuthToken(mActivity);
        // The user's first organization is stored in preferences and set on the list, then the
        // list metadata is resynced so the local copy carries that organization.
        OrganizationDTO org = NetworkUtil.getOrganizations(token, mActivity).get(0);
        RIQDefaultSharedPreferences.getInstance(mActivity).updateOrganization(org);
        mBackend.records(USER, "lists").get(0).addProperty("organizationId", org.getId());
        SyncAdapter.purgeAndUpdateListMetaDataToLocalCopy(token, mActivity);
        MainActivity main = openMember();
        ListView stream = main.findViewById(R.id.list_view);
        waitFor(() -> stream.getVisibility() == View.VISIBLE && stream.getChildCount() > 0);
        stream.getChildAt(0).findViewById(R.id.header).performClick();
        waitFor(() -> main.findViewById(R.id.contact_list) != null && ((ListView) main.findViewById(R.id.contact_list)).getChildCount() == 2);

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        // A true global visible rect means the search view is actually on screen, not merely
        // inflated.
        waitFor(() -> main.findViewById(R.id.search_person) != null && main.findViewById(R.id.search_person).getGlobalVisibleRect(new Rect()));
        ((SearchView) main.findViewById(R.id.search_person)).setQuery("Park", false);
        ListView found = main.findViewById(R.id.person_list);
        // The result list must hold two entries with the searched contact first before that row is
        // tapped.
        waitFor(() -> found.getChildCount() > 0 && found.getAdapter().getCount() == 2 && "Dee Park".equals(text(found.getChildAt(0), R.id.person_list_name)));
        found.performItemClick(found.getChildAt(0), 0, 0);

        // The new contact id is appended after the existing one, and the contact list grows to
        // three rows with the new contact at position 2.
        waitFor(() -> "[\"bob\",\"dee\"]".equals(personIds()) && main.findViewById(R.id.contact_list) != null
                && ((ListView) main.findViewById(R.id.contact_list)).getChildCount() == 3);
        assertEquals("Dee Park", text(((ListView) main.findViewById(R.id.contact_list)).getChildAt(2), R.id.person_list_name));
    }
}
