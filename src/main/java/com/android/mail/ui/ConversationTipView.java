/*
 * Base for the tips shown at the top of the conversation list. The list feeds in the current
 * folder through onUpdate and asks getShouldDisplayInList, which combines the dismissed flag with
 * each subclass's shouldShow. A tap on the dismiss icon dismisses the tip; a tap on the text runs
 * onTextClicked, which also dismisses unless a subclass overrides it. Persistent dismissals are
 * stored in preferences under the subclass's simple name and read back at inflation, so each kind
 * of tip has its own flag.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Folder;
import com.calvovik.android.R;

/**
 * Shared body of the tips the conversation list shows at its top: a text, a dismiss button, and
 * the dismissal kept in preferences when the tip is one the user should see only once.
 */
abstract class ConversationTipView extends FrameLayout implements ConversationSpecialItemView,
        View.OnClickListener {
    /**
     * Name of the preferences file shared by all tips; the key inside it is the tip's class name.
     */
    private static final String PREFS = "conversation_tips";

    protected ConversationListRecyclerAdapter mAdapter;
    protected Folder mFolder;
    protected TextView mText;
    private boolean mDismissed;

    ConversationTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.tip_text);
        findViewById(R.id.dismiss_icon).setOnClickListener(this);
        mText.setOnClickListener(this);
        // A tip dismissed persistently in an earlier session starts out dismissed; non-persistent
        // tips never write the key, so they start visible.
        mDismissed = getPrefs().getBoolean(getClass().getSimpleName(), false);
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the tip applies now, dismissal left aside. */
    protected abstract boolean shouldShow();

    /** Whether a dismissal lasts beyond this screen. */
    protected boolean isDismissalPersistent() {
        return true;
    }

    protected void onTextClicked() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the dismiss icon and the text register this listener, so any other id here is the
        // text.
        if (v.getId() == R.id.dismiss_icon) {
            dismiss();
        } else {
            onTextClicked();
        }
    }

    protected void dismiss() {
        mDismissed = true;
        if (isDismissalPersistent()) {
            // apply writes in the background; the in-memory flag set above already hides the tip
            // at once.
            getPrefs().edit().putBoolean(getClass().getSimpleName(), true).apply();
        }
        if (mAdapter != null) {
            // Without an adapter the tip is marked dismissed but the list is not told; it drops
            // out the next time the list asks whether to display it.
            mAdapter.notifySpecialViewRemoved(this);
        }
    }

    @Override
    public void onUpdate(Folder folder, ConversationCursor cursor) {
        mFolder = folder;
    }

    @Override
    public boolean getShouldDisplayInList() {
        return !mDismissed && shouldShow();
    }

    @Override
    public int getPosition() {
        // Always the first row of the list.
        return 0;
    }

    @Override
    public void setAdapter(ConversationListRecyclerAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void bindFragment(LoaderManager loaderManager, Bundle savedInstanceState) {
    }

    @Override
    public void onGetView() {
    }

    @Override
    public boolean onCabModeEntered() {
        return false;
    }

    @Override
    public void onCabModeExited() {
    }

    @Override
    public void onConversationListVisibilityChanged(boolean visible) {
    }

    @Override
    public void saveInstanceState(Bundle outState) {
    }

    /**
     * A once-only tip of the inbox with a fixed text. Selecting a conversation shows the user
     * has learned it.
     */
    abstract static class InboxTip extends ConversationTipView {
        private final int mTextId;

        InboxTip(Context context, AttributeSet attrs, int textId) {
            super(context, attrs);
            mTextId = textId;
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            mText.setText(mTextId);
        }

        @Override
        protected boolean shouldShow() {
            // Only the inbox qualifies; mFolder stays null until the first onUpdate.
            return mFolder != null && mFolder.isInbox();
        }

        @Override
        public boolean onCabModeEntered() {
            // Entering selection mode while the tip shows counts as having learned it: the tip is
            // dismissed for good, and true tells the list that it stops showing.
            if (getShouldDisplayInList()) {
                dismiss();
                return true;
            }
            return false;
        }
    }
}
