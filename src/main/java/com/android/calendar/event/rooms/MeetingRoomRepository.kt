/*
 * Looks up Google Calendar buildings, meeting rooms and room free/busy data for a named account,
 * running each call on the IO dispatcher and returning a NetworkResponse. Every public method
 * passes its API work to makeRequest, which resolves the account, builds a GoogleCalendarApi
 * client and turns a missing account or a thrown exception into an error code. getAvailableRooms
 * fetches free/busy data in batches, merges the results into one map and checks each room with
 * isMeetingRoomAvailable. The result is a set of room long names. No mutable state is kept between
 * calls.
 */
package com.android.calendar.event.rooms

import android.net.Uri
import com.android.common.AccountProvider
import com.android.email.mail.store.gmailapi.GmailApiException
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarApi
import com.android.email.mail.store.gmailapi.calendar.GoogleCalendarFreeTimeResult.GoogleFreeTimeAPIResponse
import com.android.emailcommon.mail.AuthenticationFailedException
import com.android.emailcommon.mail.MessagingException
import com.calvovik.android.core.CoroutineDispatchers
import com.calvovik.android.core.addIfNotNull
import com.calvovik.android.core.paginate
import com.calvovik.android.core.toMap
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.ConferenceRoom
import com.calvovik.android.data.network.NetworkResponse
import java.io.IOException
import kotlinx.coroutines.withContext

class MeetingRoomRepository(
    private val dispatchers: CoroutineDispatchers,
    private val networkFactory: GoogleCalendarApi.Factory,
    private val accountProvider: AccountProvider
) {

    suspend fun fetchBuildings(accountName: String): NetworkResponse<List<ConferenceBuilding>> {
        return withContext(dispatchers.io) {
            makeRequest(accountName) { calendarApi ->
                val buildings = calendarApi.getBuildings()

                // A null building list becomes Error(5, null), while an empty list is still a
                // Success with no buildings.
                if (buildings == null) {
                    NetworkResponse.Error(5, null)
                } else {
                    NetworkResponse.Success(buildings.map { it.toConferenceBuilding() })
                }
            }
        }
    }

    suspend fun fetchMeetingRoomsForBuilding(
        accountName: String,
        buildingId: String
    ): NetworkResponse<List<ConferenceRoom>> {
        return withContext(dispatchers.io) {
            makeRequest(accountName) { calendarApi ->
                val rooms = calendarApi.getMeetingRoomsForBuilding(buildingId)
                    .filter { it.isConferenceRoom() }

                NetworkResponse.Success(rooms.map { it.toConferenceRoom() })
            }
        }
    }

    suspend fun getRoomInfo(
        accountName: String,
        roomAttendees: Set<String>
    ): NetworkResponse<List<ConferenceRoom>> {
        return withContext(dispatchers.io) {
            makeRequest(accountName) { calendarApi ->
                val quotedRoomAttendees = roomAttendees.map { "\"" + Uri.encode(it) + "\"" }
                val rooms = calendarApi.getRooms(quotedRoomAttendees)

                NetworkResponse.Success(rooms.map { it.toConferenceRoom() })
            }
        }
    }

    suspend fun getAvailableRooms(
        accountName: String,
        roomsList: List<ConferenceRoom>,
        startTime: Long,
        endTime: Long,
        confirmedRooms: Set<String>,
        originalStart: Long,
        originalEnd: Long
    ): NetworkResponse<Set<String>> {
        return withContext(dispatchers.io) {
            makeRequest(accountName) { calendarApi ->
                val roomsMap = roomsList.toMap(keySelector = { it.roomEmail }, valueTransform = { it.longName })
                val availableCalendars = mutableMapOf<String, GoogleFreeTimeAPIResponse>()

                // Room emails are sent to the free/busy call one batch at a time, as split by
                // paginate(50). A null response or null calendars adds nothing, so those rooms are
                // simply absent from the merged map.
                roomsMap.paginate(50)
                    .forEach { roomMapBatch ->
                        val rooms = roomMapBatch.keys
                        val availability = calendarApi.getCalendarFreetime(startTime, endTime, rooms.toList())

                        if (availability != null) {
                            availability.calendars?.let {
                                availableCalendars.putAll(it)
                            }
                        }
                    }

                val filteredRooms = mutableSetOf<String>()

                // Only rooms that appear in a free/busy response are checked, so a room missing
                // from every response is never reported as available.
                availableCalendars.keys.forEach { roomName ->
                    val roomAvailable = isMeetingRoomAvailable(roomName, availableCalendars, confirmedRooms, originalStart, originalEnd)

                    if (roomAvailable) {
                        // The set holds long names looked up by email, not the emails themselves.
                        filteredRooms.addIfNotNull(roomsMap[roomName])
                     }
                }

                NetworkResponse.Success(filteredRooms)
            }
        }
    }

    /**
     * The callback runs on the caller's context. An unknown account gives Error(4, "No account"),
     * and GmailApiException, IOException, AuthenticationFailedException and MessagingException map
     * to codes 4, 6, 3 and 5.
     */
    private fun <T> makeRequest(accountName: String, function: (GoogleCalendarApi) -> NetworkResponse<T>): NetworkResponse<T> {
        return try {
            accountProvider.getAccount(accountName)
                ?.let {
                    function.invoke(networkFactory.create(it))
                }
                ?: run {
                    NetworkResponse.Error(4, "No account")
                }
        } catch (e: GmailApiException) {
            NetworkResponse.Error(4)
        } catch (e: IOException) {
            NetworkResponse.Error(6)
        } catch (e: AuthenticationFailedException) {
            NetworkResponse.Error(3)
        } catch (e: MessagingException) {
            NetworkResponse.Error(5)
        }
    }

    // A room already on the event stays available only while its busy slots lie within the original event time.
    private fun isMeetingRoomAvailable(
        roomName: String,
        availableCalenders: Map<String, GoogleFreeTimeAPIResponse>,
        confirmedRooms: Set<String>,
        originalStart: Long,
        originalEnd: Long
    ): Boolean {
        val calendar = availableCalenders[roomName]

        if (confirmedRooms.contains(roomName)) {
            // Busy slots whose start or end fails to parse are skipped. With an original event
            // from 10:00 to 11:00, a busy slot from 10:00 to 11:00 keeps the room, but one from
            // 9:30 to 10:30 rejects it.
            calendar?.busy?.forEach { busyTime ->
                val busyStart = GoogleCalendarApi.getFreeTimeDateFormat().parse(busyTime.start)?.time
                val busyEnd = GoogleCalendarApi.getFreeTimeDateFormat().parse(busyTime.end)?.time

                if (busyStart != null && busyEnd != null) {
                    if (busyStart < originalStart || busyEnd > originalEnd) {
                        return false
                    }
                }
            }

            return true
        }

        // A room that is not yet confirmed counts as free only if its busy list exists and is
        // empty. A missing calendar or a null busy list gives false.
        return (calendar?.busy?.isEmpty()) == true
    }
}
