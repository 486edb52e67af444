/*
 * A tip shown in the inbox whenever the device-wide automatic sync setting is off. shouldShow
 * reads that setting afresh on each call, so the tip goes away once sync is turned back on.
 */
package com.android.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;

import com.android.mail.providers.Account;
import com.calvovik.android.R;

/**
 * Tells the user that the phone's auto-sync is off, so no new mail arrives; a tap opens the sync
 * settings.
 */
public class ConversationSyncDisabledTipView extends ConversationTipView {
    private Account mAccount;

    public ConversationSyncDisabledTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAccount(Account account, ControllableActivity activity) {
        mAccount = account;
    }

    @Override
    protected boolean shouldShow() {
        // Needs a bound account and a current folder from onUpdate; until both exist the tip stays
        // hidden.
        final boolean show = mAccount != null && mFolder != null && mFolder.isInbox()
                && !ContentResolver.getMasterSyncAutomatically();
        if (show) {
            mText.setText(R.string.auto_sync_off);
        }
        return show;
    }

    @Override
    protected boolean isDismissalPersistent() {
        // A dismissal lasts only for this view, so the tip returns with a new screen while sync is
        // still off.
        return false;
    }

    @Override
    protected void onTextClicked() {
        final Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        // Starting an activity from a context that may not be an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
