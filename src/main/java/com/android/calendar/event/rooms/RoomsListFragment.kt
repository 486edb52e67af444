/*
 * Shows the rooms of one building and lets the user pick one for the event. The building and
 * account come from the fragment arguments. The event times and the already selected and confirmed
 * rooms come from the activity-wide SelectedMeetingRoomsViewModel and are handed to a
 * RoomsViewModel owned by this fragment. That view model's rooms list drives the progress, error
 * and list views. Choosing a room records it in the shared view model and closes this screen.
 */
package com.android.calendar.event.rooms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvovik.android.R
import com.calvovik.android.data.AppExecutors
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.data.model.Resource
import com.calvovik.android.databinding.MeetingRoomListFragmentBinding
import com.calvovik.android.di.activityViewModel
import com.calvovik.android.di.injector
import com.calvovik.android.ui.SupportFragmentUtil

/**
 * The rooms of one building with their availability for the event's time; picking a room adds it
 * to the event's selection and returns to the selected rooms.
 */
class RoomsListFragment : Fragment(), RoomsAdapter.Listener {

    /**
     * Activity scope lets the room chosen here outlive this fragment once it is popped.
     */
    private val selectedRoomsViewModel: SelectedMeetingRoomsViewModel by activityViewModel()
    /** One per building screen: RoomsViewModel keeps the first request it is given. */
    private val roomsViewModel: RoomsViewModel by viewModels {
        object : ViewModelProvider.Factory {
            /**
             * The factory ignores which class is asked for and returns the injector's
             * RoomsViewModel, cast to the requested type.
             */
            override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.cast(injector.roomsViewModel)!!
        }
    }
    private lateinit var viewBinding: MeetingRoomListFragmentBinding
    private lateinit var adapter: RoomsAdapter
    private lateinit var calendarAccount: String
    private lateinit var building: ConferenceBuilding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        calendarAccount = requireArguments().getString(ARG_CALENDAR_ACCOUNT, "")
        // Required: a missing building throws here. newInstance always sets it.
        building = requireArguments().getParcelable(ARG_BUILDING)!!
        adapter = RoomsAdapter(AppExecutors.getInstance().diskIO(), this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = DataBindingUtil.inflate(inflater, R.layout.meeting_room_list_fragment, container, false)
        viewBinding.recyclerView.layoutManager = LinearLayoutManager(context)
        viewBinding.recyclerView.adapter = adapter
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the event's current and original times and its selected and confirmed rooms from
        // the shared view model as they are at this moment.
        roomsViewModel.init(calendarAccount, building,
            selectedRoomsViewModel.startTime, selectedRoomsViewModel.endTime,
            selectedRoomsViewModel.selectedRooms, selectedRoomsViewModel.confirmedRooms,
            selectedRoomsViewModel.originalStartTime, selectedRoomsViewModel.originalEndTime)
        roomsViewModel.rooms.observe(viewLifecycleOwner, Observer { showResource(it) })
    }

    private fun showResource(resource: Resource<List<RoomData>>?) {
        if (resource == null) {
            return
        }
        // Same status handling as the buildings list: 0 shows progress, 1 shows the list, and
        // anything else shows the error.
        viewBinding.progressBar.visibility = if (resource.mStatus == 0) View.VISIBLE else View.GONE
        val failed = resource.mStatus != 0 && resource.mStatus != 1
        viewBinding.errorView.visibility = if (failed) View.VISIBLE else View.GONE
        viewBinding.recyclerView.visibility = if (resource.mStatus == 1) View.VISIBLE else View.GONE
        if (failed) {
            viewBinding.errorMessage.setText(R.string.error_getting_meeting_rooms)
        }
        if (resource.mStatus == 1) {
            // A status-1 resource without data clears the list instead of keeping the old rows.
            adapter.setRooms(resource.data ?: emptyList())
        }
    }

    override fun onRoomSelected(room: ConferenceRoom) {
        // Records the room together with its building, then pops back to the screen that opened
        // this one.
        selectedRoomsViewModel.selectRoom(building, room)
        parentFragmentManager.popBackStack()
    }

    override fun onInfoSelected(room: ConferenceRoom) {
        // Replaces the list in main_frame with the details of that room.
        SupportFragmentUtil.replaceFragment(parentFragmentManager, R.id.main_frame,
            RoomInfoFragment.newInstance(room), null, true, true)
    }

    override fun onSearchSelected() {
        // Re-applies the current filter, or an empty string when there is none, with the flag set
        // to true.
        roomsViewModel.setFilter(roomsViewModel.getFilterString() ?: "", true)
    }

    companion object {
        private const val ARG_CALENDAR_ACCOUNT = "calendar_account"
        private const val ARG_BUILDING = "building"

        @JvmStatic
        fun newInstance(calendarAccount: String, building: ConferenceBuilding): RoomsListFragment {
            val fragment = RoomsListFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_CALENDAR_ACCOUNT, calendarAccount)
                putParcelable(ARG_BUILDING, building)
            }
            return fragment
        }
    }
}
