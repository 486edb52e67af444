/*
 * Picks the message for an empty list; setupEmptyView must come after onFinishInflate, which finds
 * the text view.
 */
package com.android.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.providers.Folder;
import com.calvovik.android.R;

/**
 * Shown instead of the conversation list when the folder or the search has no conversations.
 */
public class ConversationListEmptyView extends LinearLayout {
    private TextView mText;

    public ConversationListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.empty_text);
    }

    public void setupEmptyView(Folder folder, String searchQuery) {
        final int resId;
        // A search query takes priority over the folder, so an empty search in the inbox shows the
        // search message and not the inbox one. With no query and a null folder, the generic
        // message is used.
        if (!TextUtils.isEmpty(searchQuery)) {
            resId = R.string.empty_search;
        } else if (folder != null && folder.isInbox()) {
            resId = R.string.empty_inbox;
        } else if (folder != null && folder.isTrash()) {
            resId = R.string.empty_trash_folder;
        } else if (folder != null && folder.isSpam()) {
            resId = R.string.empty_spam_folder;
        } else {
            resId = R.string.empty_folder;
        }
        mText.setText(resId);
    }
}
