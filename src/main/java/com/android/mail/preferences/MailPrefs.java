/*
 * Gives process-wide access to the app's settings file through a lazily created singleton. The
 * file holds the Gmail removal action, two one-time tip flags, a pending remote-wipe e-mail and a
 * switch that disables conversation view. Reads fall back to fixed defaults when nothing is
 * stored, and writes go through apply.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences of the mail app as a whole (file "UnifiedEmail"). */
public class MailPrefs {
    private static final String PREFS_NAME = "UnifiedEmail";
    private static final String REMOVAL_ACTION = "removal-action";
    /**
     * The key string decides which stored flag is read; renaming it makes every install treat the
     * teaser as not yet shown.
     */
    private static final String CONVERSATION_PHOTO_TEASER_SHOWN = "conversation-photo-teaser-shown-three";
    private static final String LONG_PRESS_TO_SELECT_TIP_SHOWN = "long-press-to-select-tip-shown";
    private static final String EMAIL_FOR_REMOTE_WIPE = "email-for-remote-wipe-request";
    private static final String CONVERSATION_VIEW_DISABLED = "conversation-view-disabled";

    /**
     * Created on the first call to get and kept for the life of the process.
     */
    private static MailPrefs sInstance;
    private final SharedPreferences mPrefs;

    private MailPrefs(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronization stops two first callers from building two instances. The application context
     * is stored, so the singleton never holds an activity. The context passed to later calls is
     * ignored.
     */
    public static synchronized MailPrefs get(Context context) {
        if (sInstance == null) {
            sInstance = new MailPrefs(context.getApplicationContext());
        }
        return sInstance;
    }

    /** What removing a Gmail conversation does: "archive" (the default) or "delete". */
    public String getGmailRemovalAction() {
        return mPrefs.getString(REMOVAL_ACTION, "archive");
    }

    public void setGmailRemovalAction(String action) {
        mPrefs.edit().putString(REMOVAL_ACTION, action).apply();
    }

    public boolean isConversationPhotoTeaserAlreadyShown() {
        return mPrefs.getBoolean(CONVERSATION_PHOTO_TEASER_SHOWN, false);
    }

    public void resetConversationPhotoTeaser() {
        // Removing the key, rather than storing false, returns the getter to its default of false.
        mPrefs.edit().remove(CONVERSATION_PHOTO_TEASER_SHOWN).apply();
    }

    public boolean isLongPressToSelectTipAlreadyShown() {
        return mPrefs.getBoolean(LONG_PRESS_TO_SELECT_TIP_SHOWN, false);
    }

    public void resetLongPressToSelectTip() {
        mPrefs.edit().remove(LONG_PRESS_TO_SELECT_TIP_SHOWN).apply();
    }

    public void setEmailForRemoteWipeRequest(String email) {
        mPrefs.edit().putString(EMAIL_FOR_REMOTE_WIPE, email).apply();
    }

    public String getEmailForRemoteWipeRequest() {
        // Null when no wipe request is stored.
        return mPrefs.getString(EMAIL_FOR_REMOTE_WIPE, null);
    }

    public void clearEmailForRemoteWipeRequest() {
        mPrefs.edit().remove(EMAIL_FOR_REMOTE_WIPE).apply();
    }

    public boolean isConversationViewDisabled() {
        return mPrefs.getBoolean(CONVERSATION_VIEW_DISABLED, false);
    }

    public void setConversationViewDisabled(boolean disabled) {
        mPrefs.edit().putBoolean(CONVERSATION_VIEW_DISABLED, disabled).apply();
    }
}
