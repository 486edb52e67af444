/*
 * Loads the conference rooms of one building for a meeting's time span, marks which are free and
 * already selected, sorts them, and exposes them as display rows that a search query can narrow.
 * init stores a single request in mRequestedMeetingRoom. switchMap on that request starts a
 * coroutine that fetches the rooms, asks the repository which are free, and emits a sorted
 * NetworkResponse. A MediatorLiveData joins that response with the latest SearchRequest from
 * setFilter whenever either changes. Through getFilteredRooms and getRoomList it gives rooms
 * loading, success or error Resource values.
 */
package com.android.calendar.event.rooms

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import com.calvovik.android.R
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.data.model.Resource
import com.calvovik.android.data.network.NetworkResponse
import com.calvovik.android.ui.common.Section

class RoomsViewModel(application: Application, val repository: MeetingRoomRepository) : AndroidViewModel(application) {

    /**
     * Header row titled with the all_rooms string, used by both unfiltered layouts in getRoomList;
     * it is built once per view model from the application context.
     */
    private val HEADER_SECTION = RoomData.Header(Section(
            title = getApplication<Application>().getString(R.string.all_rooms)
    ))

    /**
     * Puts selected rooms first, then available ones, because false sorts before true. A selected
     * busy room comes before an unselected free room, which comes before an unselected busy room.
     */
    val comparator = compareBy<ConferenceRoom>({ !it.isSelected }, { !it.isAvailable })

    /**
     * Only init writes this, and only while it is empty, so the first request and its fetched
     * result survive later init calls.
     */
    private val mRequestedMeetingRoom = MutableLiveData<MeetingRoomRequest>()
    private val mRoomFilter = MutableLiveData<SearchRequest>()
    private val mFilteredMeetingRoomsLiveData = MediatorLiveData<Resource<List<RoomData>>>()
    /**
     * Runs the fetch again each time a new request is set; the liveData builder runs the suspend
     * repository calls in a coroutine while the result is observed.
     */
    private val mNetworkMeetingRoomsLiveData = mRequestedMeetingRoom
            .switchMap { roomRequest ->
                liveData<NetworkResponse<List<ConferenceRoom>>> {
                    when (val result = repository.fetchMeetingRoomsForBuilding(roomRequest.calendarAccount, roomRequest.building.id)) {
                        is NetworkResponse.Success -> {
                            val rooms = result.data
                            val availableRooms = getAvailableRooms(rooms, roomRequest)
                            availableRooms.forEach {
                                // Selection is matched on roomId against the ids given to init and
                                // written onto the rooms before sorting, so the comparator can use
                                // it.
                                it.isSelected = roomRequest.selectedRooms.contains(it.roomId)
                            }
                            // RoomComparator, built with the building's floors, breaks ties left
                            // by selection and availability.
                            emit(NetworkResponse.Success(availableRooms.sortedWith(comparator.then(RoomComparator(roomRequest.building.floors)))))
                        }

                        is NetworkResponse.Error -> emit(result)
                    }

                }
            }

    val rooms: LiveData<Resource<List<RoomData>>>
        get() = mFilteredMeetingRoomsLiveData

    init {

        // Each new network result is joined with the current filter; mRequestedMeetingRoom need
        // not be a source because the network result already follows it.
        mFilteredMeetingRoomsLiveData.addSource(mNetworkMeetingRoomsLiveData) {
            mFilteredMeetingRoomsLiveData.setValue(getFilteredRooms(it, mRequestedMeetingRoom.getValue(), mRoomFilter.getValue()))
        }

        // Typing or focus changes rebuild the rows from the cached network result without fetching
        // again.
        mFilteredMeetingRoomsLiveData.addSource(mRoomFilter) {
            mFilteredMeetingRoomsLiveData.setValue(getFilteredRooms(mNetworkMeetingRoomsLiveData.value, mRequestedMeetingRoom.value, it))
        }
    }

