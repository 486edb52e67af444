/*
 * Groups conversation-view types; it has no instances, only the DetachListener callback.
 */
package com.android.mail.browse;

/**
 * The conversation view that lays its header views over the messages.
 */
public final class ConversationContainer {
    private ConversationContainer() {
    }

    /** Told when a header view is taken off the container to be reused. */
    public interface DetachListener {
        void onDetachedFromParent();
    }
}
