/*
 * Hands CallLogIntentService the work a call button enqueues and checks the call notice the
 * backend then holds. The extras map onto the notice as timestamp to time, remoteName to
 * remotename and remoteEmail to remotenumber, and the notice's direction is outgoing.
 */
package com.calvovik.android.crm.entity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.backend.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J36: a call placed from a person's phone number is posted to the backend as an outgoing call notice. */
@RunWith(RobolectricTestRunner.class)
public class CallNoticeTest {

    private BackendStandIn mBackend;

    /**
     * The backend is started inside the test, so only tearDown is needed here to stop it.
     */
    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void theCallIsPostedAsAnOutgoingNotice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = TestBackend.start(context);
        RIQAccount.storeAuthToken(NetworkUtil.authenticatePassword(context, "ann@example.test", "secret").getToken());
        // The work as the call button (EntityPropertyAdapter) enqueues it.
        Intent work = new Intent().putExtra("timestamp", 1_700_000_000_000L)
                .putExtra("remoteName", "Bob Stone").putExtra("remoteEmail", "+1 555 0100");
        // onHandleWork is called directly on the test thread, so the record can be read right
        // after it returns without waiting.
        Robolectric.setupService(CallLogIntentService.class).onHandleWork(work);

        JsonObject notice = mBackend.records("ann@example.test", "callnotices").get(0);
        assertEquals("OUTGOING", notice.get("direction").getAsString());
        assertEquals("Bob Stone", notice.get("remotename").getAsString());
        assertEquals("+1 555 0100", notice.get("remotenumber").getAsString());
        assertEquals(1_700_000_000_000L, notice.get("time").getAsLong());
    }
}
