/*
 * Shows RoomData rows in a list. Each row type has its own layout. bind fills the matching
 * generated binding and sends clicks to the Listener, and header rows are reported as sticky
 * headers. New lists go through submitList, which BaseAdapter runs with the given executor and
 * RoomDiffCallback.
 */
package com.android.calendar.event.rooms

import androidx.databinding.ViewDataBinding
import com.calvovik.android.R
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.databinding.MeetingRoomHeaderBinding
import com.calvovik.android.databinding.MeetingRoomListItemBinding
import com.calvovik.android.databinding.MeetingRoomSearchBinding
import com.calvovik.android.ui.common.BaseAdapter
import com.calvovik.android.ui.common.StickyHeaders
import java.util.concurrent.Executor

class RoomsAdapter(
        private val executor: Executor,
        val listener: Listener
) : BaseAdapter<RoomData>(executor, RoomDiffCallback()), StickyHeaders {

    private companion object

    interface Listener {
        fun onRoomSelected(room: ConferenceRoom)
        fun onInfoSelected(room: ConferenceRoom)
        fun onSearchSelected()
    }

    override fun getLayoutIdForPosition(position: Int): Int {
        // The when covers every subclass of the sealed RoomData, so a new subclass needs a layout
        // here.
        return when (getItem(position)) {
            is RoomData.Header -> R.layout.meeting_room_header
            is RoomData.Search -> R.layout.meeting_room_search
            is RoomData.Item -> R.layout.meeting_room_list_item
        }
    }

    override fun bind(binding: ViewDataBinding, data: RoomData) {
        if (data is RoomData.Header) {
            // Assumes the binding was inflated from the layout that getLayoutIdForPosition chose
            // for this type. Any other binding throws ClassCastException.
            binding as MeetingRoomHeaderBinding
            binding.title = data.section.title
            binding.expandable = data.section.expandable
            binding.expanded = data.section.expanded
        } else if (data is RoomData.Search) {
            binding as MeetingRoomSearchBinding
            // Puts the building name into the format argument of the search_rooms string.
            val text = binding.root.context.getString(R.string.search_rooms, data.buildingName)
            binding.title = text
            binding.searchButton.setOnClickListener { listener.onSearchSelected() }
        } else if (data is RoomData.Item) {
            binding as MeetingRoomListItemBinding

            binding.room = data.room
            binding.meetingRoomInfo.setOnClickListener { listener.onInfoSelected(data.room) }
            binding.meetingRoomContainer.setOnClickListener { listener.onRoomSelected(data.room) }
        }
    }

    override fun isStickyHeader(position: Int): Boolean {
        val item = getItemViewType(position)
        // True when the view type at this position equals the header layout id.
        return item == R.layout.meeting_room_header
    }

    fun setRooms(rooms: List<RoomData>) {
        submitList(rooms)
    }
}
