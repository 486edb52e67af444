package com.calvovik.android.ui.cling;

import android.view.View;
import android.view.ViewTreeObserver;

import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.ui.ViewUtil;

import java.util.Locale;

/**
 * Waits for an observer view to be laid out and visible, then reports the tutorial key once via
 * the listener.
 */
public class TutorialObserverViewController implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface OnTutorialObserverViewListener {
        /**
         * Called when the observer view is visible and ready to be used.
         * @param tutorialKey - Tutorial key of the tutorial item which contain this observer view.
         */
        void onViewReady(String tutorialKey);
    }

    private View mObserverView;

    private final String mTutorialKey;
    private final boolean mIsViewOptional;
    private final OnTutorialObserverViewListener mListener;

    /**
     * Guards against registering the global-layout listener more than once; later calls only swap
     * the view reference.
     */
    private boolean mIsObserverAlreadyAdded;
    private boolean mIsViewReady;

    private final RIQLogTracer mLogTracer = new RIQLogTracer("TutorialManager", 70);

    public TutorialObserverViewController(String tutorialKey, boolean isViewOptional,OnTutorialObserverViewListener listener) {
        mTutorialKey = tutorialKey;
        mIsViewOptional = isViewOptional;
        mListener = listener;

        mIsObserverAlreadyAdded = false;
        mIsViewReady = false;
    }

    /**
     * Add an observer view in which its global layout change will be observed to notify when a tutorial is ready to show.
     * This method will call the onViewReady in {@link TutorialObserverViewController.OnTutorialObserverViewListener} when the
     * observer view is {@link ViewUtil#isViewVisible(View)} and ready to be used. Otherwise, it will only update
     * mObserverView reference so that when the view became visible, the latest observer view instance will be used.
     * @param view - Observer view instance
     */
    public void addObserver(View view) {
        // Updated before the guard so a re-created view replaces the old one even after
        // registration.
        mObserverView = view;

        if(mIsObserverAlreadyAdded) {
            return;
        }

        if(mObserverView != null) {
            mLogTracer.log(16,"Adding Observer view for '%s'",new Object[]{mTutorialKey});
            // Registered on the view tree observer of the first non-null view; later views reuse
            // that registration.
            mObserverView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            mIsObserverAlreadyAdded = true;
        } else {
            mLogTracer.log(16,"Observer view for '%s' is NULL!",new Object[]{mTutorialKey});
        }
    }

    @Override
    public String toString() {
        return String.format("Observer view for '%s': isViewOptional=%b, isViewReady=%b, isObserverAlreadyAdded=%b, observerView%s",
                                mTutorialKey,
                                mIsViewOptional,
                                mIsViewReady,
                                mIsObserverAlreadyAdded,
                                mObserverView == null?"=NULL":String.format(Locale.getDefault(),"[%s]=(%d, %d, %d, %d)",
                                                                 ViewUtil.getVisibilityInString(mObserverView),
                                                                 mObserverView.getLeft(),
                                                                 mObserverView.getTop(),
                                                                 mObserverView.getWidth(),
                                                                 mObserverView.getHeight()));
    }

    /**
     * Get the key of tutorial associated with this observer view.
     * @return Tutorial key
     */
    public String getTutorialKey() {
        return mTutorialKey;
    }

    /**
     * Check if this tutorial required the observer view to be present before the tutorial is displayed.
     * The tutorial can still be displayed if the observer view was not ready before the tutorial event fired.
     * @return True if the observer view is optional. False if the observer view is required.
     */
    public boolean isViewOptional() {
        return mIsViewOptional;
    }

    /**
     * Get the boolean value whether the observer view is ready to use or not.
     * @return True if the view is ready, false otherwise.
     */
    public boolean isViewReady() {
        return mIsViewReady;
    }

    /**
     * Get the observer view instance.
     * @return Observer view instance
     */
    public View getObserverView() {
        return mObserverView;
    }

    /**
     * Remove {@link ViewTreeObserver.OnGlobalLayoutListener} from the observer view that was added
     * when observer view was registed using {@link TutorialObserverViewController#addObserver}.
     */
    public void removeObserver() {
        if(mObserverView != null) {
            // Uses the current view's observer, which may differ from the one registered if the
            // view was replaced.
            mObserverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        if(mObserverView != null) {
            // Ready is set on any layout pass, even when the view is not yet visible.
            mIsViewReady = true;
            if (ViewUtil.isViewVisible(mObserverView)) {
                mLogTracer.log(16, "Observer view for '%s' is visible and ready: view[%s]=(%d, %d, %d, %d)",
                        new Object[]{mTutorialKey,
                        ViewUtil.getVisibilityInString(mObserverView),
                        mObserverView.getLeft(),
                        mObserverView.getTop(),
                        mObserverView.getWidth(),
                        mObserverView.getHeight()});
                // Unregistered before notifying so the listener fires at most once per
                // registration.
                mObserverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mListener != null) {
                    mListener.onViewReady(mTutorialKey);
                }
            } else {
                mLogTracer.log(16, "Observer view for '%s' is not visible: view[%s]=(%d, %d, %d, %d)",
                        new Object[]{mTutorialKey,
                        ViewUtil.getVisibilityInString(mObserverView),
                        mObserverView.getLeft(),
                        mObserverView.getTop(),
                        mObserverView.getWidth(),
                        mObserverView.getHeight()});
            }
        } else {
            // A null view leaves the listener registered and marks the view as not ready.
            mIsViewReady = false;
            mLogTracer.log(16, "Observer view for '%s' is NULL", new Object[]{mTutorialKey});
        }
    }
}
