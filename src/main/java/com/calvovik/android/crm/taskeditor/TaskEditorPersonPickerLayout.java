/*
 * Lets the user pick a person for a task, switching with an animation between a row that shows the
 * selected person and an autocomplete search field. Tapping the row opens the search field. Each
 * text change updates the field's right-hand icon and, once past the threshold, starts a
 * background person search whose results refill the adapter. Picking a result notifies the
 * listener and switches back to the row. The touch, text and search handlers share mSearchTerm and
 * mPersonPicked, which decide what the right-hand icon does, and the two stored animations tell
 * onAnimationEnd which switch has finished.
 */
package com.calvovik.android.crm.taskeditor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;

import java.util.List;

public class TaskEditorPersonPickerLayout extends FrameLayout implements View.OnClickListener, Animation.AnimationListener, TextWatcher {
    private TaskEditorPersonItemViewLayout mSelectedPersonView;
    private AutoCompleteTextView mSearchAutoCompleteTextView;
    private ImageView mVisualClueImageView;
    private SearchResultAdapter mSearchResultAdapter;
    private InputMethodManager mInputMethodManager;
    private FrameLayout mSelectedPersonViewFrameLayout;
    private Animation mSwitchToSearchViewAnimation;
    private Animation mSwitchToButtonViewAnimation;
    /**
     * Holds the latest search; doSearch cancels it if it is still running before it starts the
     * next one.
     */
    private AsyncTask<String, Void, List<PersonDTO>> mSearchAsyncTask;
    /**
     * Must be set before a result is picked or the search field is closed, because
     * switchToSelectedPersonView calls it without a null check.
     */
    OnTaskEditorPersonPickedListener mListener;

    private String mSearchTerm;
    /**
     * Only setSelectedPersonView sets this. While it is false, tapping the empty field's
     * right-hand icon shows an error toast instead of switching back.
     */
    private boolean mPersonPicked;

    public interface OnTaskEditorPersonPickedListener {
        void onPersonPicked(PersonDTO person);

        void onSwitchToSearchView();

        void onSwitchToSelectedPersonView();
    }

