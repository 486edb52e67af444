package com.calvovik.android.crm.entitylist;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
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
import com.calvovik.android.crm.elmstream.EntityListMemberStreamFragment;
import com.google.gson.JsonParser;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import com.calvovik.dto.client.PersonDTO;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J33: contacts are added to and removed from a list member on the backend. */
@RunWith(RobolectricTestRunner.class)
public class ListMemberContactsTest {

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
        list.add("fields", JsonParser.parseString("[{\"id\":\"stage\",\"name\":\"Stage\",\"entityListId\":\"deals\","
                + "\"fieldType\":\"Custom\",\"fieldDataType\":\"Text\"}]"));
        mBackend.add(USER, "lists", list);
        JsonObject member = new JsonObject();
        member.addProperty("id", "acme");
        member.addProperty("entityListId", "deals");
        member.add("fieldValues", JsonParser.parseString("{\"stage\":\"Signed\"}"));
        member.add("personIds", new JsonArray());
        mBackend.add(USER, "listMembers", member);
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());
        mBob = NetworkUtil.sGson.fromJson("{\"id\":\"bob\"}", PersonDTO.class);
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private String personIds() {
        return mBackend.records(USER, "listMembers").get(0).get("personIds").toString();
    }

    @Test
    public void addsThenRemovesTheContact() throws Exception {
        new EntityListMemberContactsChangeTask(mActivity, mBob, "deals", "acme", 0, "Adding").start();
        waitFor(() -> personIds().contains("bob"));

        new EntityListMemberContactsChangeTask(mActivity, mBob, "deals", "acme", 1, "Removing").start();
        waitFor(() -> !personIds().contains("bob"));
    }

    @Test
    public void anUnknownMemberIsReported() throws Exception {
        new EntityListMemberContactsChangeTask(mActivity, mBob, "deals", "gone", 0, "Adding").start();
        String failed = mActivity.getString(R.string.change_list_member_contacts_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", personIds());
    }

    /** 27.7: a list-member notification opens the member with the list's name on the toolbar and the member's fields. */
    @Test
    @Config(shadows = DeviceJobsShadow.class)
    public void theNotificationOpensTheMemberUnderItsListsName() throws Exception {
        Bundle args = new Bundle();
        args.putString("list_id", "deals");
        args.putString("member_id", "acme");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_ENTITY_LIST_MEMBER)
                .putExtra(MainActivity.EXTRA_FRAGMENT_ARGUMENTS, args);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();

        waitFor(() -> {
            ListView fields = main.findViewById(R.id.list_member_fields);
            return "Deals".contentEquals(((Toolbar) main.findViewById(R.id.toolbar)).getTitle())
                    && fields != null && fields.getChildCount() == 1
                    && "Signed".contentEquals(((TextView) fields.getChildAt(0).findViewById(android.R.id.text2)).getText());
        });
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
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_view).getVisibility());
        ViewGroup eventTypes = main.findViewById(R.id.eventTypeList);
        assertTrue(eventTypes.getChildCount() > 1);
        assertEquals(main.getString(R.string.no_filter_applied), ((TextView) main.findViewById(R.id.filterTitle)).getText().toString());

        // The members' filter panel: choosing a saved view clears the owner filter.
        EntityListMembersFilterView filter = (EntityListMembersFilterView) LayoutInflater.from(main)
                .inflate(R.layout.entity_list_members_filter_view, null);
        filter.setShowOnlyMine(true);
        filter.setSavedViews(new String[] {"Hot deals"});
        filter.setSavedView("Hot deals");
        assertEquals("Hot deals", filter.getSavedView());
        assertFalse(filter.getShowOnlyMine());
    }
}
