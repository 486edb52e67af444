/*
 * Drives InsertAvailabilityActivity under Robolectric through changing a meeting's owner: from the
 * meeting details' attendee list to the owner picker and back. It also checks that the owner and
 * attendee adapters keep working after their rows are refreshed. Each test builds the activity in
 * openMeeting from an EventRequestDTO and attendee extras; openDetails and openOwners then step
 * further in, idling the main looper so posted fragment and mode changes run before the next
 * assertion. RecyclerViews are measured and laid out at 480 by 800 by hand, because view holders
 * exist only after a layout pass. A BackendStandIn, set as the network environment before each
 * test and stopped after it, answers the activity's network calls.
 */
package com.android.mail.insertavailability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** J13: in insert availability, the meeting can be moved to another calendar the user may write. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChangeMeetingOwnerTest {

    private BackendStandIn mBackend;

    @Before
    public void setUp() throws Exception {
        // Started fresh for each test and handed to NetworkUtil right away, so calls the activity
        // makes while it is built already reach it; tearDown stops it.
        mBackend = BackendStandIn.start(0);
        NetworkUtil.setEnvironment(mBackend.getUrl());
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void pickingAnotherOwnerReturnsToMeetingDetails() throws Exception {
        pickOwner();
    }

    private void pickOwner() {
        InsertAvailabilityActivity activity = openMeeting("boss@example.com");
        assertTrue(activity.getViewMode().isInsertAvailabilityMode());

        // The switch to the details screen is posted to the main looper; the idle lets it run
        // before the mode is checked.
        activity.onMeetingDetailsSelected();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getViewMode().isInsertAvailabilityMeetingDetailsMode());
        assertNotNull(activity.findViewById(R.id.insert_availability_details_title_edit_text));
        // a tap on the owner row's change button
        RecyclerView attendees = activity.findViewById(R.id.insert_availability_attendees_recycler_view);
        // Without a measure and layout at a fixed size the list has bound no rows, and
        // findViewHolderForAdapterPosition would return null.
        attendees.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        attendees.layout(0, 0, 480, 800);
        // Position 1 is the owner's row, after the owner's header at position 0.
        View change = attendees.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.insert_availability_attendee_meeting_owner_change_label);
        // Starts at the label's centre and adds each ancestor's left and top up to the list,
        // giving the point in the list's own coordinates; for example, an 80 by 40 label at left
        // 300 inside a row whose top is 60 gives x = 40 + 300 = 340 and y = 20 + 60 = 80.
        float x = change.getWidth() / 2f, y = change.getHeight() / 2f;
        for (View v = change; v != attendees; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // The tap is delivered as a DOWN then UP pair through the list's own touch dispatch, as a
        // finger would deliver it, rather than by calling the label's click listener.
        attendees.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        attendees.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getViewMode().isInsertAvailabilityChangeMeetingOwnerMode());
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag("change_meeting_owner_fragment"));

        RecyclerView owners = activity.findViewById(
                R.id.insert_availability_meeting_owner_recycler_view);
        owners.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        owners.layout(0, 0, 480, 800);
        // header, the user's own calendar, the current owner, footer
        assertEquals(4, owners.getAdapter().getItemCount());
        owners.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getViewMode().isInsertAvailabilityMeetingDetailsMode());
        // the details' save action hands the new owner to the meeting
        Menu menu = activity.getToolbarController().getToolbar().getMenu();
        // Save must be enabled once an owner is picked; performIdentifierAction then runs the
        // handler that a tap on that menu item would run.
        assertTrue(menu.findItem(R.id.action_save_availability).isEnabled());
        menu.performIdentifierAction(R.id.action_save_availability, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getViewMode().isInsertAvailabilityMode());
        // The new owner is read back from the activity's request object, which is what the save
        // hands on, not from the screen.
        assertEquals("me@example.com", activity.getEventRequestDTO().getCurrentCalendarOwnerEmail());
    }

    @Test
    public void anOwnerCanBePickedWhenNoneIsSelected() throws Exception {
        // With a null owner email, openMeeting also leaves the owner's name null; clicking the
        // own-calendar row must still return to the details.
        InsertAvailabilityActivity activity = openOwners(null);
        layOut(activity, R.id.insert_availability_meeting_owner_recycler_view)
                .findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getViewMode().isInsertAvailabilityMeetingDetailsMode());
    }

    @Test
    public void aShorterOwnerListDropsTheOldRows() throws Exception {
        // The list starts with four rows, as in pickOwner: header, own calendar, boss and footer.
        RecyclerView owners = layOut(openOwners("boss@example.com"),
                R.id.insert_availability_meeting_owner_recycler_view);
        ((InsertAvailabilityCalendarOwnerAccessAdapter) owners.getAdapter()).updateMeetingOwners(
                Collections.singletonMap("me@example.com", "Me"),
                Collections.singletonList("me@example.com"));
        // A new layout pass applies the adapter's change, and two seconds of idling let any item
        // animations finish so the removed rows are no longer children.
        owners.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // header, the user's own calendar, footer
        assertEquals(3, owners.getChildCount());
    }

    @Test
    public void aRowRefreshedByAnImageStillGetsUnchecked() throws Exception {
        RecyclerView owners = layOut(openOwners("boss@example.com"),
                R.id.insert_availability_meeting_owner_recycler_view);
        ((InsertAvailabilityCalendarOwnerAccessAdapter) owners.getAdapter()).setOwnerImageUrlMap(
                Collections.singletonMap("boss@example.com", "img/boss.png"));
        // The image map makes the adapter refresh the boss's row; the layout and idle let that
        // refresh bind the row again before its radio button is read.
        owners.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Position 2 is the boss, the current owner, so its radio button starts checked.
        RadioButton boss = owners.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.insert_availability_owner_radio_button);
        assertTrue(boss.isChecked());
        owners.findViewHolderForAdapterPosition(1).itemView.performClick();
        // There is no idle after the click, so the click itself must uncheck the boss's button.
        assertFalse(boss.isChecked());
    }

    @Test
    public void anAttendeeRefreshedByAnImageCanStillBeRemoved() throws Exception {
        RecyclerView attendees = layOut(openDetails("me@example.com"),
                R.id.insert_availability_attendees_recycler_view);
        InsertAvailabilityCalendarAttendeesAccessAdapter adapter =
                (InsertAvailabilityCalendarAttendeesAccessAdapter) attendees.getAdapter();
        // Row count before the refresh, to compare with after the removal.
        int count = adapter.getItemCount();
        adapter.setAttendeesImageUrlMap(
                Collections.singletonMap("boss@example.com", "img/boss.png"));
        attendees.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the boss's row after the owner's header and row and the attendees' header
        attendees.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.insert_availability_attendee_item_button_container).performClick();
        // Removing the only invited attendee must take away two rows in all: the boss's row and
        // one more.
        assertEquals(count - 2, adapter.getItemCount());
    }

    /** The change-owner screen for a meeting whose current owner is ownerEmail. */
    private static InsertAvailabilityActivity openOwners(String ownerEmail) {
        // Position 1 of the attendee list is the owner's row, and its button container must open
        // the change-owner screen, the same mode that pickOwner reaches by tapping the change
        // label.
        InsertAvailabilityActivity activity = openDetails(ownerEmail);
        layOut(activity, R.id.insert_availability_attendees_recycler_view)
                .findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.insert_availability_attendee_item_button_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getViewMode().isInsertAvailabilityChangeMeetingOwnerMode());
        return activity;
    }

    /** The meeting details of a meeting with the boss invited, current owner ownerEmail. */
    private static InsertAvailabilityActivity openDetails(String ownerEmail) {
        InsertAvailabilityActivity activity = openMeeting(ownerEmail);
        activity.onMeetingDetailsSelected();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Insert availability for a meeting with the boss invited, current owner ownerEmail. */
    private static InsertAvailabilityActivity openMeeting(String ownerEmail) {
        EventRequestDTO request = new EventRequestDTO();
        request.setEventTitle("Planning");
        request.setCalendarId("me@example.com");
        request.setCalendarName("Me");
        request.setCurrentCalendarOwnerEmail(ownerEmail);
        request.setCurrentCalendarOwnerName(ownerEmail == null ? null : "Boss");
        // A mutable ArrayList copy, because Arrays.asList gives a fixed-size list.
        request.setStartTimes(new ArrayList<>(Arrays.asList(1_800_000_000_000L)));
        Bundle extras = new Bundle();
        extras.putParcelable("event_request_dto", request);
        // putStringArrayList takes an ArrayList, hence the copies; the boss is the single invited
        // attendee, and the cc list is empty.
        extras.putStringArrayList("all_attendees",
                new ArrayList<>(Arrays.asList("boss@example.com")));
        extras.putStringArrayList("cc_attendees", new ArrayList<String>());
        extras.putSerializable("attendees_names_map",
                new HashMap<>(Collections.singletonMap("boss@example.com", "Boss")));
        // setup() takes the activity through create, start and resume with these extras before
        // returning it.
        return Robolectric.buildActivity(
                InsertAvailabilityActivity.class, new Intent().putExtras(extras)).setup().get();
    }

    /**
     * Exact 480 by 800 measure and layout, so the list binds its visible rows and view holders can
     * be looked up by adapter position.
     */
    private static RecyclerView layOut(InsertAvailabilityActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
