/*
 * Checks under Robolectric that MainActivity's feed lists what the backend holds for the user with
 * the newest item first, that FeedAdapter still selects every feed item for caching once a retry
 * row is present, and that NetworkFeedStatusController reports new activity to an observer. Before
 * each test, setUp starts a backend through TestBackend, seeds two suggested follow-ups, and
 * stores an auth token from a password sign-in. tearDown stops that backend. The screen tests let
 * the main looper run until the list's adapter holds at least two items, and only then assert.
 */
package com.calvovik.android.crm.feed;

import static com.calvovik.android.auth.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

/** J32: the activity feed shows the items the backend holds, newest first. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * setUp uses this one address both as the owner of the seeded feed items and as the sign-in
     * name.
     */
    private static final String USER = "ann@example.test";

    private BackendStandIn mBackend;

    static {
        // The static initializer runs once, when the class loads, so it is in effect before the
        // first test.
        TestBackend.runRetrofitCallbacksOnMainLooper();
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        long now = System.currentTimeMillis();
        // Bob's item is one minute old (60,000 ms) and Cy's is one hour old (3,600,000 ms), so
        // Bob's is the newer and must be the top row.
        addFollowup("Bob Stone", now - 60_000L);
        addFollowup("Cy Park", now - 3_600_000L);
        // The token is stored after the items are seeded, using the same USER and the password
        // "secret".
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, USER, "secret").getToken());
    }

    /**
     * The same time value fills both the feed item's timestamp and the task's dateDue.
     */
    private void addFollowup(String person, long time) {
        mBackend.add(USER, "feed", JsonParser.parseString("{\"type\":\"suggested_fup\",\"timestamp\":" + time
                + ",\"object\":{\"personName\":\"" + person + "\",\"taskDTO\":{\"message\":\"Reply\",\"dateDue\":" + time
                + ",\"taskType\":\"fup.sugg2\"}}}").getAsJsonObject());
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void showsTheBackendsFollowupsNewestFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showContentFragment(FeedFragment.newInstance());
        RecyclerView list = null;
        // The loop polls for at most 500 rounds with a 20 ms sleep each, about 10 seconds, and
        // idles the main looper every round so that work posted there can run. If the count never
        // reaches 2, list may still be null and the assertions below throw.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.activity_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 2) {
                break;
            }
            Thread.sleep(20);
        }
        // One more idle runs any layout that the last adapter update queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The list fills the screen below the toolbar, so its rows are laid out.
        assertTrue(list.getHeight() > 0);
        // Child 0 is the topmost laid-out row, so these two lines check that Bob (one minute old)
        // comes before Cy (one hour old).
        TextView first = list.getChildAt(0).findViewById(R.id.activity_action);
        TextView second = list.getChildAt(1).findViewById(R.id.activity_action);
        assertEquals(activity.getString(R.string.follow_up_with_person, "Bob Stone"), first.getText().toString());
        assertEquals(activity.getString(R.string.follow_up_with_person, "Cy Park"), second.getText().toString());
        assertTrue(activity.findViewById(R.id.empty_feed).getVisibility() != View.VISIBLE);
    }

    /** A failed fetch of newer items puts a retry row above the feed; caching the screen still takes every item below it. */
    @Test
    public void theItemsBelowTheRetryRowAreAllCached() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showContentFragment(FeedFragment.newInstance());
        waitFor(() -> activity.findViewById(R.id.activity_list) != null
                && ((RecyclerView) activity.findViewById(R.id.activity_list)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.activity_list)).getAdapter().getItemCount() >= 2);
        FeedAdapter adapter = (FeedAdapter) ((RecyclerView) activity.findViewById(R.id.activity_list)).getAdapter();
        // Asking for range 0 to 2 after the failure must still return both seeded items. It must
        // not return the retry row plus a single item.
        adapter.onEventFailure(1, 1);
        assertEquals(2, adapter.getFeedItemsToCache(0, 2).size());
    }

    /** A sync that finds items the user has not seen tells its observer there is new activity. */
    @Test
    public void aSyncWithUnseenItemsTellsItsObserver() throws Exception {
        // The controller is built on the application alone, with no activity, and relies on the
        // token that setUp stored.
        NetworkFeedStatusController controller = new NetworkFeedStatusController(RuntimeEnvironment.getApplication());
        List<String> statuses = new ArrayList<>();
        // Holding the observer in a local keeps a strong reference to it until the fence at the
        // end of the test.
        FeedStatusObserver observer = statuses::add;
        controller.addObserver(observer);
        controller.sync();
        waitFor(() -> !statuses.isEmpty());
        // Exactly one status must arrive, and it must be the "new activity" string.
        assertEquals(List.of(RuntimeEnvironment.getApplication().getString(R.string.feed_status_new)), statuses);
        // The controller holds its observers weakly.
        Reference.reachabilityFence(observer);
    }
}
