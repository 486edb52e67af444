/*
 * Registers a React Native module named after its class and holds a table that maps JS log level
 * names to java.util.logging levels.
 */
package com.salesforce.chatter.reactnative;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class InboxLoggingReactBridge extends ReactContextBaseJavaModule {

    private static final String TAG = InboxLoggingReactBridge.class.getSimpleName();

    /**
     * Keys are lowercase and HashMap lookups are case-sensitive, so for example "debug" maps to
     * FINE and "verbose" to FINEST, while "Debug" has no entry.
     */
    private static final Map<String, Level> LOG_MAP =
            new HashMap<String, Level>() {
                {
                    put("error", Level.SEVERE);
                    put("warning", Level.WARNING);
                    put("info", Level.INFO);
                    put("debug", Level.FINE);
                    put("verbose", Level.FINEST);
                }
            };

    public InboxLoggingReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void log(ReadableMap params) {
    }
}
