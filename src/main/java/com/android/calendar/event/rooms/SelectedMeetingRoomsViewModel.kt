/*
 * Keeps the meeting-room rows for the event being edited. init stores the account, guests, rooms
 * and times in a Request, and refresh asks MeetingRoomManager for a LiveData of UI states. That
 * LiveData is forwarded through one MediatorLiveData, so observers of uiState never resubscribe.
 * Selection, section toggling, save and reset all go to the manager, which also holds the selected
 * and confirmed room ids. init must run before refresh, startTime or endTime give useful results.
 */
package com.android.calendar.event.rooms

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.android.calendar.CalendarEventModel.Attendee
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.ui.common.UiState
import kotlinx.coroutines.launch

/**
 * The rooms chosen for the event being edited: it feeds the event's times, guests and rooms to the
 * [MeetingRoomManager] and exposes the rows to show.
 */
class SelectedMeetingRoomsViewModel(
    application: Application,
    private val manager: MeetingRoomManager
) : AndroidViewModel(application) {

    /**
     * What the rooms depend on. Rooms are keyed by their long name (the attendee name of a room).
     */
    class Request(
        val calendarAccount: String,
        val attendees: Set<Attendee>,
        val rooms: Map<String, Attendee>,
        val startTime: Long,
        val endTime: Long,
        val originalStartTime: Long,
        val originalEndTime: Long
    )

    /**
     * This stays the one object observers see; refresh swaps its input when the manager hands back
     * a different LiveData.
     */
    private val state = MediatorLiveData<UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>>()
    private var source: LiveData<UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>>? = null
    private var request: Request? = null

    val uiState: LiveData<UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>>
        get() = state

    fun init(
        calendarAccount: String,
        attendees: Collection<Attendee>,
        rooms: Collection<Attendee>,
        startTime: Long,
        endTime: Long,
        originalStartTime: Long,
        originalEndTime: Long
    ) {
        // Rooms with a null name are dropped, since they could not be keyed; of two rooms with the
        // same name only the last is kept, as associateBy does.
        request = Request(
            calendarAccount,
            attendees.toSet(),
            rooms.filter { it.mName != null }.associateBy { it.mName },
            startTime, endTime, originalStartTime, originalEndTime
        )
        refresh()
    }

    /** Loads again what the last request needs (all of it after an error). */
    fun refresh() {
        // Before init there is nothing to load, so the call does nothing.
        val current = request ?: return
        viewModelScope.launch {
            val liveData = manager.fetchRooms(current)
            // Adding the same LiveData to a MediatorLiveData twice with a new observer throws, so
            // a repeated source only has its current value pushed again.
            if (source !== liveData) {
                // The old source is detached first so that it can no longer overwrite the new
                // state.
                source?.let { state.removeSource(it) }
                source = liveData
                state.addSource(liveData) { state.value = it }
            } else {
                state.value = liveData.value
            }
        }
    }

    fun selectRoom(building: ConferenceBuilding?, room: ConferenceRoom) = manager.selectRoom(building, room)

    fun toggleSection(section: BuildingSection) = manager.toggleSection(section)

    /** Ids of the rooms selected now, and of the rooms already booked for the event. */
    val selectedRooms: Set<String>
        get() = manager.selectedRooms
    val confirmedRooms: Set<String>
        get() = manager.confirmedRooms

    /**
     * -1 until init has run.
     */
    val startTime: Long
        get() = request?.startTime ?: -1
    val endTime: Long
        get() = request?.endTime ?: -1
    val originalStartTime: Long
        get() = manager.originalStartTime
    val originalEndTime: Long
        get() = manager.originalEndTime

    /** The selected rooms as event attendees, keyed by room email. */
    fun save(): Map<String?, Attendee> = manager.save()

    /** Drops unsaved choices: the rows are rebuilt from what was last saved. */
    fun reset() {
        viewModelScope.launch { manager.reset() }
    }
}
