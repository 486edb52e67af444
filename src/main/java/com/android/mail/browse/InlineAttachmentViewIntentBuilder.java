package com.android.mail.browse;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that shows an attachment placed inside a message's body.
 */
public interface InlineAttachmentViewIntentBuilder {
    /**
     * @param url the address of the attachment in the body
     * @return the intent, or null when the attachment can't be shown
     */
    Intent createInlineAttachmentViewIntent(Context context, String url,
            ConversationMessage message);
}
