/*
 * Calls InboxCalendarReactBridge.syncCalendar the way the JavaScript side would and records the
 * first argument of each callback. The bridge refuses until both read and write calendar
 * permissions are granted.
 */
package com.salesforce.chatter.reactnative;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J31: the native side of the React Native screens, called as the JavaScript bundle would. */
@RunWith(RobolectricTestRunner.class)
public class InboxCalendarReactBridgeTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);

    @Test
    public void calendarSyncNeedsBothCalendarPermissions() {
        List<Object> answers = new ArrayList<>();
        InboxCalendarReactBridge bridge = new InboxCalendarReactBridge(mContext);

        // Only READ_CALENDAR is granted for the first call, so the bridge answers
        // "NO_CALENDAR_PERMISSION".
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        bridge.syncCalendar(args -> answers.add(args[0]));
        // Granted permissions add up, so the second call has both permissions and answers with an
        // empty string.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        bridge.syncCalendar(args -> answers.add(args[0]));

        assertEquals(List.of("NO_CALENDAR_PERMISSION", ""), answers);
    }
}
