/*
 * Lets the user pick a meeting attendee from contact search results or invite someone by typing an
 * email, and reports the choice to a view model owned by the hosting activity. The view model
 * class arrives as a fragment argument from newInstance and is resolved in onActivityCreated,
 * while the search view is placed in the host's toolbar during onCreateView. Typing goes through
 * onQueryTextChange, which restarts a search loader built from mQuery and mSearchType and
 * refreshes the invite row. Focus changes switch between search mode and the recent-contacts list.
 * Loader results fill one shared adapter, and their emails feed a ContactIQ image lookup whose
 * observer updates that same adapter.
 */
package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.search.ContactsSearchRecentsLoader;
import com.calvovik.android.crm.search.ContactsSearchResultsLoader;
import com.calvovik.android.crm.search.SearchResultsAdapter;
import com.calvovik.android.data.model.Recipient;
import com.calvovik.android.data.viewmodel.ContactIQImageUrlViewModel;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.SearchViewUtil;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.ui.UIUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.tracking.TrackingClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Add attendee for CRM provider functionality is implemented here.
 * Invite attendee feature is also implemented in this class
 */
public class CalendarAddAttendeeFragment<T extends ViewModel & CalendarAddAttendeeFragment.CalendarAddAttendeeListener>
        extends Fragment implements View.OnClickListener, View.OnFocusChangeListener,
        SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks,
        SearchResultsAdapter.SearchResultsViewHolder.Listener {

    /**
     * Log tag, also passed to TrackingClient.logClick as the screen name when the search cancel
     * button is clicked.
     */
    private static final String TAG = "AddAttendeeFragment";

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on; onDestroyView destroys both.
     */
    private static final int LOADER_ID_FETCH_SEARCH_RESULTS = 0;
    private static final int LOADER_ID_LOAD_RECENT_CONTACTS = 1;

    /**
     * Search source values passed to the loaders, to the adapter and to onPersonClicked; only
     * these two can be selected on this screen.
     */
    private static final int CRM_TYPE_DEVICE = 0;
    private static final int CRM_TYPE_SALESFORCE_CONTACT = 2;

    private RIQFragmentHost mFragmentHost;
    private RIQToolbarController mToolbarController;
    private SearchView mSearchView;
    private SearchView.SearchAutoComplete mSearchAutoCompleteView;
    private View mSearchButton;
    /**
     * Current search text, written by onQueryTextChange and set to null by the close button; it
     * decides the loader query, the invite row and whether the close button is enabled.
     */
    private String mQuery;
    private View mRecentContactsLabel;
    private View mContactTypeSelectorView;
    private TextView mAddressBookButton;
    private TextView mSalesforceContactsButton;
    private View mInviteAttendeeContainer;
    private TextView mInvalidEmailLabel;
    private TextView mValidEmailLabel;
    private TextView mValidEmailRequiredLabel;
    private ImageView mInviteAttendeeAddIcon;

    /**
     * Source queried by the search loader; the selector buttons change it and leaving search mode
     * resets it to device. onLoadFinished also uses it to decide how to cast the results.
     */
    private int mSearchType = CRM_TYPE_DEVICE;
    /**
     * Hint color captured before initSearchView turns the hint white, so that entering search mode
     * can restore it.
     */
    private int mDefaultHintTextColor;
    /**
     * Obtained by reflection in initSearchView; it stays null if that lookup fails, and
     * setSearchCloseButtonEnabled allows for that.
     */
    private ImageView mSearchCloseButton;

    /**
     * One adapter serves both recent contacts and search results; onItemClicked indexes into
     * whichever list it holds at the time.
     */
    private SearchResultsAdapter mAdapter;

    /*
     * View model that receives the add attendee callbacks
     */
    private CalendarAddAttendeeListener mCalendarAddAttendeeListener;

    /**
     * Bold span applied to the tail of the invite label text.
     */
    private CustomTypefaceSpan mCustomSpanBold;

    /**
     * Must be implemented by the view model class passed to newInstance, because that instance
     * receives the selections.
     */
    public interface CalendarAddAttendeeListener {
        /**
         * contactType is the value of mSearchType at click time, so the receiver can tell which
         * kind of DTO it was given.
         */
        void onPersonClicked(@NonNull AbstractDTO selectedInvitee,
                             int contactType);
        /**
         * Called only with an mQuery that has passed isValidEmail.
         */
        void onInviteEmailClicked(@NonNull String email);
    }

    /**
     * Creates a new instance of this fragment.
     * View Model should implement CalendarAddAttendeeListener
     *
     * @return CalendarAddAttendeeFragment instance
     */
    public static <T extends ViewModel & CalendarAddAttendeeListener>
    CalendarAddAttendeeFragment newInstance(Class<T> cls) {
        // The class is only stored here; the view model itself cannot be obtained until an
        // activity is available in onActivityCreated.
        CalendarAddAttendeeFragment fragment = new CalendarAddAttendeeFragment<T>();

        Bundle bundle = new Bundle(1);
        // Stored under the key "class", which onActivityCreated requires; a Class object is
        // Serializable, so it fits in the Bundle.
        bundle.putSerializable("class", cls);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The host activity must implement RIQFragmentHost, because initToolbarController takes the
     * toolbar from it. A failed cast is rethrown with a message that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interfaces
        try {
            // The host provides the toolbar controller
            mFragmentHost = (RIQFragmentHost) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RIQFragmentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the framework call onCreateOptionsMenu, which empties the menu for this screen.
        setHasOptionsMenu(true);

        // Set up font for bolded labels
        mCustomSpanBold = new CustomTypefaceSpan(
                TypefaceUtil.getInstance(getContext()).getTypeface(getString(R.string.font_primary_bold)));
    }

    /**
     * Binds the fragment's own views and the adapter, then builds the toolbar search view, so that
     * mSearchView exists by the time onResume uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_attendee, container, false);

        mSearchButton = view.findViewById(R.id.add_attendee_search_button);
        mSearchButton.setOnClickListener(this);

        mRecentContactsLabel = view.findViewById(R.id.add_attendee_recent_searches_view);
        mContactTypeSelectorView = view.findViewById(R.id.add_attendee_selector_layout);
        mAddressBookButton = (TextView) view.findViewById(R.id.add_attendee_address_book_button);
        mAddressBookButton.setOnClickListener(this);
        mSalesforceContactsButton = (TextView) view.findViewById(R.id.add_attendee_salesforce_contacts_button);
        mSalesforceContactsButton.setOnClickListener(this);

        mInviteAttendeeContainer = view.findViewById(R.id.add_attendee_invite_container);
        mInviteAttendeeContainer.setOnClickListener(this);
        mInvalidEmailLabel = (TextView) view.findViewById(R.id.add_attendee_invite_invalid_email_label);
        mValidEmailLabel = (TextView) view.findViewById(R.id.add_attendee_invite_valid_email_label);
        mValidEmailRequiredLabel = (TextView) view.findViewById(R.id.add_attendee_invite_valid_email_required_label);
        mInviteAttendeeAddIcon = (ImageView) view.findViewById(R.id.add_attendee_invite_add_icon);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.add_attendee_recycler_view);
        WorkaroundLinearLayoutManager layoutManager = new WorkaroundLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // This fragment is the row listener, which routes taps to onItemClicked and
        // onMessageIconClicked.
        mAdapter = new SearchResultsAdapter(getContext(), this, false);
        recyclerView.setAdapter(mAdapter);

        // Runs after all fields above are bound, because the focus and query listeners that
        // initSearchView registers read mSearchButton, mRecentContactsLabel and mAdapter.
        initToolbarController();

        return view;
    }

    /**
     * Gets the listener from the activity-scoped ViewModelProviders, so the fragment uses the
     * activity's instance of that view model class. With no "class" argument this throws; a null
     * class leaves the listener null, and clicks on people or invites then do nothing.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("class")) {
            // Unchecked cast of the stored class back to the generic view model type.
            Class<T> viewModelClass = (Class<T>) bundle.getSerializable("class");
            if(viewModelClass != null)
                mCalendarAddAttendeeListener = ViewModelProviders.of(getActivity()).get(viewModelClass);
        } else {
            throw new RuntimeException("Unable to set listener, View Model should implement the interface");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any menu items left by the activity or by earlier fragments while this screen is
        // shown.
        menu.clear();
    }

    /**
     * If the search field is not focused, the recent contacts are reloaded. Otherwise the stored
     * query is replayed through onQueryTextChange, so the results and the invite row are rebuilt
     * for it.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        activity.setTitle(R.string.add_attendee_label);

        if (!mSearchView.hasFocus()) {
            displayRecentContacts();
        } else {
            mRecentContactsLabel.setVisibility(View.GONE);
            // With an empty mQuery this only clears the list and hides the invite row; with text
            // it restarts the search loader.
            onQueryTextChange(mQuery);
        }

        // Hide the keyboard shortly after resuming.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtil.dismissKeyboard(getContext(), getView());
            }
        }, 50);
    }

    @Override
    public void onDestroyView() {
        // The toolbar view is reset first because the search view was placed in the host's
        // toolbar, outside this fragment's layout. Both loaders are destroyed before super so that
        // no load results reach the discarded views.
        mToolbarController.resetToolbarView();
        getLoaderManager().destroyLoader(LOADER_ID_LOAD_RECENT_CONTACTS);
        getLoaderManager().destroyLoader(LOADER_ID_FETCH_SEARCH_RESULTS);
        super.onDestroyView();
    }

    /**
     * Initialize toolbar controller
     */
    private void initToolbarController() {
        // If the host has no toolbar controller, no search view is created and mSearchView stays
        // null.
        mToolbarController = mFragmentHost.getToolbarController();

        if (mToolbarController != null) {
            // The search layout is inflated on its own and handed to the toolbar controller, not
            // added to the fragment layout.
            View customView = RIQToolbarController.inflateToolbarView(getActivity(),
                    R.layout.toolbar_search_view);

            mSearchView = (SearchView) customView.findViewById(R.id.toolbar_search_view);
            initSearchView();

            mToolbarController.customizeToolbarView(null, customView);
        }
    }

    /**
     * Initialize the toolbar layout
     *
     */
    private void initSearchView() {
        if (mSearchView == null) {
            return;
        }
        // Keeps the search view expanded as a text field instead of collapsing it to an icon.
        mSearchView.setIconified(false);
        mSearchView.setQueryHint(getString(R.string.add_attendee_label));
        // Puts back the last query, since fields keep their values when the fragment's view is
        // recreated.
        mSearchView.setQuery(mQuery, false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(this);
        SearchViewUtil.disableCursorDrawable(mSearchView);
        SearchViewUtil.disableTextSelectionActionMode(mSearchView);
        SearchViewUtil.hideSearchViewUnderline(getContext(), mSearchView);

        // Search view padding and margin.
        SearchViewUtil.setSearchViewPadding(mSearchView, 0, 0, 0, 0);
        SearchViewUtil.setSearchViewMargins(mSearchView, 0, 0, 0, 0);

        // Reads the private mCloseButton field of the appcompat SearchView. Any exception is
        // logged and the remaining steps in this block are skipped, so mSearchCloseButton and
        // mSearchAutoCompleteView may stay null.
        try {
            Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);
            mSearchCloseButton = (ImageView)closeButtonField.get(mSearchView);
            // The close button's id matches no case in onClick, so its clicks go to the default
            // branch.
            mSearchCloseButton.setOnClickListener(this);

            // Enable the close button only when there is a query.
            setSearchCloseButtonEnabled(!TextUtils.isEmpty(mQuery));

            // Text field inside the SearchView, used below for colors and typeface, and by onClick
            // to show the keyboard.
            mSearchAutoCompleteView = (SearchView.SearchAutoComplete) mSearchView.findViewById(
                    com.horcrux.svg.R.id.search_src_text);

            mSearchAutoCompleteView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            // Read before the hint is turned white, so that the default color is the one saved.
            mDefaultHintTextColor = mSearchAutoCompleteView.getCurrentHintTextColor();
            mSearchAutoCompleteView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mSearchAutoCompleteView.setTypeface(TypefaceUtil.getInstance(getActivity())
                    .getTypeface(getContext().getString(R.string.font_primary_regular)));
        } catch (Exception e) {
            Log.e(TAG, "Error customizing SearchView button", e);
        }

        // This will prevent initially focusing on the search text field.
        mSearchView.clearFocus();
    }

    /**
     * A disabled button shows the transparent drawable, so it disappears but keeps its place in
     * the layout.
     */
    private void setSearchCloseButtonEnabled(boolean enabled) {
        if (mSearchCloseButton != null) {
            mSearchCloseButton.setEnabled(enabled);

            // Show a transparent image while disabled
            mSearchCloseButton.setImageResource(
                    enabled ? R.drawable.ic_close_16_white :
                        R.drawable.transparent);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is not attached are ignored, because the handlers
        // need its context, loader manager and activity.
        if (!isAdded()) {
            return;
        }

        switch(v.getId()) {
            // Focusing the search view also triggers onFocusChange, which enters search mode; then
            // the keyboard is opened on the text field.
            case R.id.add_attendee_search_button:
                if (mSearchView != null) {
                    mSearchView.setFocusable(true);
                    mSearchView.requestFocus();
                    KeyboardUtil.showKeyboard(getContext(), mSearchAutoCompleteView);
                }
                break;
            case R.id.add_attendee_address_book_button:
                // After a source switch the search loader is restarted only when a query exists,
                // because onCreateLoader reads mSearchType only when the loader is created.
                mSearchType = CRM_TYPE_DEVICE;

                // Set up background and text colors
                mAddressBookButton.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.shape_rounded_left_side_rect_science_blue));
                mAddressBookButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mSalesforceContactsButton.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.selector_bordered_right_side_background_white));
                mSalesforceContactsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.science_blue));
                mSearchView.setQueryHint(getString(R.string.add_attendee_search_hint_format,
                        getString(R.string.address_book)));
                if (!TextUtils.isEmpty(mQuery)) {
                    // search by the query in LOADER_ID_FETCH_SEARCH_RESULTS
                    getLoaderManager().restartLoader(LOADER_ID_FETCH_SEARCH_RESULTS, null, this);
                }
                break;
            case R.id.add_attendee_salesforce_contacts_button:
                // Mirrors the address book branch: swaps the button styles, points the hint at CRM
                // contacts and repeats the query against the new source.
                mSearchType = CRM_TYPE_SALESFORCE_CONTACT;

                // Set up background and text colors
                mAddressBookButton.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.selector_bordered_left_side_background_white));
                mAddressBookButton.setTextColor(ContextCompat.getColor(getContext(), R.color.science_blue));
                mSalesforceContactsButton.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.shape_rounded_right_side_rect_science_blue));
                mSalesforceContactsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mSearchView.setQueryHint(getString(R.string.add_attendee_search_hint_format,
                        getString(R.string.salesforce_contacts)));
                if (!TextUtils.isEmpty(mQuery)) {
                    // search by the query in LOADER_ID_FETCH_SEARCH_RESULTS
                    getLoaderManager().restartLoader(LOADER_ID_FETCH_SEARCH_RESULTS, null, this);
                }
                break;
            case R.id.add_attendee_invite_container:
                if(mCalendarAddAttendeeListener != null && isValidEmail(mQuery)){
                    mCalendarAddAttendeeListener.onInviteEmailClicked(mQuery);
                    // Leaves this screen once the selection has been handed to the view model.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            // Handles the close button in two steps. A first tap with text clears the query. A tap
            // with no query dismisses the keyboard, disables the button and drops focus, which
            // makes onFocusChange leave search mode.
            default:
                TrackingClient.logClick("btn_cancel_search", TAG);

                // Clear text from search view first.
                if (!TextUtils.isEmpty(mQuery)) {
                    mQuery = null;
                    mSearchView.setQuery(mQuery, false);
                } else {
                    KeyboardUtil.dismissKeyboard(getActivity(), v);
                    setSearchCloseButtonEnabled(false);
                    mQuery = null;
                    mSearchView.setQuery(mQuery, false);
                    mSearchView.setFocusable(false);
                    mSearchView.clearFocus();
                }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The close button is enabled only while the field has focus. It is set before the null
        // checks, so it still follows focus even if the views are not bound.
        setSearchCloseButtonEnabled(hasFocus);
        if (mSearchView == null || mSearchButton == null || mRecentContactsLabel == null) {
            return;
        }
        // Gaining focus enters search mode and clears stale results when there is no query. Losing
        // focus leaves search mode only when the query is empty, so typed results stay on screen.
        if (hasFocus) {
            onSearchModeEntered();
            if (TextUtils.isEmpty(mQuery)) {
                // Clear previous results.
                mAdapter.clear();
            }
        } else {
            if (TextUtils.isEmpty(mQuery)) {
                onSearchModeExited();
            }
        }
    }

    /**
     * Returns false because results already update on each text change, so a submit needs no
     * handling of its own.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // onQueryTextChange(String) does everything we need.
        return false;
    }

    /**
     * Runs on each text change: it stores the text, empties the list, stops any running search,
     * starts a new one if the text is non-empty, and refreshes the invite row. Example: clearing
     * "bob" to "" leaves an empty list with no search running and hides the invite row.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        mQuery = newText;
        mAdapter.clear();

        // Kill pending search refresh.
        if (getLoaderManager().<List<Recipient>>getLoader(LOADER_ID_FETCH_SEARCH_RESULTS) != null) {
            getLoaderManager().<List<Recipient>>getLoader(LOADER_ID_FETCH_SEARCH_RESULTS).cancelLoad();
        }

        if (!TextUtils.isEmpty(mQuery)) {
            // Fetch search results again.
            getLoaderManager().restartLoader(LOADER_ID_FETCH_SEARCH_RESULTS, null, this);
        }

        updateInviteAttendeeLabel();
        return true;
    }

    /**
     * Updates invite invitee label to either display the invalid or valid email
     */
    private void updateInviteAttendeeLabel() {

        // The invite row is shown for any non-empty query, valid or not, and is styled by whether
        // the text is an email.
        if (!TextUtils.isEmpty(mQuery)) {
            mInviteAttendeeContainer.setVisibility(View.VISIBLE);

            // The label is bolded from the first double-quote character of the formatted string to
            // its end.
            String string = getString(R.string.add_attendee_invite_label_format, mQuery);
            // Show invalid label
            if (!isValidEmail(mQuery)) {
                mInvalidEmailLabel.setText(UIUtil.getBoldedString(string, mCustomSpanBold, string.indexOf("\""), string.length()));
                mInvalidEmailLabel.setVisibility(View.VISIBLE);
                mInviteAttendeeAddIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_add_circle_outline_24_cadet_blue));
                mValidEmailLabel.setText("");
                mValidEmailRequiredLabel.setVisibility(View.VISIBLE);
                mValidEmailLabel.setVisibility(View.INVISIBLE);

            } else {
                mInvalidEmailLabel.setText("");
                mInvalidEmailLabel.setVisibility(View.INVISIBLE);
                mValidEmailRequiredLabel.setVisibility(View.INVISIBLE);
                mInviteAttendeeAddIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_add_circle_outline_24_biscay));
                mValidEmailLabel.setText(UIUtil.getBoldedString(string, mCustomSpanBold, string.indexOf("\""), string.length()));
                mValidEmailLabel.setVisibility(View.VISIBLE);
            }
        } else {
            mInviteAttendeeContainer.setVisibility(View.GONE);
        }
    }

    private boolean isValidEmail(String email) {
        // Null or empty input is rejected before matching. Otherwise the whole string must match
        // the platform EMAIL_ADDRESS pattern.
        return !TextUtils.isEmpty(email)  && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Restores the default hint color, names the current source in the hint, and hides the search
     * button and the recents label. The source selector is shown only for Salesforce
     * organizations.
     */
    private void onSearchModeEntered() {
        // Modify search view UI elements.
        if (mSearchAutoCompleteView != null) {
            mSearchAutoCompleteView.setHintTextColor(mDefaultHintTextColor);
        }

        mSearchView.setQueryHint(getString(R.string.add_attendee_search_hint_format, (mSearchType == CRM_TYPE_DEVICE) ? getString(R.string.address_book) :
                                                                                    getString(R.string.salesforce_contacts)));
        mSearchButton.setVisibility(View.GONE);
        mRecentContactsLabel.setVisibility(View.GONE);
        if(RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            mContactTypeSelectorView.setVisibility(View.VISIBLE);
        }
    }

    private void onSearchModeExited() {
        // The selector buttons' styles are not changed here, only the value.
        mSearchType = CRM_TYPE_DEVICE; // Reset search type to device when user exits search mode
        if (mSearchAutoCompleteView != null) {
            mSearchAutoCompleteView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        mSearchView.setQueryHint(getString(R.string.add_attendee_label));
        mSearchButton.setVisibility(View.VISIBLE);
        mContactTypeSelectorView.setVisibility(View.GONE);
        // Leaving search mode shows the recent contacts again.
        displayRecentContacts();
    }

    private void displayRecentContacts() {
        // restartLoader, not initLoader, so the recent contacts are queried again each time
        // instead of reusing the last result.
        getLoaderManager().restartLoader(LOADER_ID_LOAD_RECENT_CONTACTS, null, this);
    }

    /**
     * The search loader captures mSearchType and mQuery when it is created, which is why callers
     * restart it after changing either. Recent contacts always come from the device source.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Any id other than the two loader ids falls through to the exception.
        switch (id) {
            case LOADER_ID_LOAD_RECENT_CONTACTS:
                return new ContactsSearchRecentsLoader(getContext(), CRM_TYPE_DEVICE, null);
            case LOADER_ID_FETCH_SEARCH_RESULTS:
                return new ContactsSearchResultsLoader(getContext(), mSearchType, mQuery);
        }

        throw new IllegalArgumentException("unknown loader id " + id);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Each branch clears the adapter before filling it, so recent contacts and search results
        // never mix.
        switch (loader.getId()) {
            case LOADER_ID_LOAD_RECENT_CONTACTS:
                List<Recipient> recents = (List<Recipient>) data;
                mAdapter.clear();
                // A null or empty recents list hides the "recent" label and leaves the list empty.
                if (recents != null && !recents.isEmpty()) {
                    mRecentContactsLabel.setVisibility(View.VISIBLE);
                    // The data is copied into a new list before it is given to the adapter.
                    mAdapter.setResultsList(new ArrayList<>(recents), CRM_TYPE_DEVICE);
                    // List of emails of recipients to fetch CIQ images for
                    ArrayList<String> recipientEmails = new ArrayList<>();
                    // Fetch ContactIQ images for the salesforce recipients
                    for(Recipient r : recents) {
                        recipientEmails.add(r.getEmail());
                    }
                    loadContactIQImages(recipientEmails);
                } else {
                    mRecentContactsLabel.setVisibility(View.GONE);
                }
                break;
            case LOADER_ID_FETCH_SEARCH_RESULTS:
                List<? extends AbstractDTO>  results = (List<? extends AbstractDTO> ) data;
                mAdapter.clear();
                // A null result leaves the list empty, and no image lookup is made.
                if (results != null) {
                    mAdapter.setResultsList(new ArrayList<>(results), mSearchType);
                    // List of emails of recipients to fetch CIQ images for
                    ArrayList<String> recipientEmails = new ArrayList<>();
                    // Fetch ContactIQ images for the salesforce recipients
                    switch (mSearchType) {
                        case CRM_TYPE_DEVICE:
                            for(Recipient r : (List<Recipient>)results) {
                                recipientEmails.add(r.getEmail());
                            }
                            break;
                        case CRM_TYPE_SALESFORCE_CONTACT:
                            for(CrmPersonDTO crmPersonDTO : (List<CrmPersonDTO>)results) {
                                recipientEmails.add(crmPersonDTO.getEmail());
                            }
                            break;
                    }
                    loadContactIQImages(recipientEmails);
                }
                break;
        }
    }

    @Override
    public void onMessageIconClicked(View v, int position) {
        // Do nothing. Not needed
    }

    @Override
    public void onItemClicked(View v, int position) {
        // The position indexes the adapter's current list, and mSearchType is sent with the item.
        // Without a listener nothing happens and the screen stays open.
        if(mCalendarAddAttendeeListener != null) {
            mCalendarAddAttendeeListener.onPersonClicked((AbstractDTO) mAdapter.getResultsList().get(position), mSearchType);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Nothing to do
    }

    /**
     * Observer responsible for updating the contactIQ image map in the adapter when data changes
     */
    private final Observer<Map<String, String>> mContactIQImageUrlObserver = new Observer<Map<String, String>>() {
        @Override
        public void onChanged(@Nullable Map<String, String> newMap) {
            if (newMap != null) {
                mAdapter.setContactIQImageMap(newMap);
            }
        }
    };

    /**
     * Loads contact IQ images for the given list of recipient emails
     *
     * @param recipientEmails   list of recipient emails
     */
    private void loadContactIQImages(ArrayList<String> recipientEmails) {
        // Fetch ContactIQ images for the salesforce recipients
        if (!recipientEmails.isEmpty() && RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            // Runs only when there are emails and the organization is Salesforce. The view model
            // is scoped to this fragment, so each load re-initializes the same instance with the
            // new email list and observes it again with the same observer and owner.
            ContactIQImageUrlViewModel contactIQImageUrlViewModel = ViewModelProviders.of(this).get(ContactIQImageUrlViewModel.class);
            contactIQImageUrlViewModel.init(recipientEmails);
            contactIQImageUrlViewModel.getContactIQImages().observe(this, mContactIQImageUrlObserver);
        }
    }
}
