/*
 * Replaces Instrumentation.callApplicationOnCreate so the application's start follows a fixed
 * order. First every content provider in the package is created, attached and registered under
 * each of its authorities. Then the calendar provider and PATCH support are put in place, SoLoader
 * is switched to test mode, and app.onCreate runs last. A failed package lookup or reflective step
 * ends the start with an IllegalStateException.
 */
package com.calvovik.android.start;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProviderStandIn;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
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
            // GET_PROVIDERS fills the providers array. Sorting it in place with the reversed
            // comparator puts a provider with initOrder 100 before one with 0, and Arrays.sort on
            // objects is stable, so equal orders keep the package manager's order.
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
                // Providers are created through their no-argument constructor; one without it
                // fails with NoSuchMethodException, rethrown below. attachInfo gives the provider
                // its context and info and calls its onCreate.
                ContentProvider provider = (ContentProvider) type.getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);
                // The authority string may hold several names separated by semicolons, e.g. "a;b"
                // registers the same provider instance under both a and b.
                for (String authority : info.authority.split(";")) {
                    ShadowContentResolver.registerProviderInternal(authority, provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Called only after the package's providers are registered, and both this and SoLoader's
        // test mode come before app.onCreate, so the application's own start finds everything in
        // place.
        startDeviceParts(app);
        SoLoader.setInTestMode();
        app.onCreate();
    }

    /**
     * What the device has and the JVM lacks: the calendar provider (CalendarContract's authority),
     * and an HttpURLConnection that takes PATCH (the device's is OkHttp's; the JVM's refuses the
     * method, so it is added to the JVM's list of methods).
     */
    private static void startDeviceParts(Application app) {
        // The calendar provider's info is built by hand rather than read from the package manager,
        // with CalendarContract's authority and CalendarProviderStandIn as its class.
        ProviderInfo calendar = new ProviderInfo();
        calendar.authority = CalendarContract.AUTHORITY;
        calendar.name = CalendarProviderStandIn.class.getName();
        calendar.exported = true;
        ContentProvider provider = new CalendarProviderStandIn();
        provider.attachInfo(app, calendar);
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, provider);
        try {
            // HttpURLConnection keeps the request methods it accepts in a private static String
            // array named methods, which the code below reads and replaces.
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            // The static field is reached through sun.misc.Unsafe's static field base and offset
            // rather than Field.set; staticFieldBase and staticFieldOffset locate the field, and
            // getObject and putObject read and write it.
            Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeType.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Object base = unsafeType.getMethod("staticFieldBase", Field.class).invoke(unsafe, methods);
            long offset = (Long) unsafeType.getMethod("staticFieldOffset", Field.class).invoke(unsafe, methods);
            String[] known = (String[]) unsafeType.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, base, offset);
            // PATCH is added only once, so a second start in the same JVM leaves the array alone.
            // Otherwise a copy one longer replaces it, e.g. GET and POST become GET, POST and
            // PATCH.
            if (!Arrays.asList(known).contains("PATCH")) {
                String[] more = Arrays.copyOf(known, known.length + 1);
                more[known.length] = "PATCH";
                unsafeType.getMethod("putObject", Object.class, long.class, Object.class)
                        .invoke(unsafe, base, offset, more);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
