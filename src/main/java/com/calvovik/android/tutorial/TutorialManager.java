/*
 * Shows tutorials that highlight on-screen views. It keeps one TutorialObserverViewController per
 * tutorial key, waits until every tracked view reports ready, then places a TutorialLayout over a
 * parent view. Callers call setupTutorial for each key, then registerTutorial with the view to
 * watch. A controller calls back onViewReady, and once all controllers are ready and their
 * required views visible, startTutorials posts this object as a delayed Runnable. run lets the
 * subclass fill the layout through buildTutorials, adds the layout and starts it, and cleans up if
 * nothing shows. cleanupTutorials empties the key map, so keys must be set up again for a later
 * round.
 */
package com.calvovik.android.tutorial;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.EnvironmentPreferenceFragment;
import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.ui.ToolbarUtil;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.android.ui.cling.TutorialLayout;
import com.calvovik.android.ui.cling.TutorialObserverViewController;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class TutorialManager
        implements TutorialObserverViewController.OnTutorialObserverViewListener, Runnable,
        TutorialLayout.TutorialLayoutListener {

    /**
     * Notified around a tutorial round; onAfterTutorialsFinish fires from both cleanupTutorials
     * and onTutorialHide.
     */
    public interface TutorialManagerListener {
        void onBeforeTutorialsStart();
        void onAfterTutorialsFinish();
    }

    protected TutorialManagerListener mListener;

    final Toolbar mToolbar;
    protected final Activity mActivity;
    final Resources mResources;
    protected final ViewGroup mTutorialParentView;
    final TutorialLayout mTutorialLayout;
    /**
     * Filled by setupTutorial, read by subclasses in buildTutorials and emptied by
     * cleanupTutorials.
     */
    Map<String, TutorialObserverViewController> mKeyToObserverViewControllerMap = new HashMap<>();
    /**
     * This is the number of milliseconds between startTutorials and run; subclasses set it before
     * calling the base startTutorials.
     */
    int mTimeDelay = 100;
    private boolean mAreAllViewsReady = false;
    /**
     * This gates startTutorials; it is true by default and can be changed through
     * setShouldStartTutorial.
     */
    boolean mShouldStartTutorial = true;
    private boolean mAreTutorialsShowing;
    private final View mActivityWindowView;
    private final View mPlaceholderView;
    private final RIQLogTracer mLogTracer = new RIQLogTracer("TutorialManager", 70);

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so run and
     * buildTutorials execute on that thread.
     */
    protected Handler mHandler = new Handler();

    public TutorialManager(Activity activity, Toolbar toolbar, ViewGroup tutorialParentView) {
        mActivity = activity;
        mResources = activity.getResources();
        mActivityWindowView = activity.getWindow().getDecorView();
        mToolbar = toolbar;
        mTutorialParentView = tutorialParentView;

        mPlaceholderView = new View(mActivity);
        mPlaceholderView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Transparent, clickable placeholder that swallows touches
        mPlaceholderView.setBackgroundColor(Color.TRANSPARENT);
        // Because it fills the parent and is clickable, the placeholder takes touches meant for
        // the views beneath it until run removes it.
        mPlaceholderView.setClickable(true);

        mTutorialLayout = new TutorialLayout(mActivity);
        mTutorialLayout.setListener(this);
        // At twice the toolbar elevation, the layout draws above the toolbar when they share a
        // parent.
        mTutorialLayout.setElevation(mResources.getDimension(R.dimen.toolbar_elevation) * 2);
    }

    public View getActionBarCustomView() {
        return ToolbarUtil.getActionBarCustomView(mActivity);
    }

    public View findHomeButton() {
        return ToolbarUtil.findHomeButton(mToolbar);
    }

    /**
     * Returns the parent of the first bottom navigation view whose text matches the label, or null
     * when there is no bottom navigation or no match.
     */
    public View findBottomNavigationItemByLabel(final int labelResId) {
        final ViewGroup bottomNavigationView = (ViewGroup)
                mActivityWindowView.findViewById(R.id.bottom_navigation);
        if (bottomNavigationView != null) {
            final ArrayList<View> outViews = new ArrayList<>();
            bottomNavigationView.findViewsWithText(outViews, mActivity.getString(labelResId), View.FIND_VIEWS_WITH_TEXT);
            if (!outViews.isEmpty()) {
                return (View) outViews.get(0).getParent();
            }
        }
        return null;
    }

    /**
     * Returns false for null. Otherwise the view and its ancestors must be shown, and
     * getLocalVisibleRect must report that some part of the view is not clipped.
     */
    boolean isViewVisibleOnScreen(final View observerView) {
        if (observerView == null) {
            return false;
        }

        // 1. Get the rect of the window
        final Rect windowRect = new Rect();
        mActivityWindowView.getHitRect(windowRect);

        debugLogViewVisibilityOnScreen(observerView);

        // 2. The view and all its ancestors must be shown, and some part of it must be visible locally
        return ViewUtil.isViewVisible(observerView) && observerView.getLocalVisibleRect(windowRect);
    }

    private boolean shouldShowTutorial(String tutorialKey) {
        // A key is offered only if the layout has not recorded it as shown and the environment
        // setting does not skip tutorials.
        final boolean shouldShowTutorial = !mTutorialLayout.wasTutorialShown(tutorialKey)
                && !EnvironmentPreferenceFragment.shouldSkipTutorials(mActivity);

        mLogTracer.log(16, "'%s' shouldShowTutorial: %b", tutorialKey, shouldShowTutorial);
        return shouldShowTutorial;
    }

    public void setListener(TutorialManagerListener listener) {
        mListener = listener;
    }

    public void setShouldStartTutorial(boolean shouldStartTutorial) {
        mShouldStartTutorial = shouldStartTutorial;
    }

    public void startTutorials() {
        // All three must hold: starting is allowed, onViewReady has found every view ready, and no
        // round is already showing.
        if (mShouldStartTutorial && mAreAllViewsReady && !mAreTutorialsShowing) {
            // Removing first makes repeated calls restart the delay instead of queueing several
            // runs.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, mTimeDelay);
        }
    }

    /**
     * Returns to the state before any setup: the pending run is dropped, readiness must be
     * reported again through onViewReady, and every controller is forgotten.
     */
    public void cleanupTutorials() {
        mHandler.removeCallbacks(this);
        mAreTutorialsShowing = false;
        mAreAllViewsReady = false;

        mKeyToObserverViewControllerMap.clear();
        mTutorialParentView.removeView(mPlaceholderView);
        mTutorialParentView.removeView(mTutorialLayout);

        if (mListener != null) {
            mListener.onAfterTutorialsFinish();
        }
    }

    public boolean areTutorialsShowing() {
        return mAreTutorialsShowing;
    }

    @Override
    public void onAfterTutorialShow(String tutorialKey) {
        TrackingClient.logPageView("tutorial_page_" + tutorialKey);
        mLogTracer.log(16, "onAfterTutorialShow: '%s'", tutorialKey);
    }

    @Override
    public void onBeforeTutorialShow(String tutorialKey) {
    }

    @Override
    public void onTutorialHide() {
        // This only resets the showing flag; it neither removes the layout from the parent nor
        // clears the key map, unlike cleanupTutorials.
        TrackingClient.logEvent("tutorial_page_dismissed", "TutorialManager");
        if (mListener != null) {
            mListener.onAfterTutorialsFinish();
        }
        mAreTutorialsShowing = false;
    }

    /**
     * Does nothing for a key that should not be shown. A repeated call for the same key keeps the
     * first controller, so its optional flag stays as first given.
     */
    public void setupTutorial(String tutorialKey, boolean isViewOptional) {
        if (!shouldShowTutorial(tutorialKey)) {
            return;
        }
        if (!mKeyToObserverViewControllerMap.containsKey(tutorialKey)) {
            mLogTracer.log(16, "'%s' is added to the list", tutorialKey);
            TutorialObserverViewController tutorialObserverViewController = new TutorialObserverViewController(tutorialKey, isViewOptional, this);
            mKeyToObserverViewControllerMap.put(tutorialKey, tutorialObserverViewController);
        } else {
            mLogTracer.log(16, "'%s' is already added to the list", tutorialKey);
        }
    }

    /**
     * Needs an earlier setupTutorial for the key; otherwise the view is dropped with only a log
     * line.
     */
    public void registerTutorial(String tutorialKey, View observerView) {
        mLogTracer.log(16, "'%s' before registering tutorial: !shouldShowTutorial()=%b || observerView: %s",
                tutorialKey, !shouldShowTutorial(tutorialKey), observerView);
        if (!shouldShowTutorial(tutorialKey)) {
            return;
        }
        if (observerView == null) {
            // if the view doesn't exist, just skip the whole tutorial
            return;
        }
        if (mKeyToObserverViewControllerMap.containsKey(tutorialKey)) {
            mLogTracer.log(16, "'%s' registering tutorial for observer view: %s", tutorialKey, observerView);
            mKeyToObserverViewControllerMap.get(tutorialKey).addObserver(observerView);
        } else {
            mLogTracer.log(16, "'%s' needs to be setup before registering...", tutorialKey);
        }
    }

    /**
     * Optional tutorials never count as missing, and with no controllers the loop checks nothing
     * and returns true.
     */
    public boolean wereTutorialsShown() {
        for (TutorialObserverViewController tutorialObserverViewController : mKeyToObserverViewControllerMap.values()) {
            if (!mTutorialLayout.wasTutorialShown(tutorialObserverViewController.getTutorialKey())
                    && !tutorialObserverViewController.isViewOptional()) {
                mLogTracer.log(16, "'%s' tutorial were NOT shown: %s", tutorialObserverViewController.getTutorialKey(), tutorialObserverViewController);
                return false;
            }
        }
        mLogTracer.log(16, "all tutorials were already shown");
        return true;
    }

    public void addTutorialPlaceholderView() {
        // It is removed first because addView throws for a child that already has a parent;
        // re-adding also puts it last, above its siblings.
        mTutorialParentView.removeView(mPlaceholderView);
        mTutorialParentView.addView(mPlaceholderView);
    }

    @Override
    public void run() {
        if (mListener != null) {
            mListener.onBeforeTutorialsStart();
        }

        buildTutorials();

        // Removing both before adding the layout ends the placeholder's touch blocking and keeps
        // the layout from being added twice.
        mTutorialParentView.removeView(mPlaceholderView);
        mTutorialParentView.removeView(mTutorialLayout);

        mTutorialParentView.addView(mTutorialLayout);

        // The layout's startTutorials reports whether it showed anything; when it shows nothing,
        // cleanupTutorials removes the layout again and tells the listener the round is over.
        mAreTutorialsShowing = mTutorialLayout.startTutorials();
        if (!mAreTutorialsShowing) {
            // hide the tutorial layout if there are no tutorials
            cleanupTutorials();
        }
    }

    @Override
    public void onViewReady(final String tutorialKey) {
        // One pass both detaches the observer of the key that just reported and checks every
        // controller. HashMap order is unspecified, so an early return can leave later keys
        // unchecked and unlogged in that pass.
        for (TutorialObserverViewController tutorialObserverViewController : mKeyToObserverViewControllerMap.values()) {
            if (tutorialObserverViewController.getTutorialKey().equals(tutorialKey)) {
                // if the observer view is ready, remove the listener from the controller
                tutorialObserverViewController.removeObserver();
            }
            mLogTracer.log(16, "'%s' controller: %s", tutorialObserverViewController.getTutorialKey(), tutorialObserverViewController);
            // Check to see if all the views exist for the tutorials to work properly
            // and make sure they are still visible.
            // If one of the view is not shown, then don't show any tutorials and show them
            // only on next load.
            if (!tutorialObserverViewController.isViewReady() ||
                    (!tutorialObserverViewController.isViewOptional() && !ViewUtil.isViewVisible(tutorialObserverViewController.getObserverView()))) {
                // One unready view or one hidden required view ends the pass without setting the
                // readiness flag, and the next onViewReady call repeats the whole check.
                return;
            }
        }

        // All the views are still on the screen so show them
        mAreAllViewsReady = true;
        // startTutorials still checks the start gate and whether a round is showing, so reaching
        // here does not always post a run.
        startTutorials();
    }

    /**
     * Called from run after onBeforeTutorialsStart; implementations add TutorialDisplayData to
     * mTutorialLayout for controllers found in the key map.
     */
    public abstract void buildTutorials();

    /*
     * DEBUG METHODS
    */

    private void debugLogViewVisibilityOnScreen(View observerView) {
    }
}
