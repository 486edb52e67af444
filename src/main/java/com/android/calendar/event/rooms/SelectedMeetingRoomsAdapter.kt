/*
 * Shows a meeting's selected rooms as header, room and "more" rows, picking a layout for each row
 * type and sending each row's clicks to a Listener. setRooms passes a new list to submitList. That
 * list is diffed against the current one with SelectedRoomsDiffCallback on the given executor.
 * Then getLayoutIdForPosition picks each row's layout and bind fills the matching data binding.
 */
package com.android.calendar.event.rooms

import androidx.databinding.ViewDataBinding
import com.calvovik.android.R
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.databinding.MeetingRoomHeaderBinding
import com.calvovik.android.databinding.MeetingRoomListItemBinding
import com.calvovik.android.databinding.MeetingRoomMoreBinding
import com.calvovik.android.ui.common.BaseAdapter
import java.util.concurrent.Executor

class SelectedMeetingRoomsAdapter(diffExecutor: Executor, val listener: Listener) : BaseAdapter<SelectedRoomData>(diffExecutor, SelectedRoomsDiffCallback()) {

    companion object

    fun setRooms(rooms: List<SelectedRoomData>) {
        submitList(rooms)
    }

    /**
     * The compiler accepts the val only because this when covers every SelectedRoomData type; a
     * new row type must get a layout here.
     */
    override fun getLayoutIdForPosition(position: Int): Int {
        val item = getItem(position)
        val layout: Int
        when (item) {
            is SelectedRoomData.Header -> layout = R.layout.meeting_room_header
            is SelectedRoomData.Room -> layout = R.layout.meeting_room_list_item
            is SelectedRoomData.More -> layout = R.layout.meeting_room_more
        }
        return layout
    }

    /**
     * Each cast relies on getLayoutIdForPosition having chosen the layout for the same row type; a
     * mismatch throws ClassCastException.
     */
    override fun bind(binding: ViewDataBinding, item: SelectedRoomData) {
        if (item is SelectedRoomData.Header) {
            val headerBinding: MeetingRoomHeaderBinding = binding as MeetingRoomHeaderBinding
            headerBinding.title = item.section.title
            headerBinding.expandable = item.section.expandable
            headerBinding.expanded = item.section.expanded
            // The click only reports the section to the listener; this adapter changes nothing
            // itself, so the rows change only when a new list is submitted.
            headerBinding.expandButton.setOnClickListener({ listener.onToggleSection(item.section) })
        } else if (item is SelectedRoomData.Room) {
            val roomBinding: MeetingRoomListItemBinding = binding as MeetingRoomListItemBinding
            roomBinding.room = item.room
            // Tapping the whole row reports the room as selected, while the info view asks for its
            // details instead.
            roomBinding.meetingRoomContainer.setOnClickListener({ listener.onRoomSelected(item.room) })
            roomBinding.meetingRoomInfo.setOnClickListener({ listener.showRoomInfo(item.room) })
        } else if (item is SelectedRoomData.More) {
            val moreBinding: MeetingRoomMoreBinding = binding as MeetingRoomMoreBinding
            // The "more" row hands its building to the listener.
            moreBinding.meetingRoomMore.setOnClickListener({ listener.showBuilding(item.building) })
        }
    }

    /**
     * Callbacks that the screen showing this list implements, one for each clickable part of the
     * rows.
     */
    interface Listener {

        fun onToggleSection(section: BuildingSection)
        fun onRoomSelected(room: ConferenceRoom)
        fun showRoomInfo(room: ConferenceRoom)

        fun showBuilding(building: ConferenceBuilding)
    }
}
