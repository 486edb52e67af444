package com.calvovik.android.crm.entitylist;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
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
        mBackend.add(USER, "lists", list);
        JsonObject member = new JsonObject();
        member.addProperty("id", "acme");
        member.addProperty("entityListId", "deals");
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
}
