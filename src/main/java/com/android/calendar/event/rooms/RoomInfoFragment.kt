/*
 * Shows one conference room's details. newInstance stores the room in the fragment's arguments
 * under "room", and onCreateView inflates the info layout and binds that room to it.
 */
package com.android.calendar.event.rooms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.calvovik.android.R
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.databinding.MeetingRoomInfoBinding

class RoomInfoFragment : Fragment() {

    companion object {

        fun newInstance(room: ConferenceRoom): RoomInfoFragment {
            val fragment = RoomInfoFragment()
            val arguments = Bundle()
            arguments.putParcelable("room", room)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Set only in onCreateView, so reading it before then throws.
     */
    private lateinit var viewBinding: MeetingRoomInfoBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewBinding = DataBindingUtil
                .inflate(inflater, R.layout.meeting_room_info, container, false)

        // Reads the room that newInstance stored. A fragment created without those arguments binds
        // null.
        viewBinding.room = arguments?.getParcelable("room")

        return viewBinding.root
    }
}