    /**
     * Changes and returns the same list: isAvailable becomes true only for rooms whose longName is
     * in the repository's answer. If that call fails, the flags keep their old values and the
     * rooms are still sorted and emitted.
     */
    private suspend fun getAvailableRooms(rooms: List<ConferenceRoom>, roomRequest: MeetingRoomRequest): List<ConferenceRoom> {
        val availableEmailRes = repository.getAvailableRooms(roomRequest.calendarAccount,
                rooms, roomRequest.startMillis, roomRequest.endMillis, roomRequest.confirmedRooms, roomRequest.originalStart, roomRequest.originalEnd)


        if (availableEmailRes is NetworkResponse.Success) {
            rooms.forEach { it.isAvailable = availableEmailRes.data.contains(it.longName) }
        }
        return rooms
    }

    private fun getFilteredRooms(meetingRoomRes: NetworkResponse<List<ConferenceRoom>>?, roomRequest: MeetingRoomRequest?, roomFilter: SearchRequest?): Resource<List<RoomData>> {
        // A missing request or response means the fetch has not finished yet, so loading is
        // reported with no data.
        if (meetingRoomRes == null || roomRequest == null) {
            return Resource.loading(null)
        } else {
            when (meetingRoomRes) {
                is NetworkResponse.Success -> {
                    val filteredRooms = getRoomList(meetingRoomRes.data, roomRequest, roomFilter)
                    return Resource.success(filteredRooms)
                }

                is NetworkResponse.Error -> return Resource.error(meetingRoomRes.error, null, null)
            }
        }
    }

    private fun getRoomList(rooms: List<ConferenceRoom>, roomRequest: MeetingRoomRequest, roomFilter: SearchRequest?): List<RoomData> {
        val filteredRooms: List<RoomData>
        // With focus and an empty or null query, every room is listed under the header. With focus
        // and text, only matching rooms are listed, with no header. Without focus, or before any
        // filter is set, a search row named after the building comes first, then the header and
        // every room.
        if (roomFilter != null && roomFilter.hasFocus) {
            val filter: String? = roomFilter.query
            if (filter == null || filter.isEmpty()) {
                val allRooms = mutableListOf<RoomData.Item>()
                rooms.forEach {
                    allRooms.add(RoomData.Item(it))
                }
                filteredRooms = listOf(HEADER_SECTION) + allRooms
            } else {
                val allRooms = mutableListOf<ConferenceRoom>()
                rooms.forEach {
                    // Case-insensitive substring match on longName: the query "b2" keeps a room
                    // named "Room B2-01".
                    if (it.longName.contains(filter, true)) {
                        allRooms.add(it)
                    }
                }
                val roomResult = mutableListOf<RoomData.Item>()
                allRooms.forEach {
                    roomResult.add(RoomData.Item(it))
                }
                filteredRooms = roomResult
            }
        } else {
            val allRooms = mutableListOf<RoomData.Item>()
            rooms.forEach {
                allRooms.add(RoomData.Item(it))
            }
            filteredRooms = listOf(RoomData.Search(roomRequest.building.name), HEADER_SECTION) + allRooms
        }
        return filteredRooms
    }

    fun init(account: String, building: ConferenceBuilding, startMillis: Long, endMillis: Long, selectedRooms: Set<String>, confirmedRooms: Set<String>, originalStart: Long, originalEnd: Long) {
        // Later calls, such as after the screen is recreated, keep the first request and do not
        // start a new fetch.
        if (mRequestedMeetingRoom.value == null)
            mRequestedMeetingRoom.value = MeetingRoomRequest(account, building, startMillis, endMillis, selectedRooms, confirmedRooms, originalStart, originalEnd)
    }

    fun setFilter(filter: String?, hasFocus: Boolean) {
        // Each call sets a new object, so the mediator rebuilds the list even when the query and
        // focus are unchanged.
        mRoomFilter.value = SearchRequest(filter, hasFocus)
    }

    /**
     * Null until setFilter has been called; otherwise it returns the last query, which may itself
     * be null.
     */
    fun getFilterString() = mRoomFilter.value?.query

    /**
     * Holds the parameters of one fetch and never changes after it is made; only init creates one.
     */
    inner class MeetingRoomRequest(
            internal val calendarAccount: String,
            internal val building: ConferenceBuilding,
            internal val startMillis: Long,
            internal val endMillis: Long,
            internal val selectedRooms: Set<String>,
            internal val confirmedRooms: Set<String>,
            internal val originalStart: Long,
            internal val originalEnd: Long)

    inner class SearchRequest(
            internal val query: String?,
            internal val hasFocus: Boolean)
}
