/*
 * Manages which meeting rooms are shown and selected for an event, and publishes the result as a
 * UiState through a single LiveData. fetchRooms calls init, which compares the new request with
 * the previous one and picks a LoadState. loadData then fetches buildings, suggestions, room
 * details and availability from the repository as that state requires, and configureData groups
 * the surviving rooms into building sections that createUIModel flattens into rows. A fetch helper
 * that fails stores an error or empty state in loadingState and throws DataLoadException, which
 * fetchRooms catches and publishes. The first fetchRooms call must come before selectRoom,
 * toggleSection, reset or save, because the lateinit fields are first assigned in init.
 */
package com.android.calendar.event.rooms

import android.provider.CalendarContract
import android.util.Log
import androidx.lifecycle.LiveData
import com.android.calendar.CalendarEventModel
import com.android.calendar.CalendarEventModel.Attendee
import com.calvovik.android.core.CoroutineDispatchers
import com.calvovik.android.core.DataLoadException
import com.calvovik.android.core.mutableLiveDataOf
import com.calvovik.android.core.toMap
import com.calvovik.android.core.toMutableMap
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.data.network.NetworkResponse
import com.calvovik.android.ui.common.UiState
import kotlinx.coroutines.withContext

class MeetingRoomManager(
    private val suggester: MeetingRoomSuggester,
    private val repository: MeetingRoomRepository,
    private val dispatchers: CoroutineDispatchers
) {
    /**
     * The previous request, which init compares against; it is replaced in init's finally block
     * even when init returns early.
     */
    private var lastRequest: SelectedMeetingRoomsViewModel.Request? = null
    /**
     * When non-null, holds the error or empty state set by a failing fetch helper; createUIModel
     * returns it in place of a room list, and fetchRooms treats it as a reason to reload
     * everything.
     */
    private var loadingState: UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>? = null

    private lateinit var buildings: List<ConferenceBuilding>
    private lateinit var buildingNameMap: Map<String, ConferenceBuilding>
    /**
     * Suggestion counts per room; fetchRoomAvailability looks them up by a room's longName.
     */
    private lateinit var suggestedRooms: Map<String, Int>
    /**
     * Details for the suggested and requested rooms; this is the input to the availability check.
     */
    private lateinit var selectedAndSuggestedRoomInfo: List<ConferenceRoom>
    /**
     * Rooms left after availability filtering; configureData builds sections from them, and save
     * overwrites them with the current section contents.
     */
    private lateinit var displayedRooms: List<ConferenceRoom>

    /**
     * IDs of the selected rooms, rebuilt by configureData and then edited by the selection
     * methods.
     */
    lateinit var selectedRooms: MutableSet<String>
        private set
    private lateinit var meetingRoomSections: MutableList<BuildingSection>
    /**
     * Emails of the request's rooms that had not declined when the account's first request
     * arrived.
     */
    lateinit var confirmedRooms: Set<String>
        private set

    /**
     * How much to reload: ALL runs every stage, SUGGESTIONS skips buildings, AVAILABILITY only
     * rechecks availability, NONE does nothing.
     */
    private enum class LoadState {
        ALL,
        AVAILABILITY,
        SUGGESTIONS,
        NONE
    }

    /**
     * Orders the rooms within a building. Selected rooms come first, because false sorts before
     * true; then unsuggested rooms; then suggested rooms by descending count. For selected A,
     * unsuggested B, C with count 5 and D with count 2, the order is A, B, C, D.
     */
    private val roomComparator = compareBy<ConferenceRoom> {
        // selected rooms first
        !it.isSelected
    }.thenBy {
        // sort from not suggested to suggested
        it.isSuggested
    }.thenByDescending {
        // sort from most to least suggested
        it.suggestedCount
    }

    /**
     * Times of the account's first request, and -1 before it; isRoomConfirmed only trusts earlier
     * confirmations inside this window.
     */
    var originalStartTime: Long = -1
        private set
    var originalEndTime: Long = -1
        private set

    /**
     * Each request is compared with the one just before it. For a previous window of 10:00 to
     * 11:00, 10:30 to 11:30 gives AVAILABILITY because it ends later. 10:15 to 10:45 with the same
     * attendees gives NONE.
     */
    private fun init(lastRequest: SelectedMeetingRoomsViewModel.Request): LoadState {
        try {
            // first search or account changed
            if (this.lastRequest == null || this.lastRequest?.calendarAccount != lastRequest.calendarAccount) {
                Log.e("MeetingRoom", "Initial request or account changed")
                buildings = emptyList()
                buildingNameMap = emptyMap()
                suggestedRooms = emptyMap()
                selectedAndSuggestedRoomInfo = emptyList()
                displayedRooms = emptyList()
                selectedRooms = mutableSetOf()
                meetingRoomSections = arrayListOf()
                confirmedRooms = lastRequest.rooms.values.filter {
                    it.attendeeStatus != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                }.map {
                    it.mEmail
                }.toSet()
                originalStartTime = lastRequest.originalStartTime
                originalEndTime = lastRequest.originalEndTime
                loadingState = null
                return LoadState.ALL
            }

            // time or attendee changed
            val original = this.lastRequest!!
            // Only a window that widens needs new availability data; a narrower window stays
            // within what was already checked.
            return if (lastRequest.startTime < original.startTime || lastRequest.endTime > original.endTime) {
                Log.e("MeetingRoom", "Time has changed outside of current data, must reload")
                //adds selected rooms that might have moved out of reach
                val map: MutableMap<String?, ConferenceRoom> = displayedRooms.toMutableMap({ it.roomId }, { it })
                selectedAndSuggestedRoomInfo.forEach {
                    if (it.isSelected && !map.containsKey(it.roomId)) {
                        map[it.roomId] = it
                    }
                }
                selectedAndSuggestedRoomInfo = map.values.toList()
                displayedRooms = emptyList()
                LoadState.AVAILABILITY
            } else if (lastRequest.attendees.toSet() != original.attendees.toSet()) {
                Log.w("MeetingRoom", "Attendees changed, find suggested rooms")
                selectedAndSuggestedRoomInfo = emptyList()
                displayedRooms = emptyList()
                LoadState.SUGGESTIONS
            } else {
                Log.w("MeetingRoom", "No changes that need data reloaded")
                LoadState.NONE
            }
        } finally {
            this.lastRequest = lastRequest
        }
    }

    /**
     * Returns the same LiveData instance on every call. After a failure loadingState is not
     * cleared, so the next call skips init, loads everything and leaves lastRequest as it was.
     */
    internal suspend fun fetchRooms(request: SelectedMeetingRoomsViewModel.Request): LiveData<UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>> {
        try {
            val state = if (loadingState != null) LoadState.ALL else init(request)
            loadData(request, state)
        } catch (e: DataLoadException) {
            liveData.value = loadingState
            return liveData
        }
        loadingState = null
        return liveData
    }

    /**
     * The stages build on each other. If suggestedRooms and request.rooms together have no keys,
     * the room-info list stays empty, availability is skipped, and createUIModel yields Empty with
     * NO_SUGGESTIONS.
     */
    private suspend fun loadData(request: SelectedMeetingRoomsViewModel.Request, state: LoadState) {
        if (state == LoadState.NONE) {
            return
        }
        // Set with value rather than postValue, so this runs on the caller's thread.
        liveData.value = UiState.Loading()
        if (state == LoadState.ALL) {
            buildings = getBuildings(request.calendarAccount)
            buildingNameMap = buildings.toMap({ it.id }, { it })
        }
        if (state == LoadState.ALL || state == LoadState.SUGGESTIONS) {
            suggestedRooms = suggester.getSuggestions(request.calendarAccount, request.attendees)
            val totalRooms = suggestedRooms.keys + request.rooms.keys
            if (totalRooms.isNotEmpty()) {
                selectedAndSuggestedRoomInfo = getRoomInfo(request.calendarAccount, totalRooms)
            }
        }
        if ((state == LoadState.ALL || state == LoadState.SUGGESTIONS || state == LoadState.AVAILABILITY)) {
            if (selectedAndSuggestedRoomInfo.isNotEmpty()) {
                fetchRoomAvailability(request, selectedAndSuggestedRoomInfo)
            }
            // Cleared before configureData so that createUIModel builds the room list instead of
            // returning a stale state.
            loadingState = null
            // Reads the field that fetchRoomAvailability just assigned. If that step was skipped,
            // the field holds whatever init left, which is empty after ALL, SUGGESTIONS or
            // AVAILABILITY.
            configureData(displayedRooms)
        }
    }

    /**
     * An empty building list counts as a failure and is reported as Empty with NO_BUILDINGS, not
     * as an error.
     */
    private suspend fun getBuildings(calendarAccount: String): List<ConferenceBuilding> {
        return when (val response = repository.fetchBuildings(calendarAccount)) {
            is NetworkResponse.Success -> {
                if (response.data.isEmpty()) {
                    loadingState = UiState.Empty(MeetingRoomEmptyType.NO_BUILDINGS)
                    throw DataLoadException()
                }
                response.data
            }

            is NetworkResponse.Error -> {
                loadingState = UiState.Error(
                    getErrorType(response.error)
                )
                throw DataLoadException()
            }
        }
    }

    private suspend fun getRoomInfo(calendarAccount: String, roomIds: Set<String>): List<ConferenceRoom> {
        return when (val response = repository.getRoomInfo(calendarAccount, roomIds)) {
            is NetworkResponse.Success -> {
                response.data
            }

            is NetworkResponse.Error -> {
                loadingState = UiState.Error(
                    getErrorType(response.error)
                )
                throw DataLoadException()
            }
        }
    }

    /**
     * If the original window is 10:00 to 11:00, a confirmed room asked for 10:15 to 10:45 counts
     * as available, but one asked for 9:30 to 10:30 does not and must be rechecked.
     */
    private fun isRoomConfirmed(roomEmail: String?, startTime: Long, endTime: Long): Boolean {
        if (!confirmedRooms.contains(roomEmail)) {
            return false
        }
        return startTime >= originalStartTime && endTime <= originalEndTime
    }

    /**
     * The parameter shadows the field of the same name. Rooms already confirmed for the requested
     * times are left out of the server query.
     */
    private suspend fun fetchRoomAvailability(request: SelectedMeetingRoomsViewModel.Request, displayedRooms: List<ConferenceRoom>) {
        val toCheck = arrayListOf<ConferenceRoom>()
        for (room in displayedRooms) {
            val confirmed = isRoomConfirmed(room.roomEmail, request.startTime, request.endTime)
            // A room counts as selected when the request's rooms contain its longName; its
            // availability starts out as its confirmed status.
            if (request.rooms[room.longName] != null) {
                room.isSelected = true
                room.isAvailable = confirmed
                room.suggestedCount = 0 //no suggestion count for selected room
            } else {
                room.suggestedCount = suggestedRooms[room.longName] ?: 0
            }
            if (!confirmed) {
                toCheck.add(room)
            }
        }

        // If every room is confirmed, no network call is made and all rooms are kept.
        if (toCheck.isEmpty()) {
            this.displayedRooms = displayedRooms
            return
        }

        when (val response = repository.getAvailableRooms(
            request.calendarAccount,
            toCheck,
            request.startTime,
            request.endTime,
            confirmedRooms,
            originalStartTime,
            originalEndTime
        )) {
            is NetworkResponse.Error -> {
                loadingState = UiState.Error(
                    getErrorType(response.error)
                )
                throw DataLoadException()
            }

            is NetworkResponse.Success -> {
                // A room is available if the server listed it or if its confirmation still covers
                // the requested times.
                displayedRooms.forEach { conferenceRoom ->
                    conferenceRoom.isAvailable = response.data.contains(conferenceRoom.longName) ||
                            isRoomConfirmed(conferenceRoom.roomEmail, request.startTime, request.endTime)
                }

                // Selected rooms are kept even when unavailable; other rooms must appear in the
                // server response to stay.
                this.displayedRooms = displayedRooms.filter { room ->
                    room.isSelected || response.data.contains(room.longName)
                }
            }
        }
    }

    /**
     * Runs on the default dispatcher, which is why the result is published with postValue. A
     * building ID missing from buildingNameMap gets a placeholder building that uses the ID as its
     * name.
     */
    private suspend fun configureData(rooms: List<ConferenceRoom>) = withContext(dispatchers.default) {
        val selectedIds = mutableSetOf<String>()
        val displayedBuildingInfo = arrayListOf<BuildingSection>()

        val buildingIdsToRooms = rooms.groupBy { it.buildingId }
        buildingIdsToRooms.entries.forEach { entry ->
            val info = buildingNameMap[entry.key] ?: ConferenceBuilding(entry.key, entry.key, emptyList())
            val rooms = entry.value
            val isRoomSuggested = rooms.any { it.isSuggested }
            val suggestedRemaining = rooms.count { it.isSuggested && !it.isSelected }
            var sortedRooms = rooms.sortedWith(roomComparator)
            // Unselected suggested rooms sort last by descending count, so trimming the tail keeps
            // the three most suggested. With five of them, the last two are dropped.
            if (suggestedRemaining > 3) {
                sortedRooms = sortedRooms.subList(0, sortedRooms.size - (suggestedRemaining - 3))
            }
            // Each section is expandable and starts expanded only if it holds a suggested room.
            displayedBuildingInfo.add(BuildingSection(info, sortedRooms, isRoomSuggested, true, isRoomSuggested))
            selectedIds.addAll(rooms.filter { it.isSelected }.map { it.roomId })
        }
        // sortBy is stable, so unsuggested buildings move ahead of suggested ones and each group
        // keeps its order.
        if (displayedBuildingInfo.size > 1) {
            displayedBuildingInfo.sortBy { buildingSection ->
                // sort from not suggested to suggested
                buildingSection.suggested
            }
        }
        meetingRoomSections = displayedBuildingInfo
        selectedRooms = selectedIds
        liveData.postValue(createUIModel())
    }

    private val liveData = mutableLiveDataOf<UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType>>(UiState.Loading())

    /**
     * An expanded section shows every room and ends with a More row. A collapsed section shows its
     * selected rooms, or its suggested rooms when none is selected. A stored loadingState
     * overrides all of this.
     */
    private fun createUIModel(): UiState<List<SelectedRoomData>, MeetingRoomErrorType, MeetingRoomEmptyType> {
        loadingState?.let {
            return it
        }

        val displayedData = arrayListOf<SelectedRoomData>()
        meetingRoomSections.forEach { section ->
            displayedData += SelectedRoomData.Header(section)
            val atLeastOneSelected = section.rooms.any { it.isSelected }
            section.rooms.forEach { room ->
                if (section.expanded || room.isSelected || (room.isSuggested && !atLeastOneSelected)) {
                    displayedData += SelectedRoomData.Room(room)
                }
            }
            // expanded sections end with a "More" item
            if (section.expanded) {
                displayedData += SelectedRoomData.More(section.building)
            }
        }

        return if (displayedData.isEmpty()) UiState.Empty(MeetingRoomEmptyType.NO_SUGGESTIONS) else UiState.Success(
            displayedData
        )
    }


    /**
     * The section is found by equality and replaced with a copy whose expanded flag is flipped;
     * the new model is published at once.
     */
    fun toggleSection(section: BuildingSection) {
        val idx = meetingRoomSections.indexOf(section)
        if (idx != -1) {
            val newSection = BuildingSection(section.building, section.rooms, section.suggested, section.expandable, !section.expanded)
            meetingRoomSections[idx] = newSection
            liveData.value = createUIModel()
        }
    }

    /**
     * Swaps in a copy of the room with the new selection flag, placed before the first unselected
     * room, that is, at the end of the selected block.
     */
    private fun updateSuggestedRoom(section: BuildingSection, room: ConferenceRoom, select: Boolean) {
        val rooms = section.rooms.filter { it.roomId != room.roomId }.toMutableList()
        val newRoom = ConferenceRoom(room, select)
        val firstNotSelected = rooms.indexOfFirst { !it.isSelected }
        if (firstNotSelected != -1) {
            rooms.add(firstNotSelected, newRoom)
        } else {
            rooms.add(newRoom)
        }
        section.rooms = rooms
    }

    /**
     * An unsuggested room is removed, and an empty section goes with it. A suggested room stays in
     * its section but is marked unselected.
     */
    private fun removeRoom(section: BuildingSection, room: ConferenceRoom) {
        selectedRooms.remove(room.roomId)
        if (!room.isSuggested) {
            //if we remove the entire building
            section.rooms = section.rooms - room
            if (section.rooms.isEmpty()) {
                meetingRoomSections.remove(section)
            }
        } else {
            updateSuggestedRoom(section, room, false)
        }
        val selectedAmount = section.rooms.count { it.isSelected }
        // A suggested section that no longer has a selection and is collapsed gets expanded again,
        // so its suggestions show.
        if (section.suggested && selectedAmount == 0 && !section.expanded) {
            toggleSection(section)
        }
    }

    /**
     * The section is found by the room's buildingId. A selected room is removed using the
     * section's own copy when one exists. A room with no section and a null building changes
     * nothing except republishing.
     */
    fun selectRoom(building: ConferenceBuilding?, room: ConferenceRoom) {
        val section = meetingRoomSections.firstOrNull {
            it.building.id == room.buildingId
        }
        if (section != null) {
            if (room.isSelected) {
                removeRoom(
                    section,
                    section.rooms.firstOrNull {
                        it.roomId == room.roomId
                    } ?: room
                )
            } else {
                handleSelection(section, room)
            }
        } else if (building != null) {
            room.isSelected = true
            insertNewSection(building, room)
        }
        liveData.value = createUIModel()
    }

    /**
     * A room that is not yet in the section is marked selected and inserted before the first
     * suggested room. A room that is already there is replaced by a selected copy. An expanded
     * section is collapsed afterwards.
     */
    private fun handleSelection(section: BuildingSection, room: ConferenceRoom) {
        val innerRoom = section.rooms.firstOrNull {
            it.roomId == room.roomId
        }
        if (innerRoom == null) {
            room.isSelected = true
            val rooms = section.rooms.toMutableList()
            val firstSuggestedIdx = section.rooms.indexOfFirst { it.isSuggested }
            if (firstSuggestedIdx == -1) {
                rooms.add(room)
            } else {
                rooms.add(firstSuggestedIdx, room)
            }
            section.rooms = rooms
        } else {
            updateSuggestedRoom(section, innerRoom, true)
        }
        if (section.expanded) {
            toggleSection(section)
        }
        selectedRooms.add(room.roomId)
    }

    /**
     * The new section is collapsed and unsuggested, and goes before the first suggested section,
     * in keeping with configureData's order.
     */
    private fun insertNewSection(building: ConferenceBuilding, room: ConferenceRoom) {
        val section = BuildingSection(building, listOf(room), false, true, false)
        val idx = meetingRoomSections.indexOfFirst { it.suggested }
        if (idx == -1) {
            meetingRoomSections.add(section)
        } else {
            meetingRoomSections.add(idx, section)
        }
        selectedRooms.add(room.roomId)
    }

    /**
     * Rebuilds the sections and selectedRooms from displayedRooms, which the last save or fetch
     * assigned.
     */
    suspend fun reset() {
        configureData(displayedRooms)
    }

    /**
     * Returns the selected rooms as attendees keyed by email, so rooms that share an email
     * collapse to one entry. Every room in the sections becomes displayedRooms, so a later reset
     * starts from them.
     */
    fun save(): Map<String?, Attendee> {
        val displayedRooms = arrayListOf<ConferenceRoom>()
        val rooms = mutableMapOf<String?, Attendee>()
        meetingRoomSections.forEach { section ->
            section.rooms.forEach { room ->
                displayedRooms.add(room)
                if (room.isSelected) {
                    rooms[room.roomEmail] = CalendarEventModel.Attendee(room.longName, room.roomEmail)
                }
            }
        }
        this.displayedRooms = displayedRooms
        return rooms
    }

    /**
     * Any code other than the four listed maps to GENERIC.
     */
    private fun getErrorType(error: Int): MeetingRoomErrorType {
        return when (error) {
            3 -> MeetingRoomErrorType.AUTH
            4 -> MeetingRoomErrorType.CLIENT
            5 -> MeetingRoomErrorType.SERVER
            6 -> MeetingRoomErrorType.NETWORK
            else -> MeetingRoomErrorType.GENERIC
        }
    }
}
