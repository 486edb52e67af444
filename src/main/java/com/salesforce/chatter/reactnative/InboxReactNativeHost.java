/*
 * Configures the React Native host: which native packages are registered and whether developer
 * support is on.
 */
package com.salesforce.chatter.reactnative;

import android.app.Application;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import com.horcrux.svg.SvgPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.Arrays;
import java.util.List;

public class InboxReactNativeHost extends ReactNativeHost {

    public InboxReactNativeHost(Application app) {
        super(app);
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // The core package is built from a default MainPackageConfig, alongside this app's
        // packages and the community packages.
        MainPackageConfig.Builder builder = new MainPackageConfig.Builder();
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(builder.build()),
                new InboxReactPackage(),
                new SvgPackage(),
                new RNI18nPackage(),
                new InboxViewOverflowPackage(),
                new NetInfoPackage(),
                new RNCWebViewPackage()
        );
    }

    /**
     * Returning false turns developer support off, so the JS bundle is not fetched from a
     * development server and the developer menu is unavailable.
     */
    @Override
    public boolean getUseDeveloperSupport() {
        return false;
    }
}
