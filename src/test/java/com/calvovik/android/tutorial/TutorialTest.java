/*
 * Robolectric tests of the first-run tutorial cling. The first test seeds mail data and opens the
 * main screen. It then checks four things: the cling covers the button that findHomeButton
 * returns, grown by a margin; the shown state is written to shared preferences at once; a touch
 * hides the cling; and a second start of the screen shows nothing. The second test builds a small
 * padded view tree and checks the screen and parent-relative points that ClingViewTarget works
 * out.
 */
package com.calvovik.android.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.mail.ui.MailTestData;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.ui.cling.ClingLayout;
import com.calvovik.android.ui.cling.ClingViewTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J42: the first run of the inbox clings to the drawer button; once seen it never shows again. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Each call builds a new activity. The tutorial state written by an earlier call stays in the
     * same test's shared preferences, so a second call sees it.
     */
    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Layout, the manager's 500 ms delay, the cling's 100 ms delay and its animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    @Test
    public void inboxTutorialClingsToTheDrawerButtonAndIsShownOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Made only for its constructor's side effects; the instance is not kept.
        new MailTestData(context);

        MainActivity activity = open();
        TutorialManager manager = activity.getTutorialManager();
        assertTrue(manager.areTutorialsShowing());
        ViewGroup parent = activity.findViewById(R.id.tutorial_parent);
        ClingLayout cling = parent.findViewById(R.id.tutorial_target);
        assertNotNull(cling);
        assertEquals(View.VISIBLE, cling.getVisibility());

        // The cling is the drawer button's rectangle grown by the tutorial's margin.
        View home = manager.findHomeButton();
        assertTrue(home.getMeasuredWidth() > 0);
        Rect rect = new Rect();
        home.getDrawingRect(rect);
        // Moves the button's local drawing rectangle into the tutorial parent's coordinates, so
        // that its left edge can be compared with getClingX.
        parent.offsetDescendantRectToMyCoords(home, rect);
        // getDimension gives a float that the cast truncates; the expected sizes use the same
        // truncated pixels.
        int margin = (int) activity.getResources().getDimension(R.dimen.tutorial_inbox_folders_margin);
        int offsetX = (int) activity.getResources().getDimension(R.dimen.tutorial_inbox_folders_offset_x);
        // Worked example: a button 48 wide with a margin of 8 gives a cling width of 48 + 2*8 =
        // 64. With left 0 and an x offset of 4, getClingX is 0 + 4 - 8 = -4.
        assertEquals(home.getMeasuredWidth() + 2 * margin, cling.getClingWidth());
        assertEquals(home.getMeasuredHeight() + 2 * margin, cling.getClingHeight());
        assertEquals(rect.left + offsetX - margin, cling.getClingX());
        // Seen as soon as it has been shown.
        assertTrue(context.getSharedPreferences("TutorialStates", Context.MODE_PRIVATE)
                .getBoolean("inbox_folders", false));

        // A tap dismisses it.
        long now = SystemClock.uptimeMillis();
        // A single down at (5, 5) in the cling's own coordinates, with no meta state. No ACTION_UP
        // follows, so the down alone has to dismiss the cling.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        cling.dispatchTouchEvent(down);
        // Lets the hide run its course before visibility and the showing flag are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(manager.areTutorialsShowing());
        assertEquals(View.GONE, cling.getVisibility());

        // The next start of the main screen shows no tutorial.
        MainActivity again = open();
        assertFalse(again.getTutorialManager().areTutorialsShowing());
        // With the tutorial already seen, no cling view is added under the parent at all.
        assertNull(((ViewGroup) again.findViewById(R.id.tutorial_parent)).findViewById(R.id.tutorial_target));
    }

    @Test
    public void aTargetUnderAParentOffTheScreenOriginIsHitTestedOnTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The 50 px top padding puts the parent away from the screen origin, so screen and
        // parent-relative points differ.
        root.setPadding(0, 50, 0, 0);
        FrameLayout parent = new FrameLayout(activity);
        View target = new View(activity);
        // A 40 by 20 target, so its centre is half of each: (20, 10).
        parent.addView(target, new FrameLayout.LayoutParams(40, 20));
        root.addView(parent);
        activity.setContentView(root);
        // Runs the pending layout so the on-screen locations read below are real.
        shadowOf(Looper.getMainLooper()).idle();

        ClingViewTarget cling = new ClingViewTarget.Builder(parent, target).create();
        int[] onScreen = new int[2];
        target.getLocationOnScreen(onScreen);
        // The absolute centre is the target's on-screen location plus (40/2, 20/2).
        assertEquals(new Point(onScreen[0] + 20, onScreen[1] + 10), cling.getAbsoluteCenter());
        assertEquals(new Point(onScreen[0], onScreen[1]), cling.getAbsoluteTopLeft());
        // The target sits at the parent's origin, so its centre relative to the parent is just its
        // half size.
        assertEquals(new Point(20, 10), cling.getRelativeCenter());
    }
}
