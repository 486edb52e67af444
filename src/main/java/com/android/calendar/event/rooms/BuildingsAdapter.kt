/*
 * Renders the building list by choosing a header or building layout for each row and binding the
 * row's data. Building taps go to the listener, and header rows are reported as sticky. Row
 * diffing uses BuildingDiffCallback through BaseAdapter.
 */
package com.android.calendar.event.rooms

import androidx.databinding.ViewDataBinding

import com.calvovik.android.R
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.databinding.MeetingRoomBuildingsItemBinding
import com.calvovik.android.databinding.MeetingRoomHeaderBinding
import com.calvovik.android.ui.common.BaseAdapter
import com.calvovik.android.ui.common.StickyHeaders

import java.util.concurrent.Executor

class BuildingsAdapter(diffExecutor: Executor, private val listener: BuildingsAdapter.Listener)
    : BaseAdapter<BuildingData>(diffExecutor, BuildingDiffCallback()), StickyHeaders {

    override fun getLayoutIdForPosition(position: Int): Int = when (getItem(position)) {
        is BuildingData.Header -> R.layout.meeting_room_header
        is BuildingData.Item -> R.layout.meeting_room_buildings_item
    }

    override fun bind(binding: ViewDataBinding, item: BuildingData) {
        when (item) {
            is BuildingData.Header -> {
                // This cast depends on getLayoutIdForPosition having picked the header layout for
                // this row; a binding of another type throws ClassCastException.
                binding as MeetingRoomHeaderBinding
                binding.title = item.section.title
                binding.expandable = item.section.expandable
                binding.expanded = item.section.expanded
            }
            is BuildingData.Item -> {
                binding as MeetingRoomBuildingsItemBinding
                binding.item = item.building
                // The click listener is set again on every bind, so a reused view reports the
                // building it now shows.
                binding.root.setOnClickListener { listener.onBuildingClick(item.building) }
            }
        }
    }

    override fun isStickyHeader(position: Int): Boolean {
        // A row is sticky when its view type equals the header layout id, which
        // getLayoutIdForPosition returns only for Header rows.
        return getItemViewType(position) == R.layout.meeting_room_header
    }

    companion object

    interface Listener {
        fun onBuildingClick(building: ConferenceBuilding)
    }
}
