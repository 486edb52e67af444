/*
 * Exposes timing and analytics calls to React Native JavaScript under the module name TAG. Each
 * logging method turns the optional JS property map into a Java string map with
 * resolveJavaProperties. It then forwards the map, the application context and its other arguments
 * to AiltnTrackingUtil. Numeric JS timestamps arrive as doubles and are cast to long milliseconds.
 */
package com.salesforce.chatter.reactnative;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.calvovik.tracking.AiltnTrackingUtil;
import com.salesforce.androidsdk.reactnative.bridge.ReactBridgeHelper;

import java.util.Map;

public class InboxInstrumentationReactBridge extends ReactContextBaseJavaModule {

    /**
     * The simple class name is also the module name that getName reports to React Native, so JS
     * code refers to this module by that exact string.
     */
    private static final String TAG = InboxInstrumentationReactBridge.class.getSimpleName();

    public InboxInstrumentationReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void logEvent(ReadableMap params) { }

    /**
     * Returns timestamp in milliseconds
     *
     * @param callback local javascript callback
     */
    @ReactMethod
    public void timestamp(Callback callback) {
        // The callback is invoked once with the device wall-clock time in milliseconds since the
        // epoch.
        callback.invoke(System.currentTimeMillis());
    }

    /**
     * @param properties ReactNative data structure to reflect {@link Map}
     * @param pageName page name
     * @param start start timestamp in milliseconds
     * @param end end timestamp in milliseconds
     */
    @ReactMethod
    public void logPageView(String pageName, double start, double end, ReadableMap properties) {
        Map<String, String> javaProperties = resolveJavaProperties(properties);
        // The cast to long drops any fractional part, so a JS value of 1500.9 is logged as 1500.
        AiltnTrackingUtil.logPageView(getReactApplicationContext(), pageName, (long) start,
                (long) end, javaProperties);
    }

    @ReactMethod
    public void logClick(String buttonName, String start, ReadableMap properties) {
        Map<String, String> javaProperties = resolveJavaProperties(properties);
        // Unlike the other logging methods, the start value is passed through as a String without
        // conversion.
        AiltnTrackingUtil.logClick(getReactApplicationContext(), buttonName, start, javaProperties);
    }

    @ReactMethod
    public void logEvent(String category, String action, ReadableMap properties) {
        Map<String, String> javaProperties = resolveJavaProperties(properties);
        AiltnTrackingUtil.logEvent(getReactApplicationContext(), category, action, javaProperties);
    }

    @ReactMethod
    public void logPerformance(String description, double start, double end, ReadableMap properties) {
        Map<String, String> javaProperties = resolveJavaProperties(properties);
        AiltnTrackingUtil.logPerformance(getReactApplicationContext(), description,
                (long) start, (long) end, javaProperties);
    }

    @Nullable
    private Map<String, String> resolveJavaProperties(ReadableMap properties) {
        // When JS passes no map, null is returned and handed on to the tracking call rather than
        // an empty map.
        Map<String, String> javaProperties = null;
        if (properties != null) {
            javaProperties = ReactBridgeHelper.toJavaStringStringMap(properties);
        }
        return javaProperties;
    }
}
