/*
 * Tells DiffUtil how to match building list rows. Any two headers count as the same row with the
 * same contents, and a header never matches a building item.
 */
package com.android.calendar.event.rooms

import androidx.recyclerview.widget.DiffUtil

import com.android.calendar.event.rooms.BuildingData.Header
import com.android.calendar.event.rooms.BuildingData.Item

internal class BuildingDiffCallback : DiffUtil.ItemCallback<BuildingData>() {

    override fun areItemsTheSame(oldItem: BuildingData, newItem: BuildingData): Boolean = when {
        oldItem is Header && newItem is Header -> true
        // Two items are the same row only when their wrapped building data is equal.
        oldItem is Item && newItem is Item -> oldItem == newItem
        else -> false
    }

    override fun areContentsTheSame(oldItem: BuildingData, newItem: BuildingData): Boolean = when {
        oldItem is Header && newItem is Header -> true
        // Item contents are compared by building id alone.
        oldItem is Item && newItem is Item -> oldItem.building.id == newItem.building.id
        else -> false
    }
}
