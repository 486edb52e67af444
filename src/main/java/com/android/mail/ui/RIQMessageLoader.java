/*
 * Loads a conversation's messages as ConversationMessage objects wrapped in a MessageCursor. After
 * the first delivery it adds serialized list parameters to the uri, so every later reload queries
 * with them.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.MessageCursor;
import com.android.mail.content.ObjectCursor;
import com.android.mail.content.SupportObjectCursorLoader;
import com.android.mail.providers.ListParams;
import com.android.mail.providers.UIProvider;

public class RIQMessageLoader extends SupportObjectCursorLoader<ConversationMessage>  {
    private boolean mDeliveredFirstResults = false;

    public RIQMessageLoader(Context c, Uri messageListUri) {
        super(c, messageListUri, UIProvider.MESSAGE_PROJECTION, ConversationMessage.FACTORY);
    }

    @Override
    public void deliverResult(ObjectCursor<ConversationMessage> cursor) {
        // The first cursor is delivered before the uri changes, so only later loads carry the
        // extra parameter.
        super.deliverResult(cursor);

        // Ensure that this is the first delivered result and not a subsequent update
        if (!mDeliveredFirstResults) {
            // The flag is set first so that later deliveries never append the parameter a second
            // time.
            mDeliveredFirstResults = true;

            // Add the serialized list params to the uri for later loads
            final Uri existingUri = getUri();
            final ListParams listParams = new ListParams(-1, false);
            final Uri newUri = existingUri.buildUpon().appendQueryParameter(
                    "listParams",
                    listParams.serialize()).build();
            setUri(newUri);
        }
    }

    @Override
    protected ObjectCursor<ConversationMessage> getObjectCursor(Cursor cursor) {
        return new MessageCursor(cursor);
    }
}
