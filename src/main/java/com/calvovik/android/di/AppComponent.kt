package com.calvovik.android.di

import android.app.Application
import com.android.calendar.event.rooms.BuildingsViewModel
import com.android.calendar.event.rooms.RoomsViewModel
import com.android.calendar.event.rooms.SelectedMeetingRoomsViewModel

/**
 * Defines who has what.
 */
interface AppComponent {
    /**
     * One view model instance per component, shared by every fragment that asks for it.
     */
    val buildingsViewModel: BuildingsViewModel
    val roomsViewModel: RoomsViewModel
    val selectedMeetingRoomsViewModel: SelectedMeetingRoomsViewModel

    /**
     * Factory creating [AppComponent]
     */
    interface Factory {
        /**
         * @param application is required to have access to context.
         * @return Returns [AppComponent].
         */
        fun create(application: Application?): AppComponent
    }
}
