/*
 * Lets the user search contacts in one of two sources, shows recent contacts while idle, and
 * offers to invite the typed text as an email address. Each query change restarts a search loader
 * that reads the shared fields mQuery and mSearchType when it is created. onLoadFinished fills the
 * adapter and asks a view model for image URLs, which an observer hands back to the adapter. Focus
 * changes on the toolbar SearchView switch between search mode and idle mode. Picks and invites go
 * to the host activity through Listener, so the host must implement both Listener and
 * RIQFragmentHost before attach.
 */
package com.android.common;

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

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the SearchView, click, focus, loader and list-item callbacks itself, so every event
 * handler here shares the same fields.
 */
@Deprecated
public class AddAttendeeFragment extends Fragment
        implements View.OnClickListener, View.OnFocusChangeListener,
        SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks,
        SearchResultsAdapter.SearchResultsViewHolder.Listener {

    /**
     * Used both as the Log tag and as the screen name passed to TrackingClient.logClick.
     */
    private static final String LOG_TAG = "AddAttendeeFragment";

    /**
     * Both loader ids belong to this fragment's LoaderManager, are dispatched by onCreateLoader
     * and onLoadFinished, and are destroyed in onDestroyView.
     */
    private static final int LOADER_ID_SEARCH_RESULTS = 0;
    private static final int LOADER_ID_RECENTS = 1;

    /**
     * Search type values go to ContactsSearchResultsLoader, to the adapter and to
     * Listener.onPersonClicked; onLoadFinished reads Recipient elements for this type.
     */
    private static final int SEARCH_TYPE_ADDRESS_BOOK = 0;
    /**
     * With this type, onLoadFinished reads the result list as CrmPersonDTO elements instead of
     * Recipient.
     */
    private static final int SEARCH_TYPE_SALESFORCE = 2;

    /**
     * Set in onAttach from the host context and only replaced while null, so a listener already
     * present is kept across re-attach.
     */
    private Listener mListener;

    private RIQFragmentHost mFragmentHost;

    private SearchResultsAdapter mAdapter;
    private SearchView mSearchView;
    private SearchView.SearchAutoComplete mSearchAutoCompleteView;
    private ImageView mSearchCloseButton;
    private View mSearchButton;
    private View mRecentContactsLabel;
    private RIQToolbarController mToolbarController;

    private View mContactTypeSelectorView;
    private TextView mAddressBookButton;
    private TextView mSalesforceContactsButton;
    private View mInviteAttendeeContainer;
    private TextView mInvalidEmailLabel;
    private TextView mValidEmailLabel;
    private TextView mValidEmailRequiredLabel;
    private ImageView mInviteAttendeeAddIcon;

    /**
     * Holds the SearchView's original hint color, captured before the hint is turned white, so
     * search mode can bring it back.
     */
    private int mDefaultHintTextColor;

    /**
     * Current query text, or null after the close button clears it; onCreateLoader reads it, so it
     * must be set before any restartLoader call.
     */
    private String mQuery;
    /**
     * Chosen by the two selector buttons and reset to the address-book type whenever search mode
     * is exited.
     */
    private int mSearchType = SEARCH_TYPE_ADDRESS_BOOK;

    /**
     * Built in onCreate and reused by updateInviteAttendeeLabel to bold the quoted part of the
     * invite label.
     */
    private CustomTypefaceSpan mCustomSpanBold;

    // Passes newly fetched ContactIQ image URLs (keyed by email) on to the adapter.
    private final Observer<Map<String, String>> mContactIQImageUrlObserver =
            new Observer<Map<String, String>>() {
                @Override
                public void onChanged(Map<String, String> emailToContactIQUrlMap) {
                    // A null map leaves the adapter's current image map as it is.
                    if (emailToContactIQUrlMap != null) {
                        mAdapter.setContactIQImageMap(emailToContactIQUrlMap);
                    }
                }
            };

    // region (Builder)
    //

    public AddAttendeeFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; all state starts from field defaults.
     */
    public static AddAttendeeFragment newInstance() {
        return new AddAttendeeFragment();
    }

    //
    // endregion

    // region (Lifecycle)
    //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener, otherwise attach fails with a
        // RuntimeException.
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
        // A host that is not an RIQFragmentHost fails here with a ClassCastException naming the
        // context.
        try {
            mFragmentHost = (RIQFragmentHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RIQFragmentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can clear the toolbar's default items.
        setHasOptionsMenu(true);
        // Resolving the typeface needs a context, so this runs in onCreate rather than a field
        // initializer.
        mCustomSpanBold = new CustomTypefaceSpan(TypefaceUtil.getInstance(getContext())
                .getTypeface(getString(R.string.font_primary_bold)));
    }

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

        // Initialize invite attendee area, update data depending on user query
        mInviteAttendeeContainer = view.findViewById(R.id.add_attendee_invite_container);
        mInviteAttendeeContainer.setOnClickListener(this);
        mInvalidEmailLabel = (TextView) view.findViewById(R.id.add_attendee_invite_invalid_email_label);
        mValidEmailLabel = (TextView) view.findViewById(R.id.add_attendee_invite_valid_email_label);
        mValidEmailRequiredLabel = (TextView) view.findViewById(R.id.add_attendee_invite_valid_email_required_label);
        mInviteAttendeeAddIcon = (ImageView) view.findViewById(R.id.add_attendee_invite_add_icon);

        // Kept local; only the adapter is used after layout.
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.add_attendee_recycler_view);
        mRecyclerView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        // Passes this fragment as the item listener, so row taps arrive in onItemClicked.
        mAdapter = new SearchResultsAdapter(getContext(), this, false);
        mRecyclerView.setAdapter(mAdapter);

        // Instantiate and set custom ToolBar View (SearchView)
        initToolbarController();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes default toolbar menu items
        menu.clear();
    }

    /**
     * A SearchView without focus and an empty query means idle mode, so recents are loaded;
     * otherwise the last query is run again.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.add_attendee_label);
        // A focused SearchView or an entered query means the user was mid-search, so the current
        // query is re-run instead of showing recents.
        if (!mSearchView.hasFocus() && TextUtils.isEmpty(mQuery)) {
            displayRecentContacts();
        } else {
            mRecentContactsLabel.setVisibility(View.GONE);
            // Rerunning onQueryTextChange clears the list, restarts the search when the query is
            // non-empty and refreshes the invite area.
            onQueryTextChange(mQuery);
        }

        // Dismiss keyboard after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted on a Handler created on the main thread, so the keyboard is dismissed 50
                // ms after onResume returns.
                KeyboardUtil.dismissKeyboard(getContext(), getView());
            }
        }, 50L);
    }

    @Override
    public void onDestroyView() {
        // The toolbar belongs to the host, so its custom search view is handed back before this
        // view is torn down.
        mToolbarController.resetToolbarView();
        // Destroying both loaders stops results from being delivered to adapter and views that no
        // longer exist.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_RECENTS);
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_SEARCH_RESULTS);
        super.onDestroyView();
    }
    //
    // endregion

    // region (UI Configuration)
    //

    /**
     * Initialize the custom ToolbarView for this fragment
     */
    private void initToolbarController() {
        // With no controller the SearchView is never inflated and mSearchView stays null, so
        // initSearchView and other null-checked callers skip their work.
        mToolbarController = mFragmentHost.getToolbarController();
        if (mToolbarController != null) {
            // Inflate the custom Toolbar View (containing SearchView UI elements)
            View toolbarView = RIQToolbarController.inflateToolbarView(getActivity(), R.layout.toolbar_search_view);
            mSearchView = (SearchView) toolbarView.findViewById(R.id.toolbar_search_view);

            // Initialize SearchView UI elements
            initSearchView();

            // Set custom View back to controller
            mToolbarController.customizeToolbarView(null, toolbarView);
        }
    }

    /**
     * Initialize the SearchView UI elements
     */
    private void initSearchView() {
        // Guards against a missing toolbar controller, which leaves mSearchView null.
        if (mSearchView == null) return;

        // Initialize the SearchView to always be expanded
        mSearchView.setIconified(false);

        // Set display state/attributes
        mSearchView.setQueryHint(getString(R.string.add_attendee_label));
        // Restores the query kept in mQuery when the view is rebuilt; false means no submit is
        // fired.
        mSearchView.setQuery(mQuery, false);

        // Set listeners
        mSearchView.setOnQueryTextListener(this);
        // Focus changes drive entering and leaving search mode through onFocusChange.
        mSearchView.setOnQueryTextFocusChangeListener(this);

        //
        // Remove underline and customize EditText sub-view
        //

        // Disable cursor drawables
        SearchViewUtil.disableCursorDrawable(mSearchView);

        // Disable selection action mode
        SearchViewUtil.disableTextSelectionActionMode(mSearchView);

        // Remove underline
        SearchViewUtil.hideSearchViewUnderline(getContext(), mSearchView);

        // SearchView padding
        SearchViewUtil.setSearchViewPadding(mSearchView, 0, 0, 0, 0);

        // SearchView margins
        SearchViewUtil.setSearchViewMargins(mSearchView, 0, 0, 0, 0);

        //
        // Customize the internal UI elements
        //

        try {
            // Use reflection to access private UI elements

            // Close Button
            Field searchViewCloseButtonField = SearchView.class.getDeclaredField("mCloseButton");
            // The close button is a private field of SearchView, so it is read by reflection; any
            // failure in this block is logged and the remaining customizations are skipped.
            searchViewCloseButtonField.setAccessible(true);
            mSearchCloseButton = (ImageView) searchViewCloseButtonField.get(mSearchView);

            // Set click listener and initial state
            mSearchCloseButton.setOnClickListener(this);
            // The button starts enabled only if a query is already present.
            setSearchCloseButtonEnabled(!TextUtils.isEmpty(mQuery));

            // Search EditText
            int textViewId = com.horcrux.svg.R.id.search_src_text;
            // Looks up the SearchView's internal text field by id so its colors and typeface can
            // be styled.
            mSearchAutoCompleteView = (SearchView.SearchAutoComplete) mSearchView.findViewById(textViewId);

            // Set text color
            int textColor = ContextCompat.getColor(getContext(), R.color.white);
            mSearchAutoCompleteView.setTextColor(textColor);

            // Keep the default hint color for search mode, use white otherwise
            mDefaultHintTextColor = mSearchAutoCompleteView.getCurrentHintTextColor();
            mSearchAutoCompleteView.setHintTextColor(textColor);

            // Set custom Typeface
            mSearchAutoCompleteView.setTypeface(TypefaceUtil.getInstance(getActivity())
                    .getTypeface(getContext().getString(R.string.font_primary_regular)));

        } catch (Exception e) {
            // A failure here leaves mSearchCloseButton or mSearchAutoCompleteView unset, which
            // later code checks for null.
            Log.e(LOG_TAG, "Error customizing SearchView button", e);
        }

        // Clear focus
        mSearchView.clearFocus();
    }

    /**
     * Sets the custom state of the SearchView Close Button View
     *
     * @param hasInputFocus whether the Close Button should be enabled and visible - depends on
     *                      whether the SearchView is in focus (i.e. whether the cursor is blinking)
     */
    private void setSearchCloseButtonEnabled(boolean hasInputFocus) {
        // Null when the reflective lookup failed, in which case the call does nothing.
        if (mSearchCloseButton != null) {
            mSearchCloseButton.setEnabled(hasInputFocus);
            // A transparent image hides the icon while the button keeps its place in the layout.
            mSearchCloseButton.setImageResource(hasInputFocus ?
                    R.drawable.ic_close_16_white : R.drawable.transparent);
        }
    }
    //
    // endregion

    // region (UI Input Listeners)
    //

    @Override
    public void onClick(View view) {
        // Ignores clicks once detached, since the branches below need a context and string
        // resources.
        if (!isAdded()) return;

        // The close button has no case of its own, so any unlisted id falls to the default branch.
        switch (view.getId()) {
            case R.id.add_attendee_search_button:
                if (mSearchView != null) {
                    mSearchView.setFocusable(true);
                    mSearchView.requestFocus();
                    KeyboardUtil.showKeyboard(getContext(), mSearchAutoCompleteView);
                }
                break;
            case R.id.add_attendee_address_book_button:
                // Selects the address-book source: this button gets the filled style and the other
                // gets the bordered style.
                mSearchType = SEARCH_TYPE_ADDRESS_BOOK;
                mAddressBookButton.setBackground(ContextCompat.getDrawable(
                        getContext(), R.drawable.shape_rounded_left_side_rect_science_blue));
                mAddressBookButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mSalesforceContactsButton.setBackground(ContextCompat.getDrawable(
                        getContext(), R.drawable.selector_bordered_right_side_background_white));
                mSalesforceContactsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.science_blue));
                mSearchView.setQueryHint(getString(R.string.add_attendee_search_hint_format,
                        getString(R.string.address_book)));
                // With a query present the search reloads right away; otherwise the next query's
                // loader picks up the new type.
                if (!TextUtils.isEmpty(mQuery)) {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_SEARCH_RESULTS, null, this);
                }
                break;
            case R.id.add_attendee_salesforce_contacts_button:
                // Mirror of the address-book branch with the roles of the two buttons swapped.
                mSearchType = SEARCH_TYPE_SALESFORCE;
                mAddressBookButton.setBackground(ContextCompat.getDrawable(
                        getContext(), R.drawable.selector_bordered_left_side_background_white));
                mAddressBookButton.setTextColor(ContextCompat.getColor(getContext(), R.color.science_blue));
                mSalesforceContactsButton.setBackground(ContextCompat.getDrawable(
                        getContext(), R.drawable.shape_rounded_right_side_rect_science_blue));
                mSalesforceContactsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mSearchView.setQueryHint(getString(R.string.add_attendee_search_hint_format,
                        getString(R.string.salesforce_contacts)));
                if (!TextUtils.isEmpty(mQuery)) {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_SEARCH_RESULTS, null, this);
                }
                break;
            case R.id.add_attendee_invite_container:
                // The invite area is visible for any non-empty query, but only a valid email
                // address reaches the listener.
                if (mListener != null && isValidEmail(mQuery)) {
                    mListener.onInviteEmailClicked(mQuery);
                }
                break;
            // SearchView Close Button
            default:
                TrackingClient.logClick("btn_cancel_search", LOG_TAG);

                // First tap with text only clears the query and keeps focus; a tap with an empty
                // query also hides the keyboard and drops focus, and onFocusChange then leaves
                // search mode.
                if (!TextUtils.isEmpty(mQuery)) {
                    mQuery = null;
                    mSearchView.setQuery(null, false);
                } else {
                    KeyboardUtil.dismissKeyboard(getActivity(), view);
                    setSearchCloseButtonEnabled(false);
                    mQuery = null;
                    mSearchView.setQuery(null, false);
                    mSearchView.setFocusable(false);
                    mSearchView.clearFocus();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // NOTE: Use same SearchView input/focus status to set custom icon/text color for Close Button
        // NOTE: setEnabled(boolean) should always be called from UI thread
        setSearchCloseButtonEnabled(hasFocus);
        // These views may be missing when the toolbar controller was null or the view is not built
        // yet.
        if (mSearchView != null && mSearchButton != null && mRecentContactsLabel != null) {
            if (hasFocus) {
                onSearchModeEntered();
                // Gaining focus with no query removes the recents from the list so search starts
                // empty.
                if (TextUtils.isEmpty(mQuery)) {
                    mAdapter.clear();
                }
            } else {
                // Losing focus while text remains keeps search mode and its results; only an empty
                // query returns to idle mode.
                if (TextUtils.isEmpty(mQuery)) {
                    onSearchModeExited();
                }
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Stored first because the loader created by restartLoader reads mQuery.
        mQuery = newText;
        mAdapter.clear();

        // Cancel any running contact search
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // A running load for an older query is cancelled before a new one starts.
        Loader searchLoader = loaderManager.getLoader(LOADER_ID_SEARCH_RESULTS);
        if (searchLoader != null) {
            searchLoader.cancelLoad();
        }

        // An empty query only clears the list and does not reload recents here.
        if (!TextUtils.isEmpty(newText)) {
            loaderManager.restartLoader(LOADER_ID_SEARCH_RESULTS, null, this);
        }
        updateInviteAttendeeLabel();
        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behavior.
        return false;
    }

    /**
     * Shows the invite area for any non-empty query, with one label for valid and another for
     * invalid email addresses, styled by the same email check used on click.
     */
    private void updateInviteAttendeeLabel() {
        if (!TextUtils.isEmpty(mQuery)) {
            mInviteAttendeeContainer.setVisibility(View.VISIBLE);
            // The label is built from a string format with the query inserted; the bold span runs
            // from the first double quote in the result to its end.
            String inviteAttendeeLabel = getString(R.string.add_attendee_invite_label_format, mQuery);

            // Invalid state: the invalid label and the requirement label are shown, the valid
            // label is cleared, and the icon uses its other drawable.
            if (!isValidEmail(mQuery)) {
                mInvalidEmailLabel.setText(UIUtil.getBoldedString(inviteAttendeeLabel,
                        mCustomSpanBold, inviteAttendeeLabel.indexOf("\""), inviteAttendeeLabel.length()));

                mInvalidEmailLabel.setVisibility(View.VISIBLE);

                mInviteAttendeeAddIcon.setImageDrawable(ContextCompat.getDrawable(
                        getContext(), R.drawable.ic_add_circle_outline_24_cadet_blue));

                mValidEmailLabel.setText("");
                mValidEmailRequiredLabel.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the labels' space, so switching between states
                // does not shift the layout.
                mValidEmailLabel.setVisibility(View.INVISIBLE);

            } else {
                // Valid Email State
                mInvalidEmailLabel.setText("");
                mInvalidEmailLabel.setVisibility(View.INVISIBLE);
                mValidEmailRequiredLabel.setVisibility(View.INVISIBLE);

                mInviteAttendeeAddIcon.setImageDrawable(ContextCompat.getDrawable(
                        getContext(), R.drawable.ic_add_circle_outline_24_biscay));

                mValidEmailLabel.setText(UIUtil.getBoldedString(inviteAttendeeLabel,
                        mCustomSpanBold, inviteAttendeeLabel.indexOf("\""), inviteAttendeeLabel.length()));
                mValidEmailLabel.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty or null query hides the whole invite area, including its space.
            mInviteAttendeeContainer.setVisibility(View.GONE);
        }
    }

    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    //
    // endregion

    // region (Search Mode State)
    //

    private void onSearchModeEntered() {
        // Brings back the hint color saved in initSearchView, so the hint is visible in search
        // mode.
        if (mSearchAutoCompleteView != null) {
            mSearchAutoCompleteView.setHintTextColor(mDefaultHintTextColor);
        }

        // The hint names the source currently chosen in mSearchType.
        mSearchView.setQueryHint(getString(R.string.add_attendee_search_hint_format,
                mSearchType == SEARCH_TYPE_ADDRESS_BOOK ? getString(R.string.address_book) :
                        getString(R.string.salesforce_contacts)));

        mSearchButton.setVisibility(View.GONE);
        mRecentContactsLabel.setVisibility(View.GONE);
        // The source selector appears only when the preference's isSalesforceOrganization() is
        // true; otherwise only the address-book type can be searched.
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            mContactTypeSelectorView.setVisibility(View.VISIBLE);
        }
    }

    private void onSearchModeExited() {
        // Leaving search mode always returns to the address-book type, so the next search starts
        // from that source.
        mSearchType = SEARCH_TYPE_ADDRESS_BOOK;
        if (mSearchAutoCompleteView != null) {
            mSearchAutoCompleteView.setHintTextColor(
                    ContextCompat.getColor(getContext(), R.color.white));
        }

        // Idle mode uses white hint text and the plain screen label as hint.
        mSearchView.setQueryHint(getString(R.string.add_attendee_label));

        mSearchButton.setVisibility(View.VISIBLE);
        mContactTypeSelectorView.setVisibility(View.GONE);

        // Display recent contacts
        displayRecentContacts();
    }

    /**
     * restartLoader, unlike initLoader, discards any earlier recents loader, so the list is
     * reloaded each time.
     */
    private void displayRecentContacts() {
        // Display recent contact searches
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_RECENTS,
                null, this);
    }
    //
    // endregion

    // region (Loader Callbacks)
    //

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loaders are created fresh on each restart, so each one captures mSearchType and mQuery
        // as they are at that moment.
        switch (id) {
            case LOADER_ID_SEARCH_RESULTS:
                return new ContactsSearchResultsLoader(getContext(), mSearchType, mQuery);
            case LOADER_ID_RECENTS:
                // Get recent contact search results
                return new ContactsSearchRecentsLoader(getContext(), 0, null);
        }
        // Any other id is a programming error and fails here.
        throw new IllegalArgumentException("unknown loader id " + id);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_SEARCH_RESULTS:
                // The element type of this raw list depends on mSearchType at delivery time, as
                // the branches below show.
                List recipientResults = (List) data;

                // Clears before filling so results never pile up on top of older rows.
                mAdapter.clear();
                if (recipientResults != null) {
                    mAdapter.setResultsList(recipientResults, mSearchType);

                    // Retrieve email addresses from recipients
                    ArrayList<String> emailAddresses = new ArrayList<>();
                    // Email addresses are collected in result order; any other search type
                    // collects none and so requests no images.
                    if (mSearchType == SEARCH_TYPE_ADDRESS_BOOK) {
                        Iterator<Recipient> iterator = recipientResults.iterator();
                        while (iterator.hasNext()) {
                            Recipient recipient = iterator.next();
                            emailAddresses.add(recipient.getEmail());
                        }
                    } else if (mSearchType == SEARCH_TYPE_SALESFORCE) {
                        Iterator<CrmPersonDTO> iterator = recipientResults.iterator();
                        while (iterator.hasNext()) {
                            CrmPersonDTO crmPerson = iterator.next();
                            emailAddresses.add(crmPerson.getEmail());
                        }
                    }

                    // Request ContactIQ images for these addresses
                    loadContactIQImages(emailAddresses);
                }
                break;
            case LOADER_ID_RECENTS:
                // Recents are always Recipient objects, whatever the current search type.
                List<Recipient> recentResults = (List<Recipient>) data;
                mAdapter.clear();
                // Null or empty recents hide the recents heading and leave the list empty.
                if (recentResults == null || recentResults.isEmpty()) {
                    mRecentContactsLabel.setVisibility(View.GONE);
                } else {
                    mRecentContactsLabel.setVisibility(View.VISIBLE);
                    // Display the set of recent contacts
                    mAdapter.setResultsList(new ArrayList<>(recentResults), SEARCH_TYPE_ADDRESS_BOOK);

                    // Retrieve email addresses from recipients
                    ArrayList<String> emailAddresses = new ArrayList<>();
                    Iterator<Recipient> iterator = recentResults.iterator();
                    while (iterator.hasNext()) {
                        Recipient recipient = iterator.next();
                        emailAddresses.add(recipient.getEmail());
                    }

                    // Request ContactIQ images for these addresses
                    loadContactIQImages(emailAddresses);
                }
                break;
        }
    }

    /**
     * Nothing to release, since the adapter keeps its own list.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Ignored
    }
    //
    // endregion

    // region (ContactIQ Image Loading + Observer)
    //

    private void loadContactIQImages(ArrayList<String> emailAddresses) {
        // Request ContactIQ image URLs (Salesforce organizations only)
        if (!emailAddresses.isEmpty()
                && RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            // Runs only for a non-empty list and when isSalesforceOrganization() is true;
            // ViewModelProviders returns the same view model for this fragment, which init fills
            // with the new addresses.
            ContactIQImageUrlViewModel model =
                    ViewModelProviders.of(this).get(ContactIQImageUrlViewModel.class);
            model.init(emailAddresses);
            // LiveData ignores re-adding the same observer for the same owner, so repeated loads
            // do not stack observers.
            model.getContactIQImages().observe(this, mContactIQImageUrlObserver);
        }
    }
    //
    // endregion

    // region (List Item Interaction Callbacks)
    //

    @Override
    public void onItemClicked(View view, int position) {
        // The position indexes the adapter's current list, which may hold recents or search
        // results; it is passed on with mSearchType.
        if (mListener != null) {
            mListener.onPersonClicked((AbstractDTO) mAdapter.getResultsList().get(position), mSearchType);
        }
    }

    @Override
    public void onMessageIconClicked(View view, int position) {
        // Not used in this fragment
    }
    //
    // endregion

    // region (Callbacks)
    //

    public interface Listener {
        /**
         * searchType is one of the SEARCH_TYPE values and tells the receiver what kind of object
         * person is.
         */
        void onPersonClicked(AbstractDTO person, int searchType);
        /**
         * Called only with a query that passed isValidEmail.
         */
        void onInviteEmailClicked(String email);
    }
    //
    // endregion

}
