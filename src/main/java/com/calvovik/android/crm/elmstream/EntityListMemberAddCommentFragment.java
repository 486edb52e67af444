/*
 * Lets the user write a comment on a list member's stream, optionally as a reply to a parent
 * event, with @-mention suggestions drawn from the list's people. Arguments from newInstance are
 * read in onCreate, and onCreateView wires the text field, the @ button, the delete-key handling
 * and the suggestion adapter, then starts a loader that fills that adapter. The action bar save
 * item builds a comment model from the text and its mention spans and posts it in an authenticated
 * progress task, then notifies the listener and pops itself off the back stack. The host must be a
 * MainActivity, since the fragment casts to it and registers as its action bar listener between
 * onCreateView and onDestroyView.
 */
package com.calvovik.android.crm.elmstream;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entitylist.UserPickerAdapter;
import com.calvovik.android.crm.entitylist.UserPickerAdapter.UserPickerSpan;
import com.calvovik.android.data.loader.UserPickerLoader;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.CommentModelDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntityListMemberAddCommentFragment extends Fragment
        implements View.OnClickListener, MenuItem.OnMenuItemClickListener, MainActivity.ActionBarListener, View.OnKeyListener,
        LoaderManager.LoaderCallbacks<List<UserPickerViewDTO>> {

    private static final String LIST_ID_ARG_KEY = "list_id";
    private static final String MEMBER_ID_ARG_KEY = "member_id";
    private static final String PARENT_EVENT_KEY_ARG_KEY = "parent_event_key";
    /**
     * Loader id for the people suggestions; it only has to be unique within this fragment's loader
     * manager.
     */
    private static final int USER_PICKER_LOADER_ID = 1;

    private String mListId;
    private String mMemberId;
    /**
     * Null when the comment is not a reply, because the argument is then absent and getString
     * returns null.
     */
    private String mParentEventKey;
    private MultiAutoCompleteTextView mCommentEdit;
    private UserPickerAdapter mScopedPersonAdapter;
    /**
     * Set only through setListener, so it is null unless a caller sets it; posting still works
     * without it.
     */
    private StreamItemPostedListener mListener;

    @SuppressWarnings("unused")
    public static EntityListMemberAddCommentFragment newInstance(String listId, String memberId) {
        return newInstance(listId, memberId, null);
    }
    public static EntityListMemberAddCommentFragment newInstance(String listId, String memberId, String parentEventKey) {
        EntityListMemberAddCommentFragment fragment = new EntityListMemberAddCommentFragment();
        Bundle args = new Bundle();
        args.putString(LIST_ID_ARG_KEY, listId);
        args.putString(MEMBER_ID_ARG_KEY, memberId);
        if (parentEventKey != null) {
            args.putString(PARENT_EVENT_KEY_ARG_KEY, parentEventKey);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public EntityListMemberAddCommentFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null if the fragment was built with the bare constructor, leaving all
        // three ids null.
        if (getArguments() != null) {
            mListId = getArguments().getString(LIST_ID_ARG_KEY);
            mMemberId = getArguments().getString(MEMBER_ID_ARG_KEY);
            mParentEventKey = getArguments().getString(PARENT_EVENT_KEY_ARG_KEY);
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.add_comment);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide add comment icon on the action bar if the drawer is open
        MainActivity activity = (MainActivity) getActivity();
        boolean isDrawerOpen = activity.isDrawerOpen();
        menu.findItem(R.id.action_save).setVisible(!isDrawerOpen);
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items other menu contributors added, so only this fragment's menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.add_comment, menu);
        MenuItem addCommentItem = menu.findItem(R.id.action_save);
        addCommentItem.setOnMenuItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entity_list_member_add_comment, container, false);
        mCommentEdit = (MultiAutoCompleteTextView) view.findViewById(R.id.comment_edit);
        mCommentEdit.setDropDownBackgroundDrawable(null);
        TextView atSymbolButton = (TextView) view.findViewById(R.id.at_symbol_button);
        atSymbolButton.setOnClickListener(this);

        // Detect when back is pressed as we want to inform main activity to pass the backpress
        // to us, after the keyboard has gone down
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.addActionBarListener(this);

        // Sentence capitalization with auto-text on replaces the field's default key listener.
        TextKeyListener myListener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES);
        mCommentEdit.setKeyListener(myListener);
        mCommentEdit.requestFocus();
        // Focus is requested first so the forced keyboard targets the comment field.
        KeyboardUtil.forceShowKeyboard(getActivity());

        mCommentEdit.setOnKeyListener(this);

        // Set up the adapter for @suggestions
        mScopedPersonAdapter = new UserPickerAdapter(getActivity());
        mCommentEdit.setAdapter(mScopedPersonAdapter);
        mCommentEdit.setTokenizer(new UserPickerAdapter.GenericCharacterTokenizer(' ', false));

        TrackingClient.logPageView("AddComment");
        // initLoader reuses a loader with this id if it already exists, calling onCreateLoader
        // only when none does.
        getLoaderManager().initLoader(USER_PICKER_LOADER_ID, null, this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.at_symbol_button) {
            TrackingClient.logClick("btn_at_symbol", "AddComment");
            // Append "@" to the end of the text, separated by a space if needed
            String str = mCommentEdit.getText().toString();
            // Examples: "hi" becomes "hi @", "hi " becomes "hi @", and empty text becomes "@".
            if (!TextUtils.isEmpty(str) && str.charAt(str.length()-1) != ' ') {
                mCommentEdit.append(" ");
            }
            mCommentEdit.append("@");
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            TrackingClient.logClick("menu_action_save", "AddComment");
            onCommentSubmitted(mCommentEdit.getText());
        }
        // Returns true for any item, so every menu click is consumed here, not just save.
        return true;
    }

    @Override
    public void onPause() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEdit.getApplicationWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        MainActivity activity = (MainActivity)getActivity();
        activity.removeActionBarListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        KeyboardUtil.dismissKeyboard(getActivity(), mCommentEdit);
        // Returning false lets MainActivity go on with its own back handling after the keyboard is
        // dismissed; up is treated the same way.
        return false;
    }

    @Override
    public boolean onUpPressed() {
        return onBackPressed();
    }

    private void onCommentSubmitted(final Spannable commentTextSpannable) {
        // Whitespace-only text is dropped silently, with no toast and no request.
        String commentString = commentTextSpannable.toString().trim();
        if (TextUtils.isEmpty(commentString)) {
            return;
        }

        final CommentModelDTO commentModel = new CommentModelDTO();
        commentModel.setMemberId(mMemberId);
        commentModel.setText(commentString);

        // Each span marks one picked user; a picked user with a null profile id means everyone was
        // mentioned.
        final UserPickerAdapter.UserPickerSpan[] spans =
                commentTextSpannable.getSpans(0, commentTextSpannable.length(), UserPickerSpan.class);
        // A set, so a person mentioned twice is sent once.
        final Set<String> mentionedPeople = new HashSet<String>();
        for (UserPickerSpan span : spans) {
            if (span.getUserPicked().getProfileId() == null) {
                commentModel.setMentionedAll(true);
            } else {
                mentionedPeople.add(span.getUserPicked().getProfileId());
            }
        }

        // The ids are only set when someone specific was mentioned, leaving the model's default
        // otherwise.
        if (!mentionedPeople.isEmpty()) {
            commentModel.setMentionedProfileIds(mentionedPeople);
        }

        AuthenticatedProgressDialogTask<EventStubDTO> task = new AuthenticatedProgressDialogTask<EventStubDTO>(getActivity(),
                R.string.saving_comment) {
            @Override
            protected EventStubDTO run(String accessToken) throws Exception {
                return EntityListsNetworkUtil.postStreamCommentToListMember(accessToken, mListId, mMemberId, commentModel,
                        mParentEventKey, getActivity());
            }

            @Override
            protected void onSuccess(EventStubDTO result) throws Exception {
                // The post can finish after the fragment has left the screen; the result is then
                // discarded with no listener call, no toast and no navigation.
                if (EntityListMemberAddCommentFragment.this.isAdded() && EntityListMemberAddCommentFragment.this.isResumed()) {
                    if (result != null) {
                        // The saved event is tagged with this author marker before the listener
                        // sees it, just as CommentHelper does.
                        result.setAuthorKeyId("_MYSELF_");
                        if (mListener != null) {
                            mListener.onStreamItemPosted(result);
                        }
                        KeyboardUtil.dismissKeyboard(getActivity(), mCommentEdit);
                        // Returns to the screen that opened this fragment once the comment is
                        // saved.
                        getFragmentManager().popBackStack();
                    } else {
                        Toast.makeText(getActivity(), R.string.add_comment_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        task.start();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // KeyListener's backspace does not delete whole user picker spans -- we have to roll our own
        if (v.getId() == R.id.comment_edit) {
            // Only the key-down of delete is handled, so the matching key-up does not delete
            // again.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                EditText editText = (EditText) v;
                Editable editable = editText.getText();
                int start = Selection.getSelectionStart(editable);
                int end = Selection.getSelectionEnd(editable);
                // Only for a collapsed cursor; deleting a selected range falls through to normal
                // handling.
                if (start == end) {
                    // With start equal to end, getSpans also returns spans that begin or end
                    // exactly at the cursor, so in "Hi @Ann|" one backspace removes the whole
                    // "@Ann".
                    UserPickerSpan[] pickerSpans =
                            editable.getSpans(start, end, UserPickerSpan.class);
                    if (pickerSpans.length > 0) {
                        UserPickerSpan span = pickerSpans[0];
                        // The span's whole text is cut out and the span dropped; returning true
                        // stops the default one-character delete from also running.
                        editable.replace(editable.getSpanStart(span), editable.getSpanEnd(span), "");
                        editable.removeSpan(span);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Loader<List<UserPickerViewDTO>> onCreateLoader(int i, Bundle bundle) {
        // The loader is scoped to this list; the id and bundle arguments are not used.
        return new UserPickerLoader(getActivity(), mListId);
    }

    @Override
    public void onLoadFinished(Loader<List<UserPickerViewDTO>> listLoader, List<UserPickerViewDTO> userPickerViewDTOs) {
        // A null result keeps the previous suggestions; otherwise clear then addAll swaps the
        // whole list.
        if (userPickerViewDTOs != null) {
            mScopedPersonAdapter.clear();
            mScopedPersonAdapter.addAll(userPickerViewDTOs);
        }
    }

    /**
     * Nothing is released on reset, so the adapter keeps its last suggestions.
     */
    @Override
    public void onLoaderReset(Loader<List<UserPickerViewDTO>> listLoader) {
    }

    public void setListener(StreamItemPostedListener listener) {
        mListener = listener;
    }
}
