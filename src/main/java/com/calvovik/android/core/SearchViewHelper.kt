/*
 * Configures an AppCompat SearchView and relays its query text and focus changes to a Listener.
 * Until initSearchView runs, the view fields are null and every method does nothing beyond calling
 * the listener. initSearchView stores the view and registers this object as query, focus and
 * close-button listener. It also looks up the inner text field and close button that the focus
 * handler and requestFocus later act on. On focus the close button is enabled and shown and the
 * hint is dimmed; without focus the button shows a transparent image and is disabled.
 */
package com.calvovik.android.core

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.core.content.ContextCompat
import com.calvovik.android.R
import com.calvovik.android.ui.KeyboardUtil
import com.calvovik.android.ui.SearchViewUtil
import com.calvovik.android.ui.TypefaceUtil

class SearchViewHelper(
    private val listener: Listener?
) : SearchView.OnQueryTextListener, View.OnFocusChangeListener, View.OnClickListener {

    interface Listener {
        fun onFilterChanged(query: String)
        fun onFocusChanged(hasFocus: Boolean)
    }

    private var searchAutoCompleteView: SearchAutoComplete? = null
    private var searchCloseButton: ImageView? = null
    private var searchView: SearchView? = null

    /**
     * Returning false leaves submit to the SearchView's default handling.
     */
    override fun onQueryTextSubmit(query: String?) = false
    /**
     * A null text is reported as an empty string; returning true marks the change as handled.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        listener?.onFilterChanged(newText ?: "")
        return true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        setSearchCloseButtonEnabled(hasFocus)
        setHintColor(hasFocus)
        listener?.onFocusChanged(hasFocus)
    }

    /**
     * Close-button clicks clear the query without submitting and drop focus, which runs
     * onFocusChange with false if the view had focus.
     */
    override fun onClick(v: View?) {
        searchView?.setQuery(null, false)
        searchView?.clearFocus()
    }

    fun initSearchView(searchView: SearchView?, filterQuery: String?, queryHint: String) {
        this.searchView = searchView
        searchView?.let {
            val context: Context = searchView.context
            // Not iconified means the view is expanded, so the text field shows at once.
            searchView.isIconified = false
            searchView.queryHint = queryHint
            // The initial query is set before this object is registered as text listener, so it is
            // not reported through onFilterChanged.
            searchView.setQuery(filterQuery, /* submit */ false)
            searchView.setOnQueryTextListener(this)
            searchView.setOnQueryTextFocusChangeListener(this)
            SearchViewUtil.disableCursorDrawable(searchView)
            SearchViewUtil.disableTextSelectionActionMode(searchView)
            SearchViewUtil.hideSearchViewUnderline(searchView.context, searchView)
            SearchViewUtil.setSearchViewPadding(
                searchView,
                /* startPadding */ 0,
                /* topPadding */ 0,
                /* endPadding */ 0,
                /* bottomPadding */ 0
            )
            SearchViewUtil.setSearchViewMargins(
                searchView,
                /* startMargin */ 0,
                /* topMargin */ 0,
                /* endMargin */ 0,
                /* bottomMargin */ 0
            )

            try {
                // Find the clear button and handle its clicks.
                val closeButtonIcon = SearchView::class.java.getDeclaredField("mCloseButton")
                closeButtonIcon.isAccessible = true
                searchCloseButton = closeButtonIcon.get(searchView) as ImageView
                searchCloseButton?.setOnClickListener(this)

                // Set the input typeface and text color.
                searchAutoCompleteView = searchView.findViewById(R.id.search_src_text)
                searchAutoCompleteView?.typeface = TypefaceUtil.getInstance(context)
                    .getTypeface(context.getString(R.string.font_primary_regular))
                searchAutoCompleteView?.setTextColor(ContextCompat.getColor(context, R.color.white))
                // Both start in the focused look until the first focus change sets them from the
                // real focus.
                setHintColor(true)
                setSearchCloseButtonEnabled(true)
            } catch (e: Exception) {
                Log.e("SearchViewHelper", "Error customizing SearchView button", e)
            }
        }
    }

    fun clearFocus() {
        searchView?.clearFocus()
    }

    /**
     * Does nothing if the text field was not found during initSearchView.
     */
    fun requestFocus() {
        searchAutoCompleteView?.apply {
            requestFocus()
            KeyboardUtil.showKeyboard(context, this)
        }
    }

    /**
     * The hint uses the half transparent white while focused and plain white otherwise.
     */
    private fun setHintColor(hasFocus: Boolean) {
        searchAutoCompleteView?.apply {
            setHintTextColor(
                ContextCompat.getColor(
                    context,
                    if (hasFocus) R.color.white_half_transparent else R.color.white
                )
            )
        }
    }

    /**
     * Swapping in a transparent image hides the icon while the button keeps its place in the
     * layout.
     */
    private fun setSearchCloseButtonEnabled(hasFocus: Boolean) {
        searchCloseButton?.isEnabled = hasFocus
        searchCloseButton?.setImageResource(
            if (hasFocus) R.drawable.ic_close_16_white else R.drawable.transparent
        )
    }
}
