/*
 * Contract for adding and removing notifier/view pairs and signalling event changes.
 */
package com.android.calendar.day;

import android.view.View;

public interface AllDayManager {
    void add(AllDayNotifier notifier, View view);

    void remove(AllDayNotifier notifier, View view);

    void eventsChanged();
}
