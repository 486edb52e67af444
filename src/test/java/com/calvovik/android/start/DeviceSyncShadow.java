/*
 * Makes ContentResolver's sync calls run the package's sync adapter. requestSync and turning
 * automatic sync on still record state in ShadowContentResolver; then a step is posted to the main
 * looper that finds the matching adapter and runs onPerformSync on one background thread. The
 * adapter is found by querying the package's services for the android.content.SyncAdapter action
 * and matching each sync-adapter XML's account type and authority. The service is then created and
 * the adapter taken from the binder its onBind returns.
 */
package com.calvovik.android.start;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Syncs as a device's sync manager runs them (Robolectric only records them): a requested sync,
 * or sync turned on for an account, runs the package's sync adapter for that account type and
 * authority (its service's android.content.SyncAdapter meta-data), one sync at a time on a
 * background thread.
 */
@Implements(ContentResolver.class)
public class DeviceSyncShadow extends ShadowContentResolver {
    /**
     * Namespace of the android: attributes read from the sync-adapter XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Shared by every account and authority, so syncs never overlap and run in request order.
     */
    private static final ExecutorService SYNCS = Executors.newSingleThreadExecutor();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        sync(account, authority, extras);
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        // The previous setting is read first so only an off-to-on change starts a sync; setting
        // true again, or false, only records the value.
        boolean was = ShadowContentResolver.getSyncAutomatically(account, authority);
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        if (sync && !was) {
            sync(account, authority, new Bundle());
        }
    }

    private static void sync(Account account, String authority, Bundle extras) {
        // Extras are copied before posting, so changes the caller makes to its Bundle after the
        // call do not reach the sync.
        Bundle copy = new Bundle(extras);
        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main thread, so any service is created there. With no matching adapter
            // the request stays recorded but nothing runs.
            AbstractThreadedSyncAdapter adapter = adapterFor(account.type, authority);
            if (adapter == null) {
                return;
            }
            SYNCS.execute(() -> {
                // A client is acquired for each sync and closed in finally; if none is returned
                // for the authority, null is passed to the adapter as is.
                ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                        .acquireContentProviderClient(authority);
                try {
                    adapter.onPerformSync(account, copy, authority, client, new SyncResult());
                } catch (RuntimeException e) {
                    // A RuntimeException from the adapter is printed with the authority and
                    // account name instead of propagating from the task.
                    System.err.println("Sync of " + authority + " for " + account.name + " failed: " + e);
                } finally {
                    if (client != null) {
                        client.close();
                    }
                }
            });
        });
    }

    /** The adapter the package's sync service for the account type and authority binds to. */
    private static AbstractThreadedSyncAdapter adapterFor(String accountType, String authority) {
        Application app = RuntimeEnvironment.getApplication();
        Intent action = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA)) {
            // A service with no meta-data, or no android.content.SyncAdapter entry, yields 0 and
            // is skipped, as is one whose XML names another account type or authority.
            int xml = info.serviceInfo.metaData == null ? 0
                    : info.serviceInfo.metaData.getInt("android.content.SyncAdapter");
            if (xml == 0 || !matches(app, xml, accountType, authority)) {
                continue;
            }
            try {
                Class<? extends Service> type = app.getClassLoader().loadClass(info.serviceInfo.name)
                        .asSubclass(Service.class);
                // The service is created afresh on every lookup. Only fields declared on the
                // binder's own class are searched; the first whose type is an
                // AbstractThreadedSyncAdapter supplies the adapter. A binder with none falls
                // through to the next service.
                IBinder binder = Robolectric.buildService(type, action).create().get().onBind(action);
                for (Field f : binder.getClass().getDeclaredFields()) {
                    if (AbstractThreadedSyncAdapter.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        return (AbstractThreadedSyncAdapter) f.get(binder);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static boolean matches(Application app, int xml, String accountType, String authority) {
        // Only the first sync-adapter element decides the match, and both attributes must equal
        // the request exactly; the parser is closed by try-with-resources.
        try (XmlResourceParser parser = app.getResources().getXml(xml)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "sync-adapter".equals(parser.getName())) {
                    return accountType.equals(value(app, parser, "accountType"))
                            && authority.equals(value(app, parser, "contentAuthority"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    private static String value(Application app, XmlResourceParser parser, String name) {
        // An attribute given as a resource reference is resolved through getString, a literal is
        // returned as written, and a missing one gives null, which makes matches answer false.
        int res = parser.getAttributeResourceValue(ANDROID, name, 0);
        return res != 0 ? app.getString(res) : parser.getAttributeValue(ANDROID, name);
    }
}
