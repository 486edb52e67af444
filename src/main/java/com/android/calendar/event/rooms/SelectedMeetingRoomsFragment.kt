/*
 * Shows the meeting rooms picked for an event being edited and lets the user change them before
 * returning to the editor. When the activity-scoped EditEventViewModel emits a loaded event, its
 * attendees, rooms and times seed SelectedMeetingRoomsViewModel. That view model's UiState then
 * decides whether the loading screen, the info screen or the room list is shown. Adapter callbacks
 * send selections and section toggles back to the view model, or open building and room screens.
 * Done writes the view model's saved rooms into the event view model and pops back, while back
 * resets the selection and pops without saving.
 */
package com.android.calendar.event.rooms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.calendar.event.model.CalendarEditEventInfo
import com.android.calendar.viewmodel.EditEventViewModel
import com.calvovik.android.R
import com.calvovik.android.RIQFragmentHost
import com.calvovik.android.core.OnBackPressedListener
import com.calvovik.android.core.gone
import com.calvovik.android.core.visible
import com.calvovik.android.data.AppExecutors
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.data.model.Resource
import com.calvovik.android.databinding.SelectedMeetingRoomsLayoutBinding
import com.calvovik.android.di.activityViewModel
import com.calvovik.android.ui.SupportFragmentUtil
import com.calvovik.android.ui.common.UiState
import com.calvovik.android.utils.SnackbarUtil

/**
 * [Fragment] that allows selecting rooms stored in [eventViewModel]
 * It also listens to the changes in the [SelectedMeetingRoomsViewModel].
 */
