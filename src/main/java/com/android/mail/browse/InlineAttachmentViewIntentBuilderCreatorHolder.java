/*
 * Keeps one process-wide creator in a static field. The last call to the setter replaces any
 * earlier creator, and the getter returns null until a creator has been set.
 */
package com.android.mail.browse;

/**
 * Holds the creator the application sets at start.
 */
public final class InlineAttachmentViewIntentBuilderCreatorHolder {
    private static InlineAttachmentViewIntentBuilderCreator sCreator;

    private InlineAttachmentViewIntentBuilderCreatorHolder() {
    }

    public static void setInlineAttachmentViewIntentCreator(
            InlineAttachmentViewIntentBuilderCreator creator) {
        sCreator = creator;
    }

    public static InlineAttachmentViewIntentBuilderCreator getInlineAttachmentViewIntentCreator() {
        return sCreator;
    }
}
