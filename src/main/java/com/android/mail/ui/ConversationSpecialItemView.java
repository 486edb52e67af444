/*
 * The contract for views the conversation list mixes into its rows. The list pushes folder and
 * cursor updates, asks whether each view should appear and at which row, and forwards
 * selection-mode, visibility and state-saving events.
 */
package com.android.mail.ui;

import android.app.LoaderManager;
import android.os.Bundle;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Folder;

/**
 * A view the conversation list shows among its rows, such as a tip, when it says it should.
 */
public interface ConversationSpecialItemView {
    /** Called on every list update so the view can decide whether to show. */
    void onUpdate(Folder folder, ConversationCursor cursor);

    boolean getShouldDisplayInList();

    /** The row the view wants to take. */
    int getPosition();

    void setAdapter(ConversationListRecyclerAdapter adapter);

    void bindFragment(LoaderManager loaderManager, Bundle savedInstanceState);

    /** Called each time the list binds the view. */
    void onGetView();

    /** @return true if the view stops showing in selection mode */
    boolean onCabModeEntered();

    void onCabModeExited();

    void onConversationListVisibilityChanged(boolean visible);

    void saveInstanceState(Bundle outState);
}
