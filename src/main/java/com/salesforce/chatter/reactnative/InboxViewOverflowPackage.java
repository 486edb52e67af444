/*
 * React Native package that registers one view manager, InboxViewOverflowManager, and no native
 * modules.
 */
package com.salesforce.chatter.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "InboxViewOverflow" view ({@link InboxViewOverflowManager}); it has no native
 * modules.
 */
public class InboxViewOverflowPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // An empty immutable list, so nothing is exposed as a native module.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each call makes a new manager and returns it in an immutable list of one item.
        return Collections.<ViewManager>singletonList(new InboxViewOverflowManager());
    }
}
