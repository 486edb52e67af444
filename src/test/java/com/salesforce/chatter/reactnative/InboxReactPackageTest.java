package com.salesforce.chatter.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** J31: the native side of the React Native screens, called as the JavaScript bundle would. */
@RunWith(RobolectricTestRunner.class)
public class InboxReactPackageTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);

    @Test
    public void packageRegistersEachBridgeUnderItsOwnModuleName() {
        Set<String> names = new HashSet<>();
        for (ModuleSpec spec : new InboxReactPackage().getNativeModules(mContext)) {
            NativeModule module = spec.getProvider().get();
            assertTrue(module.getName(), names.add(module.getName()));
        }
        assertEquals(10, names.size());
        assertTrue(names.contains("InboxCalendarReactBridge"));
        assertTrue(names.contains("SalesforceNetReactBridge"));
    }

    @Test
    public void calendarSyncNeedsBothCalendarPermissions() {
        List<Object> answers = new ArrayList<>();
        InboxCalendarReactBridge bridge = new InboxCalendarReactBridge(mContext);

        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        bridge.syncCalendar(args -> answers.add(args[0]));
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        bridge.syncCalendar(args -> answers.add(args[0]));

        assertEquals(List.of("NO_CALENDAR_PERMISSION", ""), answers);
    }
}
