/*
 * Shows the buildings available to one calendar account, loaded through a BuildingsViewModel
 * shared across the activity. The account comes from the fragment arguments set by newInstance.
 * onViewCreated hands the account to the view model and observes its list, whose status switches
 * between the progress bar, the list and the error view. A search field in the toolbar writes its
 * query into the same view model, and tapping a building replaces this screen with that building's
 * rooms.
 */
package com.android.calendar.event.rooms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvovik.android.R
import com.calvovik.android.core.SearchViewHelper
import com.calvovik.android.data.AppExecutors
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.Resource
import com.calvovik.android.databinding.MeetingRoomListFragmentBinding
import com.calvovik.android.di.activityViewModel
import com.calvovik.android.ui.SupportFragmentUtil

/**
 * Lists the buildings of the calendar account's organization, filtered by a search in the toolbar;
 * picking one opens its rooms.
 */
class BuildingsListFragment : Fragment(), BuildingsAdapter.Listener, SearchViewHelper.Listener {

    /**
     * Scoped to the activity, so its filter and data outlive this fragment's view and are still
     * there when this screen is shown again.
     */
    private val buildingsViewModel: BuildingsViewModel by activityViewModel()
    private lateinit var viewBinding: MeetingRoomListFragmentBinding
    private lateinit var adapter: BuildingsAdapter
    private lateinit var calendarAccount: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing account argument becomes an empty string instead of failing.
        calendarAccount = requireArguments().getString(ARG_CALENDAR_ACCOUNT, "")
        adapter = BuildingsAdapter(AppExecutors.getInstance().diskIO(), this)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = DataBindingUtil.inflate(inflater, R.layout.meeting_room_list_fragment, container, false)
        viewBinding.recyclerView.layoutManager = LinearLayoutManager(context)
        viewBinding.recyclerView.adapter = adapter
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs each time the view is created, before the list is observed.
        buildingsViewModel.init(calendarAccount)
        buildingsViewModel.getBuildingListData().observe(viewLifecycleOwner, Observer { showResource(it) })
    }

    private fun showResource(resource: Resource<List<BuildingData>>?) {
        if (resource == null) {
            return
        }
        // Status 0 shows only the progress bar, status 1 only the list, and any other value only
        // the error view with its message.
        viewBinding.progressBar.visibility = if (resource.mStatus == 0) View.VISIBLE else View.GONE
        val failed = resource.mStatus != 0 && resource.mStatus != 1
        viewBinding.errorView.visibility = if (failed) View.VISIBLE else View.GONE
        viewBinding.recyclerView.visibility = if (resource.mStatus == 1) View.VISIBLE else View.GONE
        if (failed) {
            viewBinding.errorMessage.setText(R.string.error_getting_meeting_rooms)
        }
        if (resource.mStatus == 1) {
            // The list is replaced only on status 1, so the last loaded list stays in the adapter
            // while progress or an error is shown.
            adapter.submitList(resource.data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val searchView = SearchView(requireContext())
        menu.add(Menu.NONE, R.id.building_search_button, Menu.NONE, R.string.all_buildings)
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The search field starts from the view model's current filter, so an earlier query is
        // shown again when the menu is rebuilt.
        SearchViewHelper(this).initSearchView(searchView, buildingsViewModel.getFilter(),
            getString(R.string.all_buildings))
    }

    override fun onFilterChanged(query: String) {
        // Each query change goes to the view model, which produces the filtered list observed in
        // onViewCreated.
        buildingsViewModel.setFilter(query)
    }

    override fun onFocusChanged(hasFocus: Boolean) {
    }

    override fun onBuildingClick(building: ConferenceBuilding) {
        // Passes the same account on, so the rooms are queried for the account this list was
        // opened with.
        SupportFragmentUtil.replaceFragment(parentFragmentManager, R.id.main_frame,
            RoomsListFragment.newInstance(calendarAccount, building), null, true, true)
    }

    companion object {
        private const val ARG_CALENDAR_ACCOUNT = "calendar_account"

        @JvmStatic
        fun newInstance(calendarAccount: String): BuildingsListFragment {
            val fragment = BuildingsListFragment()
            fragment.arguments = Bundle().apply { putString(ARG_CALENDAR_ACCOUNT, calendarAccount) }
            return fragment
        }
    }
}
