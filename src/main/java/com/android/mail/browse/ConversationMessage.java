/*
 * Extends Message with the account it is read in, given by a ConversationAccountController set
 * after creation, and with the check and update of whether its remote images are shown.
 */
package com.android.mail.browse;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.mail.content.CursorCreator;
import com.android.mail.providers.Account;
import com.android.mail.providers.Message;

import java.util.regex.Pattern;

/**
 * A message of the conversation shown, knowing the account it is read in.
 */
public class ConversationMessage extends Message {
    /** An image the body loads from the network. */
    private static final Pattern REMOTE_IMAGE = Pattern.compile(
            "<img[^>]+src\\s*=\\s*[\"']?https?://", Pattern.CASE_INSENSITIVE);

    /**
     * Builds these messages from cursor rows for code that reads messages through CursorCreator.
     */
    public static final CursorCreator<ConversationMessage> FACTORY =
            new CursorCreator<ConversationMessage>() {
                @Override
                public ConversationMessage createFromCursor(Cursor c) {
                    return new ConversationMessage(c);
                }
            };

    /**
     * transient keeps the controller out of serialized copies, so getAccount returns null on them
     * until it is set again.
     */
    private transient ConversationAccountController mController;

    public ConversationMessage(Cursor cursor) {
        super(cursor);
    }

    public void setController(ConversationAccountController controller) {
        mController = controller;
    }

    public Account getAccount() {
        return mController != null ? mController.getAccount() : null;
    }

    /** Whether to ask before loading the body's remote images. */
    public boolean shouldShowImagePrompt() {
        // Asks only when images aren't already allowed and the body has an img tag whose src
        // starts with http or https.
        return !alwaysShowImages && !TextUtils.isEmpty(bodyHtml)
                && REMOTE_IMAGE.matcher(bodyHtml).find();
    }

    /** Shows this sender's images from now on, here and in the provider. */
    public void markAlwaysShowImages(AsyncQueryHandler handler, int token, Object cookie) {
        // The flag changes at once while the provider update runs through the handler.
        alwaysShowImages = true;
        final ContentValues values = new ContentValues(1);
        values.put("alwaysShowImages", 1);
        handler.startUpdate(token, cookie, uri, values, null, null);
    }
}
