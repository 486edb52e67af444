/*
 * Tells DiffUtil how to match and compare selected-room rows so that list updates are applied row
 * by row.
 */
package com.android.calendar.event.rooms

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows match by building (headers, "more" rows) or room id; a room row changes when its room does
 * (selection, availability) and a header when its expanded state does.
 */
internal class SelectedRoomsDiffCallback : DiffUtil.ItemCallback<SelectedRoomData>() {
    /**
     * Rows of different kinds never match, so a header never turns into a room row.
     */
    override fun areItemsTheSame(oldItem: SelectedRoomData, newItem: SelectedRoomData): Boolean = when {
        oldItem is SelectedRoomData.Header && newItem is SelectedRoomData.Header ->
            oldItem.section.building.id == newItem.section.building.id
        oldItem is SelectedRoomData.Room && newItem is SelectedRoomData.Room -> oldItem.room.roomId == newItem.room.roomId
        oldItem is SelectedRoomData.More && newItem is SelectedRoomData.More -> oldItem.building.id == newItem.building.id
        else -> false
    }

    override fun areContentsTheSame(oldItem: SelectedRoomData, newItem: SelectedRoomData): Boolean = when {
        oldItem is SelectedRoomData.Header && newItem is SelectedRoomData.Header ->
            oldItem.section.expanded == newItem.section.expanded && oldItem.section.title == newItem.section.title
        // Selection and availability are compared explicitly on top of room equality, so a change
        // in either redraws the row.
        oldItem is SelectedRoomData.Room && newItem is SelectedRoomData.Room ->
            oldItem.room == newItem.room && oldItem.room.isSelected == newItem.room.isSelected &&
                    oldItem.room.isAvailable == newItem.room.isAvailable
        // A "more" row shows only its building, which areItemsTheSame has already matched, so its
        // content counts as unchanged.
        oldItem is SelectedRoomData.More && newItem is SelectedRoomData.More -> true
        else -> false
    }
}
