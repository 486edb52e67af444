/*
 * Stand-in for SmartSyncReactBridge of the Salesforce Mobile SDK's React Native library (not served on
 * any registry the project may use). The app only registers it as a native module; the JavaScript
 * that would call the SDK's offline SmartSync store is not part of the project, so it offers no methods.
 */
package com.salesforce.androidsdk.reactnative.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SmartSyncReactBridge extends ReactContextBaseJavaModule {

    public SmartSyncReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SmartSyncReactBridge";
    }
}
