/*
 * Sorts conference rooms by floor. Floors in the constructor's list come first, in list order;
 * other floors follow by name, ignoring case; rooms with no floor go last.
 */
package com.android.calendar.event.rooms

import com.calvovik.android.data.model.ConferenceRoom
import java.util.Comparator

class RoomComparator(floors: List<String>) : Comparator<ConferenceRoom> {

    // Floor id to its position in the given floor order.
    val map = mutableMapOf<String, Int>()

    init {
        floors.forEachIndexed { index, floorId ->
            map[floorId] = index
        }
    }

    override fun compare(o1: ConferenceRoom, o2: ConferenceRoom): Int {
        val floor1 = o1.floor
        val floor2 = o2.floor
        if (floor1 == null && floor2 == null) return 0
        if (floor2 == null) return -1
        if (floor1 == null) return 1
        if (map.containsKey(floor1) && map.containsKey(floor2)) {
            // Difference of list positions. With floors [B, A], a room on A against one on B gives
            // 1 - 0 = 1, so B sorts first.
            return map[floor1]!! - map[floor2]!!
        } else if (map.containsKey(floor2)) {
            return 1
        } else if (map.containsKey(floor1)) {
            return -1
        }

        return floor1.compareTo(floor2, true)
    }
}