    public TaskEditorPersonPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    @SuppressWarnings("NewApi")
    private void init(Context context) {
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        FrameLayout.inflate(context, R.layout.task_editor_person_picker_layout, this);

        mSelectedPersonViewFrameLayout = (FrameLayout) findViewById(R.id.person_picker_selected_view_frame_layout);

        mSelectedPersonView = (TaskEditorPersonItemViewLayout) findViewById(R.id.person_picker_selected_view);
        mSelectedPersonView.setDefaultImage(R.drawable.ic_contact_picture);
        mSelectedPersonView.setOnClickListener(this);
        mSelectedPersonView.setVisibility(VISIBLE);

        mVisualClueImageView = (ImageView) findViewById(R.id.visual_clue);
        mVisualClueImageView.setRotation(0.0f);
        mVisualClueImageView.setVisibility(VISIBLE);

        mSearchAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.person_picker_auto_complete_view);
        int paddingHorizontal = (int) getContext().getResources().getDimension(R.dimen.margin_medium);
        int paddingVertical = (int) getContext().getResources().getDimension(R.dimen.margin_large);
        mSearchAutoCompleteTextView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        mSearchAutoCompleteTextView.addTextChangedListener(this);
        mSearchAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Index of the right drawable in the left, top, right, bottom array that
                // getCompoundDrawables returns.
                final int DRAWABLE_RIGHT = 2;

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    Drawable drawableRight = mSearchAutoCompleteTextView.getCompoundDrawables()[DRAWABLE_RIGHT];
                    // A tap counts as on the right icon when its screen X reaches the field's
                    // right edge minus the icon width; for example, with the right edge at 600 and
                    // a 48 pixel icon, that means an X of 552 or more.
                    if (null != drawableRight && event.getRawX() >= (mSearchAutoCompleteTextView.getRight() - drawableRight.getBounds().width())) {
                        // With an empty field, the icon either warns that a contact is required
                        // or, if someone was already picked, returns to that person's row; with
                        // text in the field, it clears the text.
                        if (TextUtils.isEmpty(mSearchTerm)) {
                            if (!mPersonPicked) {
                                Toast.makeText(getContext(), R.string.task_editor_error_pick_contact_required, Toast.LENGTH_SHORT).show();
                            } else {
                                switchToSelectedPersonView();
                            }
                        } else {
                            mSearchTerm = null;
                            // Setting the text fires onTextChanged, which updates the icon and
                            // stores the term again as an empty string.
                            mSearchAutoCompleteTextView.setText(mSearchTerm);
                        }
                    }
                }
                return false; // if true, caret won't back.
            }
        });

        mSearchResultAdapter = new SearchResultAdapter(getContext());
        mSearchAutoCompleteTextView.setAdapter(mSearchResultAdapter);

        // Item clicks go to the adapter, which notifies the listener and switches back to the
        // person row.
        mSearchAutoCompleteTextView.setOnItemClickListener(mSearchResultAdapter);
    }

    public void setListener(OnTaskEditorPersonPickedListener listener) {
        mListener = listener;
    }

    public void updateView() {
        // With no person picked yet, the search field is shown at once, with zero duration and no
        // remove icon, since there is nothing to go back to.
        if (!mPersonPicked) {
            hideRemoveButtonInSearch();
            switchToSearchView(0);
        }
    }

    public void setSelectedPersonView(PersonDTO person) {
        // Only marks a person as picked and fills the row; it does not switch views.
        mPersonPicked = true;

        mSelectedPersonView.setViewByPerson(person);
    }

    private void switchToSearchView(long duration) {
        // The returned animation is kept so that onAnimationEnd can tell which switch finished.
        mSwitchToSearchViewAnimation = AnimUtil.switchView(mSelectedPersonViewFrameLayout, mSearchAutoCompleteTextView, duration, null);
        mSwitchToSearchViewAnimation.setAnimationListener(this);
    }

    private void switchToSearchView() {
        showRemoveButtonInSearch();
        switchToSearchView(500L);
    }

    private void switchToSelectedPersonView() {
        // Clearing the text fires onTextChanged with an empty term, which resets mSearchTerm to an
        // empty string before the field is hidden.
        mSearchAutoCompleteTextView.setText(null);

        mSwitchToButtonViewAnimation = AnimUtil.switchView(mSearchAutoCompleteTextView, mSelectedPersonViewFrameLayout, 500L, null);
        mSwitchToButtonViewAnimation.setAnimationListener(this);

        mListener.onSwitchToSelectedPersonView();
    }

    @Override
    public void onClick(View view) {
        // Clicks on any other view are still logged, under the name unknown.
        String elementName = "unknown";

        switch (view.getId()) {
            case R.id.person_picker_selected_view:
                elementName = "btn_person_picker";

                switchToSearchView();

                if (null != mListener) {
                    mListener.onSwitchToSearchView();
                }
                break;
        }

        TrackingClient.logClick(elementName, "AddEditFollowup");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mSearchTerm = s.toString();

        // The remove icon is hidden only when the field is empty and nobody is picked; once a
        // person is picked it stays, so an empty field can still be closed.
        if (mSearchTerm.length() <= 0 && !mPersonPicked) {
            hideRemoveButtonInSearch();
        } else {
            showRemoveButtonInSearch();
        }

        // kick off search only if it meets the input threshold
        if (s.length() >= mSearchAutoCompleteTextView.getThreshold()) {
            // With a threshold of 2, typing a starts no search and typing ab searches for ab; each
            // call replaces any search that is still running.
            doSearch(mSearchTerm);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The stored animation objects show which switch ended; the switch to search shows the
        // field, focuses it and opens the keyboard.
        if (mSwitchToSearchViewAnimation.equals(animation)) {
            mSelectedPersonViewFrameLayout.setVisibility(GONE);

            mSearchAutoCompleteTextView.setVisibility(VISIBLE);
            mSearchAutoCompleteTextView.requestFocus();
            mInputMethodManager.showSoftInput(mSearchAutoCompleteTextView, 0);
        } else if (mSwitchToButtonViewAnimation.equals(animation)) {
            mSelectedPersonViewFrameLayout.setVisibility(VISIBLE);

            mSearchAutoCompleteTextView.setVisibility(GONE);
            mInputMethodManager.hideSoftInputFromWindow(mSearchAutoCompleteTextView.getWindowToken(), 0);

            mSelectedPersonView.requestFocus();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private void showRemoveButtonInSearch() {
        // Puts the search icon on the left and the remove icon on the right, which is the icon the
        // touch handler checks for.
        mSearchAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_search_24_biscay,
                0,
                R.drawable.ic_menu_remove_field_holo_light,
                0);
    }

    private void hideRemoveButtonInSearch() {
        // Keeps the left search icon but drops the right one, so getCompoundDrawables returns null
        // there and taps on the right do nothing.
        mSearchAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_search_24_biscay,
                0,
                0,
                0);
    }

    private void doSearch(String searchTerm) {
        final Context context = getContext();

        // A previous task that is still running and not yet cancelled is cancelled with
        // interruption; a cancelled AsyncTask skips onPostExecute, so its results cannot overwrite
        // a newer search.
        if (null != mSearchAsyncTask &&
                !mSearchAsyncTask.isCancelled() &&
                AsyncTask.Status.FINISHED != mSearchAsyncTask.getStatus()) {
            mSearchAsyncTask.cancel(true);
        }

        mSearchAsyncTask = new AsyncTask<String, Void, List<PersonDTO>>() {
            // Each task has its own stopwatch, started in the background just before the network
            // call and stopped when the results arrive.
            private final StopWatch mStopWatch = new StopWatch("timed_request_search");

            @Override
            protected List<PersonDTO> doInBackground(String... params) {
                String searchTerm = params[0];

                // Runs off the main thread with the account's auth token and the address book id
                // read from shared preferences.
                String authToken = RIQAccount.getAuthToken(context);
                String addressBookId = RIQDefaultSharedPreferences.getInstance(context).getOrganizationAddressBookId();

                mStopWatch.start();
                return NetworkUtil.searchPerson(
                        authToken,
                        searchTerm,
                        addressBookId,
                        10,
                        context);
            }

            @Override
            protected void onPostExecute(List<PersonDTO> data) {
                mStopWatch.stop();
                TrackingClient.logTimeMeasurement(mStopWatch);

                // Old results are always cleared; a null or empty result leaves the list empty.
                mSearchResultAdapter.clear();

                if (null != data && data.size() > 0) {
                    mSearchResultAdapter.addAll(data);
                }

                mSearchResultAdapter.notifyDataSetChanged();
            }
        };
        mSearchAsyncTask.execute(searchTerm);
    }

    /**
     * Holds the current search results and handles picks from the dropdown.
     */
    private class SearchResultAdapter extends ArrayAdapter<PersonDTO> implements AdapterView.OnItemClickListener {
        private Filter mFilter;

        public SearchResultAdapter(Context context) {
            // The layout id is never inflated here, because getView builds each row itself.
            super(context, R.layout.task_editor_person_item_view_layout);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; only new rows get the default contact picture.
            TaskEditorPersonItemViewLayout view = (TaskEditorPersonItemViewLayout) convertView;
            if (null == view) {
                view = new TaskEditorPersonItemViewLayout(getContext());
                view.setDefaultImage(R.drawable.ic_contact_picture);
            }

            PersonDTO person = getItem(position);

            view.setViewByPerson(person);
            return view;
        }

        @Override
        public Filter getFilter() {
            if (null == mFilter) {
                mFilter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence charSequence) {
                        return null;
                    }

                    @Override
                    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                    }
                };
            }

            return mFilter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The listener hears about the pick before the view switches back and the text is
            // cleared.
            PersonDTO person = getItem(position);

            if (null != mListener) {
                mListener.onPersonPicked(person);
            }

            switchToSelectedPersonView();
        }
    }
}
