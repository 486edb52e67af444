/*
 * Stand-in for SvgPackage of the npm package react-native-svg (the React Native SVG drawing module), which ships only as
 * sources inside that npm package. Registers no native modules and no views: the JavaScript bundle
 * that would use them is not part of the project, and React Native's engine does not run on the JVM.
 */
package com.horcrux.svg;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class SvgPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
