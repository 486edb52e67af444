/*
 * Builds an event describing a meeting and its primary CRM record and sends it to the current
 * React Native context. It uses InboxReactFragment.sendEvent, so nothing is sent when no React
 * context exists yet.
 */
package com.salesforce.chatter.reactnative;

import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;

public class InboxReactEmitterUtils {

    /**
     * JS subscribes to this event name, which is the string value here, not the constant's
     * identifier.
     */
    public static final String ADDED_PRIMARY_RECORD = "AddedRelatedRecord";

    public static void updatePrimaryRecord(ReactNativeHost reactNativeHost, String eventTitle,
                                           long meetingStartTime, CrmDataDTO dto) {
        // Returns silently when the host or its instance manager is missing, so no event is built
        // or sent.
        if (reactNativeHost == null) return;
        ReactInstanceManager instanceManager = reactNativeHost.getReactInstanceManager();
        if (instanceManager == null) return;

        WritableMap map = Arguments.createMap();
        // Milliseconds are converted to whole seconds, e.g. 1700000000123 becomes 1700000000.
        map.putInt("eventStart", (int) (meetingStartTime / 1000));
        map.putString("title", eventTitle);
        WritableMap sObject = Arguments.createMap();

        // With a null dto the "record" entry is still sent, as an empty map.
        if (dto != null) {
            sObject.putString("recordId", dto.getId());
            if (TextUtils.isEmpty(dto.getDataType())) {
                // A missing type is reported but does not stop the event, and the empty or null
                // type is still sent below.
                CrashLogger.reportException(
                        new Throwable("Null or empty record type " + dto.getId()));
            }
            sObject.putString("recordType", dto.getDataType());
            String recordName;
            // Cases have no usable name, so their subject is used as the display name instead.
            if (dto instanceof CrmCaseDTO) {
                recordName = ((CrmCaseDTO) dto).getSubject();
            } else {
                recordName = dto.getName();
            }
            sObject.putString("recordName", recordName);
        }
        map.putMap("record", sObject);

        ReactContext reactContext = instanceManager.getCurrentReactContext();
        InboxReactFragment.sendEvent(reactContext, ADDED_PRIMARY_RECORD, map);
    }

}
