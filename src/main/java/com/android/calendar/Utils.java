/*
 * Keeps the calendar's settings in one private SharedPreferences file and reads them in three
 * ways. getTimeZone resolves the displayed time zone and can register a callback that runs when
 * the home-zone settings change. Two color helpers turn a calendar color into a darker opaque
 * shade or into a pale tint. createCalendarNotificationChannel maps the alert settings onto the
 * reminder notification channel.
 */
package com.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.calvovik.android.data.util.NotificationChannelUtil;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

/**
 * Calendar helpers shared by the day, agenda and edit screens.
 */
public class Utils {
    /**
     * Every helper here reads and writes this one file, opened in MODE_PRIVATE.
     */
    public static final String SHARED_PREFS_NAME = "com.android.calendar_preferences";
    static final String KEY_ALERTS = "preferences_alerts";
    static final String KEY_ALERTS_VIBRATE = "preferences_alerts_vibrate";
    static final String KEY_ALERTS_RINGTONE = "preferences_alerts_ringtone";
    static final String KEY_HOME_TZ_ENABLED = "preferences_home_tz_enabled";
    static final String KEY_HOME_TZ = "preferences_home_tz";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setSharedPreference(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The time zone the calendar shows: the home time zone when the user set one, else the
     * device's. The callback runs when the home time zone setting changes.
     */
    public static String getTimeZone(Context context, final Runnable callback) {
        // Registers the callback once per Runnable, then returns the current zone whether or not a
        // callback was given.
        final SharedPreferences prefs = getSharedPreferences(context);
        if (callback != null) {
            synchronized (TZ_LISTENERS) {
                // Relies on the Runnable's equals and hashCode, so passing the same callback again
                // adds no second listener.
                if (!TZ_LISTENERS.containsKey(callback)) {
                    // The listener holds the callback only weakly, so registering does not keep
                    // the caller alive.
                    final WeakReference<Runnable> callbackRef = new WeakReference<>(callback);
                    SharedPreferences.OnSharedPreferenceChangeListener listener =
                            new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                            // Once the callback has been collected, the listener unregisters
                            // itself on the next preference change.
                            Runnable r = callbackRef.get();
                            if (r == null) {
                                p.unregisterOnSharedPreferenceChangeListener(this);
                                return;
                            }
                            // Only the two home-zone keys run the callback; changes to any other
                            // preference are ignored.
                            if (KEY_HOME_TZ.equals(key) || KEY_HOME_TZ_ENABLED.equals(key)) {
                                r.run();
                            }
                        }
                    };
                    TZ_LISTENERS.put(callback, listener);
                    prefs.registerOnSharedPreferenceChangeListener(listener);
                }
            }
        }
        String home = prefs.getString(KEY_HOME_TZ, null);
        // The home zone is used only when it is enabled and non-empty. Example: enabled with an
        // empty value falls back to the device's zone ID.
        if (prefs.getBoolean(KEY_HOME_TZ_ENABLED, false) && !TextUtils.isEmpty(home)) {
            return home;
        }
        return TimeZone.getDefault().getID();
    }

    // Held strongly: SharedPreferences keeps its listeners in a weak map.
    private static final java.util.WeakHashMap<Runnable, SharedPreferences.OnSharedPreferenceChangeListener>
            TZ_LISTENERS = new java.util.WeakHashMap<>();

    /** Calendar colors are shown a little darker and fully opaque. */
    public static int getDisplayColorFromColor(int color) {
        // Example: saturation 0.5 becomes 0.65, and 0.9 is capped at 1.0. Value 1.0 becomes 0.8.
        // The input alpha is dropped because the result is rebuilt with alpha 0xff.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(0xff, hsv);
    }

    /** The pale tint of an event color drawn behind insert-availability events (20% color on white). */
    public static int getIFTBackgroundColor(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Moves each channel four fifths of the way to 255, using integer division. Example: red 0
        // gives 255 - 255 / 5 = 204, and 255 stays 255.
        return Color.rgb(255 - (255 - r) / 5, 255 - (255 - g) / 5, 255 - (255 - b) / 5);
    }

    /** Creates or updates the calendar reminder channel from the calendar's alert settings. */
    public static void createCalendarNotificationChannel(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        boolean enabled = prefs.getBoolean(KEY_ALERTS, true);
        boolean vibrate = prefs.getBoolean(KEY_ALERTS_VIBRATE, false);
        String ringtone = prefs.getString(KEY_ALERTS_RINGTONE, null);
        // Three cases: no stored ringtone uses the default notification sound, an empty string
        // means silent (a null sound), and any other value is parsed as the sound's URI.
        Uri sound = ringtone == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : (ringtone.isEmpty() ? null : Uri.parse(ringtone));
        NotificationChannelUtil.createCalendarNotificationChannel(context, enabled, sound, vibrate);
    }
}
