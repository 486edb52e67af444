/*
 * Declares the factory that, given an account and a conversation id, makes the builder for inline
 * attachment view intents.
 */
package com.android.mail.browse;

import com.android.mail.providers.Account;

/**
 * Makes the {@link InlineAttachmentViewIntentBuilder} of an account.
 */
public interface InlineAttachmentViewIntentBuilderCreator {
    InlineAttachmentViewIntentBuilder createInlineAttachmentViewIntentBuilder(Account account,
            long conversationId);
}
