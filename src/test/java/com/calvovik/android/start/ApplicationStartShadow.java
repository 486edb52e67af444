package com.calvovik.android.start;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The application's start as the platform runs it, on the JVM: the package's content providers are
 * created (highest initOrder first; FirebaseInitProvider, which initializes Firebase, among them)
 * before Application.onCreate (Robolectric 4.18 creates them only when first used), and React
 * Native's library loader is in its test mode, as the JVM has none of the app's native libraries.
 */
@Implements(Instrumentation.class)
public class ApplicationStartShadow extends ShadowInstrumentation {
    @Implementation
    protected void callApplicationOnCreate(Application app) {
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                Class<?> type;
                try {
                    type = app.getClassLoader().loadClass(info.name);
                } catch (ClassNotFoundException e) {
                    continue; // a part the build leaves out
                }
                ContentProvider provider = (ContentProvider) type.getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);
                for (String authority : info.authority.split(";")) {
                    ShadowContentResolver.registerProviderInternal(authority, provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SoLoader.setInTestMode();
        app.onCreate();
    }
}
