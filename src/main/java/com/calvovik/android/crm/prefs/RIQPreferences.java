/*
 * Builds per-user SharedPreferences file names by joining the user id from RIQAccount and a name
 * with a colon, and opens those files in MODE_PRIVATE.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.calvovik.android.auth.RIQAccount;

/**
 * Access user-specific preferences.
 */
public class RIQPreferences {

  /** Gets shared preferences for the current user. */
  public static SharedPreferences getDefaultUserPreferences(Context context) {
    return context.getSharedPreferences(getDefaultUserPreferencesName(context), getMode());
  }

  public static String getDefaultUserPreferencesName(Context context) {
    return getUserPreferencesName(context, "default");
  }

  /** Gets named shared preferences for the current user. */
  public static SharedPreferences getUserPreferences(Context context, String name) {
    return context.getSharedPreferences(getUserPreferencesName(context, name), getMode());
  }

  /**
   * Example: user id "42" and name null give "42:". An empty user id logs an error with a
   * Throwable for the stack trace but still returns a name; a null user id formats as "null".
   */
  private static String getUserPreferencesName(Context context, String name) {
    if (name == null) {
      name = "";
    }
    String userId = RIQAccount.getUserId(context);
    if (TextUtils.isEmpty(userId)) {
      Log.e("RIQPreferences", "Requesting shared preferences for no user: name='" + name + "'",
              new Throwable());
    }
    return String.format("%s:%s", userId, name);
  }

  private static int getMode() {
    return Context.MODE_PRIVATE;
  }

}
