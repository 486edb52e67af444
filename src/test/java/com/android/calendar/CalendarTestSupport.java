/*
 * Helpers shared by the calendar tests. They grant the calendar permissions, start the main
 * activity and show the agenda, poll until a condition holds while running the main looper, and
 * collect every view in a tree that matches a predicate.
 */
package com.android.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.agenda.AgendaFragment;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared set-up of the calendar tests: permissions, the agenda on the main screen, waiting for the UI. */
public final class CalendarTestSupport {
    /**
     * A private constructor, so the class has only static helpers and is never instantiated.
     */
    private CalendarTestSupport() {
    }

    /** The calendar permissions granted; the start has registered the device's calendar provider. */
    public static Application setUpCalendarProvider() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return app;
    }

    /** The calendar that the React "Now" screen opens on the main screen, once it is shown. */
    public static AgendaFragment openAgendaOnMainScreen() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showAgendaFragmentFromReact(false);
        // The fragment appears asynchronously, so the helper waits until it sits in the frame
        // before casting it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.conversation_list_frame)
                instanceof AgendaFragment);
        return (AgendaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversation_list_frame);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds of 20 ms, about 6 seconds in all. Each round first runs the main
        // looper's queued tasks, so that posted UI work makes progress.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition that never held fails the test instead
        // of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    public static List<View> findViews(View root, Predicate<View> predicate) {
        List<View> found = new ArrayList<>();
        // The root itself is tested, and the search is depth-first, so a parent comes before its
        // children in the result.
        if (predicate.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), predicate));
            }
        }
        return found;
    }
}
