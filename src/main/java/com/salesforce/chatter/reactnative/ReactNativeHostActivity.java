/*
 * Contract for activities showing React Native screens: toolbar and fragment controllers, opening
 * a component by name with its parameters, and runOnUiThread, which Activity already provides.
 */
package com.salesforce.chatter.reactnative;

import android.os.Bundle;

import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;

public interface ReactNativeHostActivity extends RIQFragmentHost {
    @Override
      public RIQToolbarController getToolbarController();
      public void showReactNativeView(String componentName, String fragmentTitle, int style, Bundle parameters, Bundle navItems, boolean forcePush);
      public void runOnUiThread(Runnable r);
    @Override
      public RIQFragmentController getFragmentController();
}
