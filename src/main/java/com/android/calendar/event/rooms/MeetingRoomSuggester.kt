package com.android.calendar.event.rooms

import com.android.calendar.CalendarEventModel
import com.calvovik.android.core.CoroutineDispatchers

import kotlinx.coroutines.withContext

class MeetingRoomSuggester(
    private val dispatchers: CoroutineDispatchers,
    private val suggestionRepo: SuggestedRoomsRepository
) {
    /**
     * Gets map of Conference Room IDs to the "score" of a room for a list of attendees in the
     * format (roomId -> score). Each room's score is increased by 1 for every recent event of the
     * calendar for which that room is suggested for the given attendees.
     *
     * @param calendarAccount Account of the calendar with the event.
     * @param attendees Set of attendees to get suggestions for.
     */
    suspend fun getSuggestions(calendarAccount: String?, attendees: Set<CalendarEventModel.Attendee>): Map<String, Int> =
        withContext(dispatchers.io) {
            val roomScores = mutableMapOf<String, Int>()
            // A null or empty account gives an empty map without touching the repository.
            if (calendarAccount?.isNotEmpty() == true) {
                val calendarId = suggestionRepo.getCalendarId(calendarAccount)
                // No calendar for the account also yields an empty map.
                if (calendarId != null) {
                    // Scores add across events; for example a room suggested for three recent
                    // events gets 3.
                    suggestionRepo.getRecentEvents(calendarId).forEach { eventId ->
                        suggestionRepo.getSuggestedRoomsForEvent(eventId, attendees, calendarAccount)
                            .forEach { roomId ->
                                roomScores[roomId] = (roomScores[roomId] ?: 0) + 1
                            }
                    }
                }
            }
            return@withContext roomScores
        }
}
