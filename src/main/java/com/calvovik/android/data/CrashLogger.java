package com.calvovik.android.data;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Logger utility for reporting to crashlytics. */
public class CrashLogger {
  public static void reportException(Throwable throwable) {
    // FirebaseCrashlytics.getInstance() throws IllegalStateException when Firebase hasn't been
    // initialized; in that case the report is silently dropped.
    try {
      FirebaseCrashlytics.getInstance().recordException(throwable);
    } catch (IllegalStateException ignored) {
    }
  }

  /**
   * Like reportException, a Firebase instance that isn't initialized makes this a silent no-op
   * instead of a crash.
   */
  public static void log(String text) {
    try {
      FirebaseCrashlytics.getInstance().log(text);
    } catch (IllegalStateException ignored) {
    }
  }
}
