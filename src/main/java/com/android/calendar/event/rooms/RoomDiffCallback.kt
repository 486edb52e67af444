/*
 * Tells the rooms list's DiffUtil which rows are the same row and when a row must be redrawn.
 */
package com.android.calendar.event.rooms

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows of the rooms list match by kind (the one header, the one search row) or by room id.
 */
internal class RoomDiffCallback : DiffUtil.ItemCallback<RoomData>() {
    /**
     * There is at most one header and one search row, so those match by kind alone. Rooms match by
     * roomId, and rows of different kinds never match.
     */
    override fun areItemsTheSame(oldItem: RoomData, newItem: RoomData): Boolean = when {
        oldItem is RoomData.Header && newItem is RoomData.Header -> true
        oldItem is RoomData.Search && newItem is RoomData.Search -> true
        oldItem is RoomData.Item && newItem is RoomData.Item -> oldItem.room.roomId == newItem.room.roomId
        else -> false
    }

    override fun areContentsTheSame(oldItem: RoomData, newItem: RoomData): Boolean = when {
        oldItem is RoomData.Header && newItem is RoomData.Header -> oldItem.section.title == newItem.section.title
        oldItem is RoomData.Search && newItem is RoomData.Search -> oldItem.buildingName == newItem.buildingName
        // A room row is redrawn when the room differs or when its selection or availability flag
        // changes.
        oldItem is RoomData.Item && newItem is RoomData.Item ->
            oldItem.room == newItem.room && oldItem.room.isSelected == newItem.room.isSelected &&
                    oldItem.room.isAvailable == newItem.room.isAvailable
        else -> false
    }
}
