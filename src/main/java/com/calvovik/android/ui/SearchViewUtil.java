package com.calvovik.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

/**
 * This class is used for workarounds to access private field(s) of {@link androidx.appcompat.widget.SearchView}.
 * It's pretty hacky because it uses reflection on private field(s).
 */
public class SearchViewUtil {

    /**
     * The Field handles are looked up once and cached for the life of the process; the lazy null
     * checks below have no synchronization, so these are meant to be touched from the UI thread.
     */
    private static Field sSearchEditFrameField;
    private static Field sSearchUnderlineField;
    private static Field sSearchSrcTextViewField;
    private static Field sSearchIconField;
    private static Field sCursorResField;

    /**
     * Disable the contextual action bar for text selection inside {@link SearchView}
     *
     * @param searchView The instance of {@link SearchView}
     * @return true on success, false otherwise
     */
    public static boolean disableTextSelectionActionMode(SearchView searchView) {
        try {
            // This lookup is shared with setSearchViewPadding; whichever method runs first fills
            // the cache.
            if (sSearchSrcTextViewField == null) {
                sSearchSrcTextViewField = SearchView.class.getDeclaredField("mSearchSrcTextView");
                sSearchSrcTextViewField.setAccessible(true);
            }
            // If the field exists but holds null, the next line throws a NullPointerException,
            // which this catch does not handle, unlike the padding and margin methods.
            final AutoCompleteTextView searchTextView = (AutoCompleteTextView) sSearchSrcTextViewField.get(
                    searchView);
            // Returning false from onCreateActionMode stops the selection action mode from being
            // created, so no copy/paste bar appears.
            searchTextView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Nothing to do.
                }
            });
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("SearchViewUtil", "Error disabling SearchView CAB", e);
            return false;
        }
    }

    /**
     * Disable the cursor drawable for cursor inside {@link SearchView}
     *
     * @param searchView The instance of {@link SearchView}
     * @return true on success, false otherwise
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public static boolean disableCursorDrawable(SearchView searchView) {
        try {
            if (sCursorResField == null) {
                // The field is declared on TextView, not on SearchView, so the lookup must use
                // TextView.class; getDeclaredField does not search superclasses.
                sCursorResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                sCursorResField.setAccessible(true);
            }
            // If search_src_text is missing from the layout, the cast succeeds on null and setInt
            // then throws a NullPointerException, which this catch does not handle.
            SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            // A resource ID of 0 means no drawable, so the cursor is left undrawn rather than
            // replaced.
            sCursorResField.setInt(searchTextView, 0); // Sets the cursor resource ID to 0
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("SearchViewUtil", "Error disabling cursor drawable", e);
            return false;
        }
    }

    /**
     * Hide the default icon from SearchView
     *
     * @param searchView The instance of {@link SearchView}
     * @return true on success, false otherwise
     */
    public static boolean hideSearchViewMagIcon(SearchView searchView) {
        try {
            if (sSearchIconField == null) {
                sSearchIconField = SearchView.class.getDeclaredField("mSearchHintIcon");
                sSearchIconField.setAccessible(true);
            }

            // Zero bounds keep the drawable object in place but make it draw nothing, so the
            // view's own use of the icon stays valid.
            Drawable searchIcon = (Drawable) sSearchIconField.get(searchView); // Collapse its bounds so it is not drawn
            if (searchIcon != null) {
                searchIcon.setBounds(0, 0, 0, 0);
            }
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("SearchViewUtil", "Error disabling SearchView icon", e);
            return false;
        }
    }

    /**
     * Hide the underline from SearchView
     *
     * @param context    Context instance
     * @param searchView The instance of {@link SearchView}
     * @return true on success, false otherwise
     */
    public static boolean hideSearchViewUnderline(Context context, SearchView searchView) {
        try {
            if (sSearchUnderlineField == null) {
                sSearchUnderlineField = SearchView.class.getDeclaredField("mSearchPlate");
                sSearchUnderlineField.setAccessible(true);
            }

            // The field name says plate while the cache is called underline; the underline is the
            // plate's background, which is why it is the background that gets cleared.
            View underlineView = (View) sSearchUnderlineField.get(searchView);
            underlineView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("SearchViewUtil", "Error disabling SearchView underline", e);
            return false;
        }
    }

    /**
     * Set SearchView text box padding
     *
     * @param searchView  The instance of {@link SearchView}
     * @param left        Left padding size to set
     * @param top         Top padding size to set
     * @param right       Right padding size to set
     * @param bottom      Bottom padding size to set
     * @return true on success, false otherwise
     */
    public static boolean setSearchViewPadding(SearchView searchView, int left, int top, int right, int bottom) {
        try {
            if (sSearchSrcTextViewField == null) {
                sSearchSrcTextViewField = SearchView.class.getDeclaredField("mSearchSrcTextView");
                sSearchSrcTextViewField.setAccessible(true);
            }
            final AutoCompleteTextView searchTextView =
                    (AutoCompleteTextView) sSearchSrcTextViewField.get(searchView);

            searchTextView.setPadding(left, top, right, bottom);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            Log.e("SearchViewUtil", "Error setting SearchView Padding", e);
            return false;
        }
    }

    /**
     * Set SearchView text box margin
     *
     * @param searchView The instance of {@link SearchView}
     * @param left       Left margin size to set
     * @param top        Top margin size to set
     * @param right      Right margin size to set
     * @param bottom     Bottom margin size to set
     * @return true on success, false otherwise
     */
    public static boolean setSearchViewMargins(SearchView searchView, int left, int top, int right, int bottom) {
        try {
            if (sSearchEditFrameField == null) {
                sSearchEditFrameField = SearchView.class.getDeclaredField("mSearchEditFrame");
                sSearchEditFrameField.setAccessible(true);
            }
            final LinearLayout searchEditFrameLayout = (LinearLayout) sSearchEditFrameField.get(searchView);
            // The cast assumes the edit frame sits in a LinearLayout parent. A different parent
            // type throws ClassCastException, which this catch does not handle.
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrameLayout.getLayoutParams();
            // The margins are changed in place without calling requestLayout, so they only take
            // effect on the next layout pass.
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            layoutParams.rightMargin = right;
            layoutParams.bottomMargin = bottom;
            return true;
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            Log.e("SearchViewUtil", "Error setting SearchView Margins", e);
            return false;
        }
    }
}