class SelectedMeetingRoomsFragment : Fragment(), View.OnClickListener,
        SelectedMeetingRoomsAdapter.Listener, OnBackPressedListener {

    /**
     * Scoped to the activity, so it is the same instance the editor that opened this screen uses;
     * that is how the rooms chosen on Done reach the event.
     */
    private val eventViewModel: EditEventViewModel by activityViewModels()

    private val selectedRoomsViewModel: SelectedMeetingRoomsViewModel by activityViewModel()

    private lateinit var viewBinding: SelectedMeetingRoomsLayoutBinding

    private lateinit var adapter: SelectedMeetingRoomsAdapter

    private lateinit var fragmentHost: RIQFragmentHost

    /**
     * Set only in onCreate, and only when arguments exist; create the fragment through newInstance
     * or the observers and click handlers will read an uninitialized property. A missing key gives
     * an empty string.
     */
    private lateinit var calendarAccount: String

    /**
     * Ignores null and non-success resources. Every successful emission calls init again with the
     * current attendees and rooms plus both the current and the original start and end times, so
     * the room view model is rebuilt whenever the event model changes.
     */
    private val attendeeObserver = Observer<Resource<CalendarEditEventInfo>> { resource ->
        if (resource == null) {
            return@Observer
        }
        // 1 is the success status of the resource
        if (resource.mStatus == 1) {
            resource.data?.let { calEvent ->
                selectedRoomsViewModel.init(
                        calendarAccount,
                        calEvent.mCurrentModel.mAttendeeMap.values,
                        calEvent.mCurrentModel.mMeetingRoomMap.values,
                        calEvent.mCurrentModel.mStart,
                        calEvent.mCurrentModel.mEnd,
                        calEvent.mOriginalModel.mStart,
                        calEvent.mOriginalModel.mEnd)
            }
        }
    }

    /**
     * Each branch sets the visibility of the loading screen, info screen, list and search button
     * itself, so the screen never depends on the previous state. Success shows the list and search
     * button, Loading shows only the loading screen, and Error and Empty show the info screen.
     */
    private val uiStateObserver =
            Observer<UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>> { state ->
                when (state) {
                    is UiState.Success -> {
                        gone(viewBinding.loadingScreen)
                        gone(viewBinding.infoScreen)
                        visible(viewBinding.buildingSearchButton)
                        visible(viewBinding.recyclerView)
                        adapter.setRooms(state.data)
                    }
                    is UiState.Loading -> {
                        gone(viewBinding.buildingSearchButton)
                        gone(viewBinding.recyclerView)
                        gone(viewBinding.infoScreen)
                        visible(viewBinding.loadingScreen)
                    }
                    is UiState.Error -> {
                        gone(viewBinding.loadingScreen)
                        gone(viewBinding.recyclerView)
                        gone(viewBinding.buildingSearchButton)
                        visible(viewBinding.infoScreen)
                        // Only NETWORK errors get a visible action button and retry text; other
                        // error types hide it and clear its text.
                        viewBinding.errorActionButton.visibility =
                                if (state.errorType == MeetingRoomErrorType.NETWORK) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                        viewBinding.infoTitle.text =
                                getString(
                                        if (state.errorType == MeetingRoomErrorType.NETWORK) {
                                            R.string.network_error
                                        } else {
                                            R.string.network_error_meeting_rooms
                                        })
                        viewBinding.infoSubtitle.text =
                                if (state.errorType == MeetingRoomErrorType.NETWORK) {
                                    getString(R.string.calendar_find_free_time_empty_view_subtitle_no_network)
                                } else {
                                    getString(R.string.error_getting_meeting_rooms)
                                }
                        viewBinding.errorActionButton.text =
                                if (state.errorType == MeetingRoomErrorType.NETWORK) {
                                    getText(R.string.retry)
                                } else {
                                    null
                                }
                        // For a NETWORK error the button calls refresh and a snackbar is shown.
                        // Otherwise the listener is cleared so that a retry handler left from an
                        // earlier network error cannot fire.
                        if (state.errorType == MeetingRoomErrorType.NETWORK) {
                            viewBinding.errorActionButton.setOnClickListener {
                                selectedRoomsViewModel.refresh()
                            }
                            SnackbarUtil.makeAndShowSimpleSnackbar(requireContext(),
                                    view,
                                    getString(R.string.error_getting_meeting_rooms),
                                    R.color.valencia,
                                    0)
                        } else {
                            viewBinding.errorActionButton.setOnClickListener(null)
                        }
                    }
                    is UiState.Empty -> {
                        gone(viewBinding.loadingScreen)
                        gone(viewBinding.recyclerView)
                        gone(viewBinding.errorActionButton)
                        // Only NO_SUGGESTIONS shows the building search button; for NO_BUILDINGS
                        // it stays hidden.
                        viewBinding.buildingSearchButton.visibility =
                                if (state.emptyType == MeetingRoomEmptyType.NO_SUGGESTIONS) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                        visible(viewBinding.infoScreen)
                        // Both when blocks are expressions over the empty type, so a new
                        // MeetingRoomEmptyType value will need a branch in each.
                        viewBinding.infoTitle.text =
                                when (state.emptyType) {
                                    MeetingRoomEmptyType.NO_BUILDINGS -> {
                                        getString(R.string.no_rooms_setup)
                                    }
                                    MeetingRoomEmptyType.NO_SUGGESTIONS -> {
                                        getString(R.string.no_rooms_available)
                                    }
                                }
                        viewBinding.infoSubtitle.text =
                                when (state.emptyType) {
                                    MeetingRoomEmptyType.NO_BUILDINGS -> {
                                        getString(R.string.no_rooms_setup_detail)
                                    }
                                    MeetingRoomEmptyType.NO_SUGGESTIONS -> {
                                        getString(R.string.no_suggested_rooms_detail)
                                    }
                                }
                    }
                }
            }

    /**
     * The host must implement RIQFragmentHost, otherwise a RuntimeException is thrown;
     * fragmentHost supplies the toolbar controller used in onResume.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is RIQFragmentHost) {
            throw RuntimeException("Unable to set listener, activity should implement " +
                    "the interface")
        }
        fragmentHost = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { arguments ->
            calendarAccount = arguments.getString(
                    ARG_CALENDAR_ACCOUNT, "")
        }

        // Created once per fragment instance rather than per view, so the same adapter is
        // reattached when the view is recreated. It gets the disk IO executor and this fragment as
        // its listener.
        adapter = SelectedMeetingRoomsAdapter(AppExecutors.getInstance().diskIO(), this)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A new binding is inflated for each view, and the click listener, layout manager and
        // adapter are wired to it before it is returned.
        viewBinding = DataBindingUtil.inflate(inflater,
                R.layout.selected_meeting_rooms_layout, container, false)
        viewBinding.buildingSearchButton.setOnClickListener(this)
        viewBinding.recyclerView.layoutManager = LinearLayoutManager(context)
        viewBinding.recyclerView.adapter = adapter
        return viewBinding.root
    }

    /**
     * Runs on every resume, so returning from the buildings, room list or room info screens
     * restores this title and the close icon as the home indicator.
     */
    override fun onResume() {
        super.onResume()
        fragmentHost.toolbarController.setTitle(getString(R.string.add_meeting_rooms_label))
        fragmentHost.toolbarController.getActionBar()?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
            setHomeAsUpIndicator(R.drawable.ic_close_24_white)
        }
    }

    /**
     * Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
     * This runs after onCreateView, so viewBinding is set before uiStateObserver touches it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        eventViewModel.eventModel.observe(viewLifecycleOwner, attendeeObserver)
        selectedRoomsViewModel.uiState.observe(viewLifecycleOwner, uiStateObserver)
    }

    /**
     * Only the building search button is handled. It opens BuildingsListFragment for the same
     * account through parentFragmentManager.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.building_search_button -> {
                val fragment = BuildingsListFragment.newInstance(calendarAccount)
                SupportFragmentUtil.replaceFragment(parentFragmentManager,
                        R.id.main_frame, fragment, null, true, true)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes any items already in the menu, leaving only the done item.
        menu.clear()
        inflater.inflate(R.menu.done_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_done -> {
                // Commits the selection: save() provides the rooms written into the event view
                // model, then this screen is popped.
                eventViewModel.setMeetingRooms(selectedRoomsViewModel.save())
                parentFragmentManager.popBackStack()
            }
        }
        // Returns true for every item, including ones not matched above, so no item selection
        // falls through to other handlers.
        return true
    }

    override fun onRoomSelected(room: ConferenceRoom) {
        // Forwards the tapped room with null as the first argument; the view model owns the
        // selection state.
        selectedRoomsViewModel.selectRoom(null, room)
    }

    override fun onToggleSection(section: BuildingSection) {
        selectedRoomsViewModel.toggleSection(section)
    }

    override fun showBuilding(building: ConferenceBuilding) {
        val fragment = RoomsListFragment.newInstance(calendarAccount, building)
        // Uses the activity's supportFragmentManager, unlike onClick, and slide-up and slide-down
        // animations to open the rooms of one building.
        SupportFragmentUtil.replaceFragment(requireActivity().supportFragmentManager,
                R.id.main_frame, fragment, null, true, true,
                R.anim.animation_slide_up, R.anim.animation_slide_down)
    }

    /**
     * Opens the details of one room with the same manager and animations as showBuilding.
     */
    override fun showRoomInfo(room: ConferenceRoom) {
        val fragment = RoomInfoFragment.newInstance(room)
        SupportFragmentUtil.replaceFragment(requireActivity().supportFragmentManager,
                R.id.main_frame, fragment, null, true, true,
                R.anim.animation_slide_up, R.anim.animation_slide_down)
    }

    /**
     * Back discards the unsaved selection by resetting the view model before popping, and returns
     * true so the back press counts as handled.
     */
    override fun onBackPressed(): Boolean {
        selectedRoomsViewModel.reset()
        parentFragmentManager.popBackStack()
        return true
    }

    /**
     * Factory for the [SelectedMeetingRoomsFragment]
     */
    companion object {
        /**
         * Bundle key under which newInstance stores the account and onCreate reads it back.
         */
        private const val ARG_CALENDAR_ACCOUNT = "calendar_account"

        /**
         * The only path that sets the arguments onCreate needs, so calendarAccount gets assigned.
         */
        @JvmStatic
        fun newInstance(calendarAccount: String):
                SelectedMeetingRoomsFragment {
            val fragment = SelectedMeetingRoomsFragment()
            val args = Bundle()
            args.putString(ARG_CALENDAR_ACCOUNT, calendarAccount)
            fragment.arguments = args
            return fragment
        }
    }
}
