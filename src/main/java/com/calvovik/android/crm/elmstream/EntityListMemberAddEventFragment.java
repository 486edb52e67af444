/*
 * Lets the user log a phone call or a meeting against one member of a list, with an optional note
 * that can carry mentions and at least one chosen participant. The arguments set in newInstance
 * are read in onCreate, and onCreateView wires the views and starts a loader that fills the
 * mention suggestions. Typing in the participant box runs a person search whose results go into
 * SearchResultAdapter; picking one, or the person fetched in onStart, goes through
 * onPersonSelected, which adds a removable chip and an id. Save builds the call or meeting in
 * onEventSubmitted, posts it, then notifies the listener and pops the back stack.
 */
package com.calvovik.android.crm.elmstream;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entitylist.UserPickerAdapter;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.taskeditor.TaskEditorPersonItemViewLayout;
import com.calvovik.android.data.loader.UserPickerLoader;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.CommentModelDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.ManualMeetingDTO;
import com.calvovik.dto.client.ManualPhoneCallDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment itself handles every callback its views, menu, action bar and loader raise, so all
 * of these interfaces meet in the one object.
 */
public class EntityListMemberAddEventFragment extends Fragment implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener, MainActivity.ActionBarListener,
        View.OnKeyListener, LoaderManager.LoaderCallbacks<List<UserPickerViewDTO>>,
        TextWatcher, View.OnFocusChangeListener {

    /**
     * Holds the note; any UserPickerSpan inside its text becomes a mention when the event is
     * submitted.
     */
    private MultiAutoCompleteTextView mCommentEdit;
    /**
     * Each text change here can start a network person search through onTextChanged.
     */
    private AutoCompleteTextView mParticipantSearchTextView;
    /**
     * Holds one inflated chip per chosen participant; onStart reads its child count to avoid
     * adding the preset person twice.
     */
    private LinearLayout mParticipantsContainer;
    private ScrollView mScrollView;

    private String mListId;
    private String mMemberId;

    // 0 = phone call, anything else = meeting
    private int mType;

    private SearchResultAdapter mSearchResultAdapter;

    /**
     * Only one of mCall and mMeeting is built per submit, picked by mType; they are fields so the
     * anonymous posting task can read them.
     */
    private ManualPhoneCallDTO mCall;
    private ManualMeetingDTO mMeeting;
    private StreamItemPostedListener mListener;
    private RelativeLayout mMentionContainer;

    /**
     * Filled by the loader with the mention candidates for the current list.
     */
    private UserPickerAdapter mScopedPersonAdapter;

    /**
     * Participant person ids in the order they were added; onPersonSelected does not check for
     * repeats, so the same id can appear twice, and a chip's remove button drops the first equal
     * entry.
     */
    private List<String> mParticipants;

    /**
     * The most recent search, kept so a newer search can cancel it before it finishes.
     */
    private AsyncTask<String, Void, List<PersonDTO>> mSearchAsyncTask;

    /**
     * Optional person to add as a participant at start; null when newInstance got no person id.
     */
    private String mPersonId;

    /**
     * Packs the values into the arguments bundle so they are restored if the system re-creates the
     * fragment; "person_id" is left out when null, so onCreate reads it back as null.
     */
    public static EntityListMemberAddEventFragment newInstance(String listId,
                                                               String entityListMemberId,
                                                               String personId,
                                                               int type) {
        EntityListMemberAddEventFragment f = new EntityListMemberAddEventFragment();

        Bundle args = new Bundle();
        args.putString("list_id", listId);
        args.putString("member_id", entityListMemberId);
        args.putInt("log_type", type);
        if (personId != null) {
            args.putString("person_id", personId);
        }
        f.setArguments(args);
        return (f);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The child-count check stops a second fetch and a duplicate chip when the fragment starts
        // again with its chip still shown; a re-created view has an empty container, so the person
        // is fetched again.
        if (mPersonId != null && mParticipantsContainer.getChildCount() == 0) {
            new AuthenticatedProgressDialogTask<PersonDTO>(getActivity(), R.string.loading) {
                @Override
                protected PersonDTO run(String key) throws Exception {
                    return NetworkUtil.getPersonFromId(key, mPersonId, mContext);
                }

                @Override
                protected void onSuccess(PersonDTO result) throws Exception {
                    // A null result adds no participant and shows nothing.
                    if (result != null) {
                        onPersonSelected(result);
                    }
                }
            }.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults, so mType is 0 and the screen logs a
        // phone call.
        if (getArguments() != null) {
            Bundle args = getArguments();
            mListId = args.getString("list_id");
            mMemberId = args.getString("member_id");
            mPersonId = args.getString("person_id");
            mType = args.getInt("log_type");
        }

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MainActivity activity = (MainActivity) getActivity();
        // Save is hidden while the navigation drawer is open and shown again when it closes.
        if (activity != null) {
            boolean isDrawerOpen = activity.isDrawerOpen();
            menu.findItem(R.id.action_save).setVisible(!isDrawerOpen);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by others, so only the add_comment menu is shown.
        menu.clear();
        inflater.inflate(R.menu.add_comment, menu);
        MenuItem action_save = menu.findItem(R.id.action_save);
        action_save.setOnMenuItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entity_list_member_add_event, container, false);

        mCommentEdit = (MultiAutoCompleteTextView) view.findViewById(R.id.comment_edit);
        mCommentEdit.setDropDownBackgroundDrawable(null);

        TextView atButton = (TextView) view.findViewById(R.id.at_symbol_button);
        atButton.setOnClickListener(this);

        getActivity().setTitle(mType == 0 ? R.string.log_call : R.string.log_meeting);

        ((MainActivity) getActivity()).addActionBarListener(this);

        // Key listener with auto text on and sentence capitalization, set in code on the comment
        // field.
        TextKeyListener keyListener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES);
        mCommentEdit.setKeyListener(keyListener);
        mCommentEdit.requestFocus();

        KeyboardUtil.forceShowKeyboard(getActivity());

        mCommentEdit.setOnKeyListener(this);

        mCommentEdit.setOnFocusChangeListener(this);

        // Reusing the AutoCompleteTextView for mentions
        mScopedPersonAdapter = new UserPickerAdapter(getActivity());
        mCommentEdit.setAdapter(mScopedPersonAdapter);
        // The tokenizer built on the space character decides which part of the note is matched
        // against the mention candidates, so each word after a space can be completed on its own.
        mCommentEdit.setTokenizer(new UserPickerAdapter.GenericCharacterTokenizer(' ', false));

        // search person autotext view
        mSearchResultAdapter = new SearchResultAdapter(getActivity());
        mParticipantSearchTextView = (AutoCompleteTextView) view.findViewById(R.id.add_participant);
        mParticipantSearchTextView.setDropDownBackgroundDrawable(null);
        mParticipantSearchTextView.setAdapter(mSearchResultAdapter);
        mParticipantSearchTextView.setOnItemClickListener(mSearchResultAdapter);
        // The fragment is the TextWatcher, so search text flows into onTextChanged and then
        // doSearch.
        mParticipantSearchTextView.addTextChangedListener(this);
        mParticipantsContainer = (LinearLayout) view.findViewById(R.id.participant_list_view);

        // Created here, so clicks and the save action rely on the view having been created first.
        mParticipants = new ArrayList<>();
        mMentionContainer = (RelativeLayout) view.findViewById(R.id.mention_layout);
        mScrollView = (ScrollView) view.findViewById(R.id.add_stream_scroll_view);

        TrackingClient.logPageView("AddEvent");

        // Loader id 1; its results arrive in onLoadFinished and replace the mention candidates.
        getLoaderManager().initLoader(1, null, this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.at_symbol_button) {
            TrackingClient.logClick("btn_at_symbol", "AddEvent");
            String text = mCommentEdit.getText().toString();
            // Puts a space before the "@" so it starts a new token: "Hi" becomes "Hi @", while
            // empty text becomes just "@".
            if (!TextUtils.isEmpty(text) && text.charAt(text.length() - 1) != ' ') {
                mCommentEdit.append(" ");
            }
            mCommentEdit.append("@");
        } else if (view.getId() == R.id.remove_btn) {
            // The remove button sits inside the chip's FrameLayout, and its tag holds the person
            // id set in onPersonSelected, so the chip and its id are dropped together.
            FrameLayout container = (FrameLayout) view.getParent();
            mParticipantsContainer.removeView(container);
            mParticipants.remove(view.getTag());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // A participant is required while the note is optional; the click is always consumed
            // by returning true.
            if (mParticipants.isEmpty()) {
                Toast.makeText(getActivity(), R.string.select_participant, Toast.LENGTH_LONG).show();
            } else {
                TrackingClient.logClick("menu_action_save", "AddEvent");
                onEventSubmitted(mCommentEdit.getText());
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        KeyboardUtil.dismissKeyboard(getActivity(), mCommentEdit);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).removeActionBarListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        KeyboardUtil.dismissKeyboard(getActivity(), mCommentEdit);
        return false;
    }

    @Override
    public boolean onUpPressed() {
        // Up is handled exactly like back.
        return onBackPressed();
    }

    private void onEventSubmitted(Spannable comment) {
        // A note that is empty or only whitespace leaves commentModel null, so the event is posted
        // with no note.
        final String text = comment.toString().trim();

        CommentModelDTO commentModel = null;
        if (!TextUtils.isEmpty(text)) {
            commentModel = new CommentModelDTO();
            commentModel.setMemberId(mMemberId);
            commentModel.setText(text);

            UserPickerAdapter.UserPickerSpan[] userPickerSpans = comment.getSpans(0, comment.length(),
                    UserPickerAdapter.UserPickerSpan.class);
            Set<String> mentionedIds = new HashSet<>();
            // A span with a null profile id marks a mention of everyone; the others go into a set,
            // so "@Ann @Ann @all" gives one id and mentionedAll set to true.
            for (UserPickerAdapter.UserPickerSpan span : userPickerSpans) {
                if (span.getUserPicked().getProfileId() == null) { // this span is mention@all
                    commentModel.setMentionedAll(true);
                } else {
                    mentionedIds.add(span.getUserPicked().getProfileId());
                }
            }

            // Mentioned ids are only set when at least one person was mentioned.
            if (!mentionedIds.isEmpty()) {
                commentModel.setMentionedProfileIds(mentionedIds);
            }
        }

        if (mType == 0) {
            mCall = new ManualPhoneCallDTO();
            mCall.setNote(commentModel);
            // The participant list itself is handed to the DTO, ids in the order they were chosen.
            mCall.setRemotePersonIds(mParticipants);
        } else {
            mMeeting = new ManualMeetingDTO();
            mMeeting.setNote(commentModel);
            mMeeting.setRemotePersonIds(mParticipants);
        }

        // The progress task calls run with an auth token and then onSuccess with its result; the
        // message shown while it runs follows mType.
        new AuthenticatedProgressDialogTask<EventStubDTO>(getActivity(), mType == 0 ? R.string.logging_call : R.string.logging_meeting) {
            @Override
            protected EventStubDTO run(String token) throws Exception {
                if (mType == 0) {
                    return EntityListsNetworkUtil.postStreamCallToListMember(token, mListId, mMemberId, mCall, EntityListMemberAddEventFragment.this.getActivity());
                } else {
                    return EntityListsNetworkUtil.postStreamMeetingToListMember(token, mListId, mMemberId, mMeeting, EntityListMemberAddEventFragment.this.getActivity());
                }
            }

            @Override
            protected void onSuccess(EventStubDTO stub) throws Exception {
                if (!isAdded() || !isResumed()) {
                    // Should avoid committing fragment action once fragment is in a state
                    // where committing after saving any UI state with this fragment's
                    // FragmentManager is not allowed
                    return;
                }

                // A null stub means the post failed, so the user stays on the screen with the text
                // intact and a failure toast is shown.
                if (stub != null) {
                    if (mListener != null) {
                        // The author key is set to the "_MYSELF_" marker before the stub is handed
                        // to the listener, which is only told when one has been set.
                        stub.setAuthorKeyId("_MYSELF_");
                        mListener.onStreamItemPosted(stub);
                    }
                    KeyboardUtil.dismissKeyboard(EntityListMemberAddEventFragment.this.getActivity(), mCommentEdit);
                    getFragmentManager().popBackStack();
                } else {
                    Toast.makeText(EntityListMemberAddEventFragment.this.getActivity(), mType == 0 ? R.string.log_call_failed : R.string.log_meeting_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    // Deletes a whole mention chip when the delete key is pressed on it.
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.comment_edit && keyCode == KeyEvent.KEYCODE_DEL
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Editable text = ((EditText) v).getText();
            int selectionStart = Selection.getSelectionStart(text);
            int selectionEnd = Selection.getSelectionEnd(text);

            // Only a collapsed cursor is handled; with a selection the normal delete runs.
            if (selectionStart == selectionEnd) {
                UserPickerAdapter.UserPickerSpan[] mentionSpans = text.getSpans(selectionStart, selectionEnd, UserPickerAdapter.UserPickerSpan.class);
                if (mentionSpans.length > 0) {
                    // Replaces the first mention span at the cursor with nothing, removing the
                    // whole chip text; returning true consumes the delete so no extra character is
                    // removed.
                    text.replace(text.getSpanStart(mentionSpans[0]), text.getSpanEnd(mentionSpans[0]), "");
                    text.removeSpan(mentionSpans[0]);
                    return true; // Stop propagation of event
                }
            }
        }

        return false;
    }

    @Override
    public Loader<List<UserPickerViewDTO>> onCreateLoader(int id, Bundle args) {
        // The candidates are scoped to the list this member belongs to.
        return new UserPickerLoader(getActivity(), mListId);
    }

    @Override
    public void onLoadFinished(Loader<List<UserPickerViewDTO>> loader, List<UserPickerViewDTO> data) {
        // A null result keeps the previous candidates; otherwise they are fully replaced.
        if (data != null) {
            mScopedPersonAdapter.clear();
            mScopedPersonAdapter.addAll(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<UserPickerViewDTO>> loader) {

    }

    /**
     * Only a set listener learns about a posted event; without one the post still succeeds and the
     * screen closes.
     */
    public void setListener(StreamItemPostedListener listener) {
        mListener = listener;
    }


    /**
     * Backs the participant search dropdown and receives its clicks, passing the chosen person on
     * to onPersonSelected.
     */
    private class SearchResultAdapter extends ArrayAdapter<PersonDTO> implements AdapterView.OnItemClickListener {
        private Filter mFilter;

        public SearchResultAdapter(Context context) {
            super(context, R.layout.task_editor_person_item_view_layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a new row gets the default image and white
            // background, since those never change.
            TaskEditorPersonItemViewLayout view = (TaskEditorPersonItemViewLayout) convertView;
            if (view == null) {
                view = new TaskEditorPersonItemViewLayout(getContext());
                view.setDefaultImage(R.drawable.ic_contact_picture);
                view.setBackgroundResource(R.color.white);
            }
            PersonDTO person = getItem(position);
            view.setViewByPerson(person);
            return view;
        }

        @Override
        public Filter getFilter() {
            // This filter returns no results and publishes nothing, so the view's own filtering
            // leaves the adapter's contents alone and the list shown is whatever doSearch put in
            // it.
            if (mFilter == null) {
                mFilter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        return null;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {

                    }
                };
            }
            return mFilter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PersonDTO person = this.getItem(position);
            onPersonSelected(person);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String returnedText = s.toString();
        int threshold = mParticipantSearchTextView.getThreshold();
        // A search runs once the whole text is at least the threshold length, however many
        // characters the edit added.
        if (s.length() >= threshold) {
            doSearch(returnedText);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The mention bar is shown only while the note has focus; on focus the scroll view scrolls
        // to its maximum scroll amount.
        if (hasFocus) {
            mMentionContainer.setVisibility(View.VISIBLE);
            mScrollView.smoothScrollTo(0, mScrollView.getMaxScrollAmount());
        } else {
            mMentionContainer.setVisibility(View.GONE);
        }
    }

    private void doSearch(String returnedText) {
        // A still-running search is cancelled, with interruption, so an older query cannot
        // overwrite newer results; a cancelled AsyncTask does not get onPostExecute.
        if (mSearchAsyncTask != null && !mSearchAsyncTask.isCancelled() && AsyncTask.Status.FINISHED != mSearchAsyncTask.getStatus()) {
            mSearchAsyncTask.cancel(true);
        }

        mSearchAsyncTask = new AsyncTask<String, Void, List<PersonDTO>>() {
            private final StopWatch mStopWatch = new StopWatch("timed_request_search");
            // Captured while the task is built on the UI thread, so the background work does not
            // need the activity later.
            private final Context context = getActivity().getApplicationContext();

            private final String addressBookId = RIQDefaultSharedPreferences.getInstance(context).getOrganizationAddressBookId();

            @Override
            protected List<PersonDTO> doInBackground(String... params) {
                String query = params[0];

                mStopWatch.start();
                // Asks for at most 10 people in the organization address book.
                return NetworkUtil.searchPerson(RIQAccount.getAuthToken(context), query, addressBookId, 10, context);
            }

            @Override
            protected void onPostExecute(List<PersonDTO> result) {
                // Results that arrive after the fragment was detached are dropped without timing
                // or UI updates.
                if (!isAdded()) {
                    return;
                }

                mStopWatch.stop();
                TrackingClient.logTimeMeasurement(mStopWatch);
                // The list is always cleared, so an empty or null result empties the dropdown.
                mSearchResultAdapter.clear();
                if (result != null && result.size() > 0) {
                    mSearchResultAdapter.addAll(result);
                }
                mSearchResultAdapter.notifyDataSetChanged();
            }
        };

        mSearchAsyncTask.execute(new String[]{returnedText});
    }

    private void onPersonSelected(PersonDTO person) {
        // Clearing the box calls onTextChanged with length 0, which is under the view's threshold,
        // so no search starts.
        mParticipantSearchTextView.setText("");
        mParticipants.add(person.getId());

        // Inflated with attachToRoot false so the chip's layout params come from the container,
        // then added by addView below.
        FrameLayout personContainer = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.person_layout, mParticipantsContainer, false);
        TaskEditorPersonItemViewLayout view = (TaskEditorPersonItemViewLayout) personContainer.findViewById(R.id.person_picker_selected_view);
        ImageView removeBtn = (ImageView) personContainer.findViewById(R.id.remove_btn);
        view.setDefaultImage(R.drawable.ic_contact_picture);
        view.setViewByPerson(person);
        removeBtn.setOnClickListener(this);
        // The tag links the remove button back to this person id for onClick.
        removeBtn.setTag(person.getId());

        mParticipantsContainer.addView(personContainer);
    }
}
