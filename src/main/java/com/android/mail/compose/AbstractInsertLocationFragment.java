/*
 * Lets the user search for a place and hand it back through the Listener callback, with Places SDK
 * autocomplete in the host toolbar's search view. The lifecycle callbacks create the Places and
 * fused-location clients, build the list and the toolbar search view, and start a new autocomplete
 * session token each time the screen resumes. Each text change sends a predictions request, biased
 * to mBounds, that cancels the one before it. Predictions fill the adapter. When no query is
 * typed, recent place ids from shared preferences are fetched and shown. A last known location,
 * when permission allows, narrows mBounds to a box around the user and re-runs the current query.
 * Picking a result, the typed text or removing the selection reports back to mListener.
 */
package com.android.mail.compose;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.InsertLocationAdapter;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.SearchViewUtil;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.ui.UIUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.tracking.TrackingClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The adapter calls back into the holder Listener methods, and the toolbar search view sends text
 * and focus events here. The close button, the scope toggle, the permission prompt and the
 * raw-text row all share onClick.
 */
public abstract class AbstractInsertLocationFragment extends Fragment
        implements InsertLocationAdapter.InsertLocationViewHolder.Listener,
        SearchView.OnQueryTextListener,
        View.OnFocusChangeListener,
        View.OnClickListener {
    // Location constants and UI components
    private static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;
    /**
     * These two corners span every latitude and longitude, so a bias built from them does not
     * narrow results.
     */
    private static final LatLng BOUNDS_WORLD_SW = new LatLng(-90, -180);
    private static final LatLng BOUNDS_WORLD_NE = new LatLng(90, 180);
    /**
     * Starts as the whole world and is replaced only by updateBounds.
     */
    private LatLngBounds mBounds = new LatLngBounds(BOUNDS_WORLD_SW, BOUNDS_WORLD_NE);

    // UI components
    private View mEnableLocationServicesView;
    private View mSearchButton;
    private View mLocationSelectorView;
    private TextView mEverywhereButton, mNearMeButton, mAddSearchQueryView;
    private RIQToolbarController mToolbarController;
    private ImageView mSearchCloseButton;
    private SearchView.SearchAutoComplete mSearchAutoCompleteView;
    private TextView mAttributionsView;

    @ColorInt private int mDefaultHintTextColor;
    private SearchView mSearchView;

    // Data
    @Nullable private List<Place> mPlacesList = new ArrayList<>();
    /**
     * Cached recent places; displayRecentSearches fetches them only while this is empty, so they
     * load once per fragment instance.
     */
    private List<Place> mRecentPlaces = new ArrayList<>();
    /**
     * Read from the "selected_location" argument and passed to the adapter as the place shown as
     * selected.
     */
    private String mSelectedLocation;
    /**
     * The last text reported by the search view; it survives view recreation and is written back
     * into the search view in initSearchView.
     */
    private String mQuery;
    private InsertLocationAdapter mAdapter;
    /**
     * True after the Everywhere button is tapped; updateBounds then ignores the last location.
     */
    private boolean mUseEverywhereBounds;
    /**
     * Filled by mLocationSuccessListener and read only by updateBounds.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mLocationProviderClient;
    private PlacesClient mPlacesClient;
    /**
     * Replaced on every onResume; shared by autocomplete requests and the fetch made when a result
     * is tapped, so both belong to one session.
     */
    private AutocompleteSessionToken mSessionToken;
    /**
     * Holds the token of the newest autocomplete request so the next keystroke can cancel it.
     */
    private CancellationTokenSource mCancellationTokenSource;
    /**
     * This class never assigns it, and each use checks for null, so with no listener a tap on a
     * result or on the raw-text row does nothing.
     */
    protected Listener mListener;
    /**
     * Set in displayRecentSearches and cleared in mRecentsSuccessListener, so a second call cannot
     * start another batch of fetches while one is running.
     */
    private AtomicBoolean mRecentRequestInProgress = new AtomicBoolean(false);

    /** {@link CustomTypefaceSpan} for bolding the add-location label text **/
    private CustomTypefaceSpan mCustomSpanBold;
    private RIQLogTracer mLogTracer = new RIQLogTracer("InsertLocationFragment", 70);

    /**
     * Supplies the toolbar controller; assigned in onAttach.
     */
    private RIQFragmentHost mFragmentHost;

    // Callbacks
    @Override
    public void onAttach(Context context) {
        // The host activity must implement RIQFragmentHost; otherwise attaching fails at once with
        // a message naming the context.
        try {
            mFragmentHost = (RIQFragmentHost) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement RIQFragmentHost");
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can empty the menu.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            mSelectedLocation = args.getString("selected_location");
        }
        // Both clients are created before any view exists, because configureLocationProvider below
        // may already ask for a location.
        mPlacesClient = Places.createClient(requireContext());
        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireContext());
        // Fetches the last location early if permission is already granted; the result arrives
        // through mLocationSuccessListener.
        configureLocationProvider();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("InsertLocationFragment");
        View rootView = inflater.inflate(R.layout.fragment_insert_location, container, false);

        // The bold span is built once per view and reused for every raw-text label in
        // onQueryTextChange.
        mCustomSpanBold = new CustomTypefaceSpan(
                TypefaceUtil.getInstance(requireContext()).getTypeface(
                        getString(R.string.font_primary_bold)));

        mAttributionsView = rootView.findViewById(R.id.insert_location_attributions);

        mSearchButton = rootView.findViewById(R.id.insert_location_search_button);
        mSearchButton.setOnClickListener(this);

        mLocationSelectorView = rootView.findViewById(R.id.insert_location_selector_layout);
        mNearMeButton = rootView.findViewById(R.id.insert_location_near_me_button);
        mNearMeButton.setOnClickListener(this);

        mEverywhereButton = rootView.findViewById(R.id.insert_location_everywhere_button);
        mEverywhereButton.setOnClickListener(this);

        mEnableLocationServicesView = rootView.findViewById(
                R.id.insert_location_enable_location_services_container);
        View enableLocationButton = rootView.findViewById(R.id.enable_location_services_button);
        enableLocationButton.setOnClickListener(this);

        mAddSearchQueryView = rootView.findViewById(R.id.insert_location_raw_text);
        mAddSearchQueryView.setOnClickListener(this);

        // Init default UI state
        RecyclerView mInsertLocationRecyclerView = rootView.findViewById(
                R.id.insert_location_recycler_view);
        mInsertLocationRecyclerView.setLayoutManager(
                new WorkaroundLinearLayoutManager(requireContext()));
        // The adapter calls back to this fragment and starts with the selected location
        // highlighted.
        mAdapter = new InsertLocationAdapter(this, mSelectedLocation);
        mInsertLocationRecyclerView.setAdapter(mAdapter);

        // Runs last, after mSearchButton and the other views exist, because setting up the search
        // view can trigger focus callbacks that use them.
        initToolbarController();
        return rootView;
    }

    /**
     * Replaces the host toolbar content with a search view. Without a controller nothing is set up
     * and mSearchView stays null, which the other methods check for.
     */
    private void initToolbarController() {
        mToolbarController = mFragmentHost.getToolbarController();
        if (mToolbarController == null) {
            return;
        }
        // Resets first so toolbar views from an earlier screen are removed before the search view
        // is added.
        mToolbarController.resetToolbarView();

        View riqToolbarSearchView =
                RIQToolbarController.inflateToolbarView(
                        getActivity(), R.layout.toolbar_search_view);
        mSearchView = riqToolbarSearchView.findViewById(R.id.toolbar_search_view);
        initSearchView();
        mToolbarController.customizeToolbarView(null, riqToolbarSearchView);
    }

    /**
     * Expands the search view, restores the saved query and routes text and focus events here,
     * then styles it.
     */
    private void initSearchView() {
        if (mSearchView == null) { return; }
        mSearchView.setIconified(false);
        mSearchView.setQueryHint(getString(R.string.compose_email_insert_location));
        // The query is restored without submitting it.
        mSearchView.setQuery(mQuery, /* submit= */ false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(this);

        SearchViewUtil.disableCursorDrawable(mSearchView);
        SearchViewUtil.disableTextSelectionActionMode(mSearchView);
        SearchViewUtil.hideSearchViewUnderline(getContext(), mSearchView);
        SearchViewUtil.setSearchViewPadding(mSearchView, 0, 0, /* right= */ 0, 0);
        SearchViewUtil.setSearchViewMargins(mSearchView, 0, 0, /* right= */ 0, 0);

        // The close button is a private field of the support SearchView, so it is read by
        // reflection. Any failure is caught and logged, and setup still goes on to clear the focus
        // below.
        try {
            Field searchCloseButtonField = SearchView.class.getDeclaredField("mCloseButton");
            searchCloseButtonField.setAccessible(true);
            mSearchCloseButton = (ImageView) searchCloseButtonField.get(mSearchView);
            mSearchCloseButton.setOnClickListener(this);
            // The close button only shows when there is text to clear.
            setSearchCloseButtonEnabled(!TextUtils.isEmpty(mQuery));

            mSearchAutoCompleteView = mSearchView.findViewById(
                    com.horcrux.svg.R.id.search_src_text);
            mSearchAutoCompleteView.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.white));
            // The default hint color is saved before it is set to white so onSearchModeEntered can
            // restore it.
            mDefaultHintTextColor = mSearchAutoCompleteView.getCurrentHintTextColor();
            mSearchAutoCompleteView.setHintTextColor(
                    ContextCompat.getColor(requireContext(), R.color.white));
        } catch (Exception e) {
            mLogTracer.log(2, e, "Error customizing SearchView button");
        }
        // Clears the focus so the screen opens in its non-search state with recents shown.
        mSearchView.clearFocus();
    }

    /**
     * Disables the close button and swaps in a transparent image instead of hiding it, so the
     * button keeps its space in the layout.
     */
    private void setSearchCloseButtonEnabled(boolean enabled) {
        if (mSearchCloseButton != null){
            mSearchCloseButton.setEnabled(enabled);
            mSearchCloseButton.setImageResource(enabled
                    ? R.drawable.ic_close_16_white
                    : R.drawable.transparent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already added so the toolbar shows only the search view.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.compose_email_insert_location_title);
        // A new token starts a new autocomplete session each time the screen becomes visible.
        mSessionToken = AutocompleteSessionToken.newInstance();
        // Without coarse location permission the enable prompt is shown and no recents or
        // predictions load from here.
        if (!hasLocationPermissions()) {
            mEnableLocationServicesView.setVisibility(View.VISIBLE);
        } else {
            mEnableLocationServicesView.setVisibility(View.GONE);
            // With the search view unfocused the recents list is shown; with it focused the saved
            // query is sent again, which also refreshes results under the new session token.
            if (mSearchView == null || !mSearchView.hasFocus()) {
                displayRecentSearches();
            } else {
                onQueryTextChange(mQuery);
            }
        }
        // Dismiss the keyboard shortly after resuming
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Posted with a 50 ms delay rather than called directly, so it runs after
                        // the current resume pass has finished.
                        KeyboardUtil.dismissKeyboard(requireContext(), getView());
                    }
                },
                /* delay millis= */ 50);
    }

    @Override
    public void onDestroyView() {
        // Removes the injected search view so the host toolbar is back to normal after this
        // screen.
        if (mToolbarController != null) {
            mToolbarController.resetToolbarView();
        }
        // The keyboard is dismissed before super.onDestroyView runs, while getView still returns
        // this fragment's view.
        KeyboardUtil.dismissKeyboard(requireContext(), getView());
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Needs a single granted result for this request code. Recents are not loaded here; they
        // come later through updateLocation once the location arrives.
        if (requestCode == ACCESS_FINE_LOCATION_REQUEST_CODE && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mEnableLocationServicesView.setVisibility(View.GONE);

            configureLocationProvider();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing without coarse permission. Otherwise it asks for the last known location, and
     * the listener is tied to the activity so it is dropped when the activity stops.
     */
    @SuppressLint("MissingPermission")  // Permission is checked, but Android Studio doesn't catch it
    private void configureLocationProvider() {
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mLocationProviderClient != null) {
            mLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(requireActivity(), mLocationSuccessListener);
        }
    }

    /**
     * Stores the location, which may be null when none is known, and updates the bounds. In Near
     * me mode it sends the current query again so predictions use the new bias.
     */
    private OnSuccessListener<Location> mLocationSuccessListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            mLastLocation = location;
            updateLocation();

            if (!mUseEverywhereBounds) {
                // Trigger an autocomplete call, since we have location permissions
                onQueryTextChange(mQuery);
            }
        }
    };

    private void updateLocation() {
        // The bounds are updated first, so recents and any query run afterward use the new box.
        updateBounds();
        // Recents only replace the list when no query is typed and the search view is unfocused,
        // so search results on screen are kept.
        if (TextUtils.isEmpty(mQuery) && (mSearchView == null || !mSearchView.hasFocus())) {
            displayRecentSearches();
        }
    }

    private void updateBounds() {
        // In Near me mode with no known location, mBounds keeps its previous value.
        if (mUseEverywhereBounds) {
            mBounds = new LatLngBounds(BOUNDS_WORLD_SW, BOUNDS_WORLD_NE);

        } else if (mLastLocation != null) {
            // Bias results to a small lat/lng box around the last known location.
            LatLng southwest = new LatLng(
                    mLastLocation.getLatitude() - 0.043478,
                    mLastLocation.getLongitude() - 0.043478);
            // Each corner is moved by the same offset in latitude and longitude. For a location at
            // 40.0, -74.0 the box runs from 39.956522, -74.043478 to 40.043478, -73.956522.
            LatLng northeast = new LatLng(
                    mLastLocation.getLatitude() + 0.043478,
                    mLastLocation.getLongitude() + 0.043478);
            // LatLngBounds expects the southwest corner first, which holds here because the offset
            // is subtracted for southwest and added for northeast.
            mBounds = new LatLngBounds(southwest, northeast);
        }
    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus) {
        // This runs before the null check so the close button follows focus even when the search
        // view was not set up.
        setSearchCloseButtonEnabled(hasFocus);
        if (mSearchView == null || mSearchButton == null) { return; }

        // Gaining focus enters search mode and, with an empty query, clears the recents list.
        // Losing focus leaves search mode only when no text is left, so typed results stay
        // visible.
        if (hasFocus) {
            onSearchModeEntered();
            if (TextUtils.isEmpty(mQuery)) {
                mAdapter.clear();
                mPlacesList.clear();
            }
        } else if (TextUtils.isEmpty(mQuery)){
            onSearchModeExited();
        }
    }

    /**
     * Clears the selection highlight, restores the normal hint color and swaps the search button
     * for the Near me / Everywhere selector.
     */
    private void onSearchModeEntered() {
        mAdapter.updateSelectedPlace(null);

        // Uses the color saved in initSearchView; the search view's hint color was overridden to
        // white there.
        mSearchAutoCompleteView.setHintTextColor(mDefaultHintTextColor);
        mSearchView.setQueryHint(
                getString(R.string.search_places_toolbar_title_format, ""));

        mSearchButton.setVisibility(View.GONE);
        mLocationSelectorView.setVisibility(View.VISIBLE);
    }

    /**
     * Goes back to the browse state, with the white hint, the search button and the recent places.
     * The selected location is marked again.
     */
    private void onSearchModeExited() {
        mSearchAutoCompleteView.setHintTextColor(
                ContextCompat.getColor(requireContext(), R.color.white));
        mSearchView.setQueryHint(getString(R.string.compose_email_insert_location));

        mSearchButton.setVisibility(View.VISIBLE);
        mLocationSelectorView.setVisibility(View.GONE);
        mAddSearchQueryView.setVisibility(View.GONE);
        // The cached recents are shown at once. If permission allows, displayRecentSearches then
        // fetches them only while the cache is still empty.
        mAdapter.setPlacesList(mRecentPlaces, /* isSearchResults= */ false);
        mAdapter.updateSelectedPlace(mSelectedLocation);
        // Checks the coarse permission only.
        if (hasLocationPermissions()) { displayRecentSearches(); }
    }

    private boolean hasLocationPermissions() {
        return ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks that arrive after the fragment is detached, because each branch needs a
        // context.
        if (!isAdded()) {
            return;
        }

        // The bundle is filled with the query, but none of the branches below read it.
        Bundle analyticsProperties = new Bundle(1);
        analyticsProperties.putString("query", mQuery);

        switch (v.getId()) {
            case R.id.insert_location_everywhere_button:
                mNearMeButton.setBackground(
                    ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.selector_bordered_left_side_background_white));
                mNearMeButton.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.science_blue));

                mEverywhereButton.setBackground(
                        ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.shape_rounded_right_side_rect_science_blue));
                mEverywhereButton.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.white));

                // The everywhere flag is set before updateBounds so the world box is used. The
                // query is then sent again with that bias.
                mUseEverywhereBounds = true;
                updateBounds();
                // An empty query clears the list instead of sending a request.
                onQueryTextChange(mQuery);
                break;
            case R.id.insert_location_near_me_button:
                mNearMeButton.setBackground(
                        ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.shape_rounded_left_side_rect_science_blue));
                mNearMeButton.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.white));

                mEverywhereButton.setBackground(
                        ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.selector_bordered_right_side_background_white));
                mEverywhereButton.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.science_blue));

                // Clearing the flag alone does not re-run the search. configureLocationProvider
                // fetches a location, and its success listener then sends the query again with the
                // local box. Without permission, the bounds stay as they were.
                mUseEverywhereBounds = false;
                configureLocationProvider();
                break;
            case R.id.enable_location_services_button:
                // The request code is matched in onRequestPermissionsResult.
                requestPermissions(
                        new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        ACCESS_FINE_LOCATION_REQUEST_CODE);
                break;
            case R.id.insert_location_search_button:
                // Focusing the search view enters search mode through onFocusChange; the keyboard
                // is then shown for its text field.
                if (mSearchView != null) {
                    mSearchView.setFocusable(true);
                    mSearchView.requestFocus();
                    KeyboardUtil.showKeyboard(requireContext(), mSearchAutoCompleteView);
                }
                break;
            // Inserts the typed text as the location name with no address and closes the screen.
            // Nothing happens if there is no listener.
            case R.id.insert_location_raw_text:
                if (mListener != null) {
                    mListener.onLocationInserted(
                        /* locationName= */ mQuery, /* locationAddress= */ null);
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            // Handles the toolbar close button from initSearchView and any other view using this
            // listener. The first tap clears the text. A tap with no text also dismisses the
            // keyboard and drops focus, which leaves search mode through onFocusChange.
            default:
                TrackingClient.logClick(
                        "btn_cancel_search", "InsertLocationFragment");
                if (!TextUtils.isEmpty(mQuery))  {
                    mQuery = null;
                    mSearchView.setQuery(mQuery, false);
                } else {
                    // The close button is disabled before the focus is cleared.
                    KeyboardUtil.dismissKeyboard(requireActivity(), v);
                    setSearchCloseButtonEnabled(false);
                    mQuery = null;
                    mSearchView.setQuery(mQuery, false);
                    mSearchView.setFocusable(false);
                    mSearchView.clearFocus();
                }
                break;
        }
    }

    /**
     * Shows the given message in the coral color over this fragment's view.
     */
    private void showSnackBar(int messageResId, int length) {
        SnackbarUtil.makeAndShowSimpleSnackbar(
                requireContext(),
                getView(),
                getString(messageResId),
                R.color.coral_minus1,
                length);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing, because results already follow each keystroke through
        // onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The query is stored before anything else, because the bounds and location callbacks
        // re-run it later from this field.
        mQuery = query;
        // Hides and clears the attribution text on every change.
        toggleAttributions(false, "");
        if (!TextUtils.isEmpty(query)) {
            // Cancels the previous request so an older, slower response cannot overwrite newer
            // predictions.
            if (mCancellationTokenSource != null) {
                mCancellationTokenSource.cancel();
            }
            mCancellationTokenSource = new CancellationTokenSource();

            // The current mBounds acts only as a bias, so results outside the box can still
            // appear.
            RectangularBounds rectangularBounds =
                    RectangularBounds.newInstance(mBounds);

            FindAutocompletePredictionsRequest request =
                    FindAutocompletePredictionsRequest.builder()
                            .setLocationBias(rectangularBounds)
                            .setSessionToken(mSessionToken)
                            .setQuery(query)
                            .setCancellationToken(mCancellationTokenSource.getToken())
                            .build();

            if (mPlacesClient != null) {
                // Both listeners are tied to the activity, so callbacks stop when it stops.
                mPlacesClient.findAutocompletePredictions(request)
                        .addOnSuccessListener(requireActivity(), mAutocompleteSuccessListener)
                        .addOnFailureListener(requireActivity(), mAutocompleteFailureListener);
            } else {
                mLogTracer.log(64, "Places client is null");
            }
            // Also offers the raw text itself as a choice, whether or not any predictions come
            // back.
            mAddSearchQueryView.setVisibility(View.VISIBLE);
            // The bold span runs from the first double quote in the formatted label to its end.
            // For a label such as Add "Cafe", that is indices 4 to 10.
            String addSearchQuery = getString(R.string.search_places_add_location_label_format, mQuery);
            mAddSearchQueryView.setText(
                    UIUtil.getBoldedString(
                            addSearchQuery,
                            mCustomSpanBold,
                            addSearchQuery.indexOf('\"'),
                            addSearchQuery.length()));
        } else {
            // An empty query hides the raw-text row and clears both the adapter and the cached
            // predictions.
            mAddSearchQueryView.setVisibility(View.GONE);
            mAdapter.clear();
            mPlacesList.clear();
        }
        return true;
    }

    /**
     * Passes the predictions from a response to updateAutocompleteLocations.
     */
    private OnSuccessListener<FindAutocompletePredictionsResponse> mAutocompleteSuccessListener = new OnSuccessListener<FindAutocompletePredictionsResponse>() {
        @Override
        public void onSuccess(FindAutocompletePredictionsResponse response) {
            updateAutocompleteLocations(response.getAutocompletePredictions());
        }
    };

    private OnFailureListener mAutocompleteFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            // On failure, shows a short error and empties the result list so stale predictions are
            // not left on screen.
            showSnackBar(R.string.compose_email_insert_location_error_place_id, Snackbar.LENGTH_SHORT);
            mPlacesList.clear();
            mAdapter.setPlacesList(mPlacesList, /* isSearchResults= */ true);
        }
    };

    /**
     * Turns each prediction into a Place holding only id, name and address. The list is replaced
     * in place and passed to the adapter as search results.
     */
    private void updateAutocompleteLocations(List<AutocompletePrediction> predictions) {
        mPlacesList.clear();
        for (AutocompletePrediction prediction : predictions) {
            // A null style means the text comes back without highlight spans for matched
            // characters.
            String address = prediction.getFullText(null).toString();
            String name = prediction.getPrimaryText(null).toString();

            // The full text becomes the address and the primary text becomes the name. These are
            // what onPlaceItemClick later reports.
            Place place = Place.builder()
                    .setId(prediction.getPlaceId())
                    .setAddress(address)
                    .setName(name)
                    .build();
            mPlacesList.add(place);
        }
        mAdapter.setPlacesList(mPlacesList, /* isSearchResults= */ true);
    }

    /**
     * Builds a fetch for the address, name and id fields. It returns null when there is no Places
     * client, so callers must check.
     */
    @Nullable
    private Task<FetchPlaceResponse> getPlaceByIdTask(String placeId, boolean useSessionToken) {
        FetchPlaceRequest.Builder requestBuilder =
                FetchPlaceRequest.builder(
                        placeId,
                        Arrays.asList(Place.Field.ADDRESS, Place.Field.NAME, Place.Field.ID)
                );
        // The session token is added only for user picks, which close the autocomplete session.
        // Recent lookups call with false.
        if (useSessionToken) {
            requestBuilder.setSessionToken(mSessionToken);
        }
        FetchPlaceRequest request = requestBuilder.build();
        if (mPlacesClient != null) {
            return mPlacesClient.fetchPlace(request);
        } else {
            mLogTracer.log(2, "Places client is null");
        }
        return null;
    }

    @Override
    public void onPlaceItemClick(Place place) {
        // The name and address reported come from the tapped item, not from the fetch, whose
        // success listener does nothing. The fetch only needs to be sent; its result is not used.
        if (mListener != null && place != null) {
            Task<FetchPlaceResponse> task = getPlaceByIdTask(place.getId(), true);
            if (task != null) {
                // Nothing continues unless a task came back, so with no Places client a tap does
                // nothing.
                task.addOnSuccessListener(mPlaceSuccessListener);

                // The tapped place is saved to the recent searches that displayRecentSearches
                // later reads.
                RIQDefaultSharedPreferences.getInstance(requireContext())
                        .updateRecentSearches(place);

                TrackingClient.logEvent(
                        "search_location_item_clicked", "InsertLocationFragment");
                // A null name is reported as an empty string; the address is passed as given.
                mListener.onLocationInserted(
                        place.getName() == null ? "" : place.getName(), place.getAddress());
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onSelectedPlaceRemoved() {
        // Clears both the local selection and the adapter highlight, then reports an empty name
        // with no address.
        mSelectedLocation = null;
        mAdapter.updateSelectedPlace(/* placeId= */ null);

        if (mListener != null) {
            mListener.onLocationInserted("", null);
        }
    }

    /**
     * Receives the fetch started in onPlaceItemClick.
     */
    private OnSuccessListener<FetchPlaceResponse> mPlaceSuccessListener = new OnSuccessListener<FetchPlaceResponse>() {
        @Override
        public void onSuccess(FetchPlaceResponse response) {
            // no-op
        }
    };

    private void displayRecentSearches() {
        ArrayList<String> recentPlaceIds =
                RIQDefaultSharedPreferences.getInstance(requireContext()).getRecentSearches();
        // The compareAndSet runs first, so the flag is set even when the cache is already full or
        // there are no saved ids.
        if (mRecentRequestInProgress.compareAndSet(false, true)
                && mRecentPlaces.isEmpty()
                && !recentPlaceIds.isEmpty()) {
            @SuppressWarnings("unchecked")
            Task<FetchPlaceResponse>[] fetchPlaceResponseTasks =
                    new Task[recentPlaceIds.size()];
            // One fetch per saved id, without a session token. Each array slot matches the
            // position of its id.
            for (int i = 0; i < recentPlaceIds.size(); i++) {
                String placeId = recentPlaceIds.get(i);
                fetchPlaceResponseTasks[i] = getPlaceByIdTask(placeId, /* useSessionToken= */ false);
            }
            // whenAllComplete succeeds even when single fetches fail, so the listener gets every
            // task and checks each one.
            Tasks.whenAllComplete(fetchPlaceResponseTasks)
                    .addOnSuccessListener(mRecentsSuccessListener);
        }
    }

    /**
     * Rebuilds the recents cache from the finished fetches and shows it if the user is not
     * searching. It then clears the in-progress flag.
     */
    private OnSuccessListener<List<Task<?>>> mRecentsSuccessListener =
            new OnSuccessListener<List<Task<?>>>() {
                @Override
                public void onSuccess(List<Task<?>> taskResponses) {
                    if (taskResponses != null) {
                        // The cache is cleared before refilling so entries are not duplicated.
                        mRecentPlaces.clear();
                        for (Task<?> taskResponse : taskResponses) {
                            try {
                                // getResult throws for a failed task. That place is logged and
                                // skipped, and the rest are still added.
                                Object responseResult = taskResponse.getResult();
                                if (responseResult instanceof FetchPlaceResponse) {
                                    FetchPlaceResponse fetchPlaceResponse =
                                            (FetchPlaceResponse) responseResult;
                                    mRecentPlaces.add(fetchPlaceResponse.getPlace());
                                }
                            } catch (Exception e) {
                                // A failed place is left out, so the list can hold fewer places
                                // than there are saved ids.
                                mLogTracer.log(2, e, "Place request failed");
                            }
                        }
                    }

                    // Same check as in updateLocation, so recents that arrive late do not replace
                    // search results.
                    if ((mSearchView == null || !mSearchView.hasFocus())
                            && TextUtils.isEmpty(mQuery)) {
                        mAdapter.setPlacesList(mRecentPlaces, /* isSearchResults= */ false);
                    }
                    // Cleared only after the list update, so a later call can fetch again while
                    // the cache is empty.
                    mRecentRequestInProgress.set(false);
                }
            };

    /**
     * Sets the visibility and contents of the {@link #mAttributionsView}.
     * 
     * @param visible Whether the attributions view should be visible
     * @param attributions The attribution text, if available
     */
    private void toggleAttributions(final boolean visible, final CharSequence attributions) {
        // The visible text is parsed as HTML; hiding clears the text as well.
        if (visible) {
            mAttributionsView.setText(Html.fromHtml(attributions.toString()));
            mAttributionsView.setVisibility(View.VISIBLE);
        } else {
            mAttributionsView.setText("");
            mAttributionsView.setVisibility(View.GONE);
        }
    }

    /**
     * Gets the chosen location. An empty name with a null address means the selection was removed;
     * the raw-text choice sends the query with a null address.
     */
    public interface Listener {
        void onLocationInserted(String locationName, String locationAddress);
    }
}
