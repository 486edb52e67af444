package com.calvovik.android.crm.elmstream;

import android.app.Activity;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.crm.entitylist.UserPickerAdapter;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.ui.FloatingTextInput;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.CommentModelDTO;
import com.calvovik.dto.client.EventStubDTO;

import java.util.HashSet;
import java.util.Set;

/**
 * Used to save comments from either home or details screen
 *
 */
public class CommentHelper {

    private Activity mActivity;
    private View mView;
    private FloatingTextInput mFloatingTextInput;

    /**
     * Creates a new instance of CommentHelper given an activity which is used for showing the saving
     * progress dialog, and a view which helps dismiss the soft keyboard
     *
     * @param activity - activity used for the progress dialog
     * @param view - view used to dismiss the keyboard
     * @param input - input UI cleared after saving (could be null)
     */
    public CommentHelper(Activity activity, View view,  FloatingTextInput input) {
        mActivity = activity;
        mView = view;
        mFloatingTextInput = input;
    }

    /**
     * Adds a comment using the text that was input in either the home screen or the details screen
     *
     * @param commentTextSpannable - input comment (contains possible @people tags)
     * @param parentEvent - event corresponding to the input comment  (could be null)
     * @param memberId - Entity id
     * @param listId - List id
     * @param adapter - Entity list member events adapter  (could be null)
     * @param headerView - used to update comments count (could be null)
     * @param insertAtPosition - where to insert the comment in the adapter
     */
    public void addComment(final Spannable commentTextSpannable, final EventStubDTO parentEvent, final String memberId,
                           final String listId, final ArrayAdapter<EventStubDTO> adapter, final EntityListMemberEventHeader headerView,
                           final int insertAtPosition) {
        // Get the comment string
        String commentString = commentTextSpannable.toString().trim();
        // Whitespace-only input counts as empty after the trim, so nothing is posted and no
        // progress dialog is shown.
        if (TextUtils.isEmpty(commentString)) {
            return;
        }

        // Convert the @people annotations to mentionsAll and mentionedProfileIds
        final CommentModelDTO commentModel = new CommentModelDTO();
        commentModel.setMemberId(memberId);
        commentModel.setText(commentString);

        // Mentions are read from the spans attached to the text, not parsed from the "@"
        // characters, so only names picked from the suggestion list are sent as mentions.
        final UserPickerAdapter.UserPickerSpan[] spans =
                commentTextSpannable.getSpans(0, commentTextSpannable.length(), UserPickerAdapter.UserPickerSpan.class);
        final Set<String> mentionedPeople = new HashSet<String>();
        for (UserPickerAdapter.UserPickerSpan span : spans) {
            // A picked entry with no profile id marks the comment as mentioning everyone; any
            // other picks are still collected alongside it.
            if (span.getUserPicked().getProfileId() == null) {
                commentModel.setMentionedAll(true);
            } else {
                mentionedPeople.add(span.getUserPicked().getProfileId());
            }
        }
        // The profile id set is left unset rather than sent empty when the comment names no
        // individual person. Duplicate picks of one person collapse in the set.
        if (!mentionedPeople.isEmpty()) {
            commentModel.setMentionedProfileIds(mentionedPeople);
        }

        AuthenticatedProgressDialogTask<EventStubDTO> task = new AuthenticatedProgressDialogTask<EventStubDTO>(mActivity, R.string.saving_comment) {
            @Override
            protected EventStubDTO run(String accessToken) throws Exception {
                // Add the comment
                String parentEventKey = parentEvent != null ? parentEvent.getEventKey() : null;
                final EventStubDTO savedCommentEvent =
                        EntityListsNetworkUtil.postStreamCommentToListMember(accessToken, listId, memberId, commentModel, parentEventKey, mContext);
                // Update name if the comment was indeed added successfully
                if (savedCommentEvent != null) {
                    // The saved event is tagged with the "_MYSELF_" author key so the new comment
                    // can be shown as written by the current user before any reload.
                    savedCommentEvent.setAuthorKeyId("_MYSELF_");
                }
                return savedCommentEvent;
            }

            @Override
            protected void onSuccess(EventStubDTO result) throws Exception {
                // Dismiss the keyboard and the input UI
                if (result != null) {
                    // Keyboard and input are only cleared on success, so on failure the typed text
                    // stays for another try.
                    KeyboardUtil.dismissKeyboard(mContext, mView);
                    if (mFloatingTextInput != null) {
                        mFloatingTextInput.clearTextAndFocus();
                    }
                    // Add the new comment to the adapter / update headerview
                    if (adapter != null) {
                        // The caller chooses the insert position; it must be within the adapter's
                        // current size at the time this runs, not at the time addComment was
                        // called.
                        adapter.insert(result, insertAtPosition);
                    }
                    if (headerView != null) {
                        // The header count only rises when a comment was returned, keeping it in
                        // step with the inserted row.
                        headerView.increaseCommentCount(1);
                    }
                } else {
                    // A null result from the network call is treated as a failed save and shown as
                    // a short toast.
                    Toast.makeText(mContext, R.string.add_comment_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.start();
    }
}
