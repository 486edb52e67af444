/*
 * A titled section for one building, with its rooms. The rooms can be reassigned later, but the
 * suggested and expansion flags are fixed.
 */
package com.android.calendar.event.rooms

import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.ui.common.Section

class BuildingSection(val building: ConferenceBuilding, var rooms: List<ConferenceRoom>, val suggested: Boolean,
                      expandable: Boolean, expanded: Boolean)
    : Section(expandable, expanded, building.name)
