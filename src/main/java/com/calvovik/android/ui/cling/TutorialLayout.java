package com.calvovik.android.ui.cling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.ui.cling.ClingLayout.OnClingLayoutTouchListener;
import com.calvovik.android.ui.R;
import com.calvovik.android.ui.ViewUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Full-screen overlay that shows queued tutorials one at a time around a cling target; each touch
 * on the cling layout advances to the next tutorial, and an empty queue hides the overlay.
 */
public class TutorialLayout extends FrameLayout implements ClingLayout.OnClingLayoutTouchListener {
    private TutorialLayoutListener mListener;

    private TextView mTutorialContentView;
    private ClingLayout mTutorialClingLayout;
    private boolean mIsTutorialShowing;
    /**
     * Only matters when the queue is empty and the target itself was touched; otherwise touches
     * are always consumed.
     */
    private boolean mAllowTouchEventBubblingUpEnabled = false;
    private boolean mShowOnlyOnceEnabled = true;
    private Interpolator mInterpolator = new DecelerateInterpolator();
    /**
     * FIFO; entries are removed as they are polled, including ones skipped because they were
     * already shown.
     */
    private Queue<TutorialDisplayData> mTutorialQueue = new LinkedList<TutorialDisplayData>();
    /**
     * Holds the normalized position (1 top, 2 bottom) of the content shown last, used to decide
     * whether the text must slide in again.
     */
    private int mPreviousCalculatedContentPosition = 0;
    private TutorialStateStore mTutorialStateStore;
    private int mScreenHeight;

    /**
     * Interface definition for a callback to be invoked when Tutorial event request a response.
     *
     */
    public interface TutorialLayoutListener {
        /**
         * Called when Tutorial Layout is about to show.
         *
         * @param tutorialKey - Key if the tutorial to show
         */
        void onBeforeTutorialShow(String tutorialKey);

        /**
         * Called after Tutorial Layout is shown.
         *
         * @param tutorialKey - Key of tutorial which is shown
         */
        void onAfterTutorialShow(String tutorialKey);

        /**
         * Called when the tutorial layout has been hidden after the queue of tutorials is exhausted.
         */
        void onTutorialHide();
    }

    public TutorialLayout(Context context) {
        super(context);
        init(context,null);
    }

    private void init(Context context,AttributeSet attrs) {
        FrameLayout.inflate(context,R.layout.tutorial_layout,this);

        mTutorialContentView = (TextView)findViewById(R.id.tutorial_content);
        // Starts invisible so the first tutorial always runs the slide-in animation in
        // onAnimationEnd.
        mTutorialContentView.setVisibility(INVISIBLE);

        mTutorialClingLayout = (ClingLayout)findViewById(R.id.tutorial_target);

        // Must run after the cling layout is found, since it forwards to that view.
        setOnClingLayoutTouchListener(this);
        updateAttributes(attrs);
        // Fills the parent so the scrim and touch handling cover the whole screen.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mTutorialStateStore = TutorialStateStore.newInstance(context);
        mScreenHeight = ViewUtil.getScreenSize(context).y;
    }

    private void updateAttributes(AttributeSet attrs) {
        // The only constructor passes null attrs, so styling then comes solely from the setters.
        if(attrs == null) {
            return;
        }

        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs,R.styleable.TutorialLayout,0,0);
        try {
            setBackgroundColor(attributes.getColor(R.styleable.TutorialLayout_cling_backgroundColor,
                    ContextCompat.getColor(getContext(),R.color.black_barely_transparent)));
            setClingStrokeColor(attributes.getColor(R.styleable.TutorialLayout_cling_strokeColor,
                    ContextCompat.getColor(getContext(),R.color.color_primary)));
            setClingStrokeWidth((int) attributes.getDimension(R.styleable.TutorialLayout_cling_strokeWidth,
                    getResources().getDimension(R.dimen.cling_layout_stroke_width)));
            // 0 is the default shape when the attribute is absent.
            setClingShape(attributes.getInt(R.styleable.TutorialLayout_cling_shape, 0));
        } finally {
            // TypedArray must be recycled even if a getter throws.
            attributes.recycle();
        }
    }

    /**
     * Returns false without touching the view when the tutorial was already shown and show-once is
     * on, letting callers try the next queued entry.
     */
    private boolean showTutorial(final TutorialDisplayData data) {
        if(wasTutorialShown(data.mTutorialKey)) {
            return false;
        }

        if(mListener != null) {
            mListener.onBeforeTutorialShow(data.mTutorialKey);
        }

        // Resolves "auto" here, before the animation, so both callbacks compare the same concrete
        // position.
        final int nextCalculatedContentPosition = normalizeContentPosition(data.mTutorialContentPosition,data.mClingTarget.getAbsoluteTopLeft().y);
        mTutorialClingLayout.setClingTarget(data.mClingTarget, data.mCornerRadius, data.mWithAnimation, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Set at animation start so touches arriving mid-transition are swallowed by
                // onClingLayoutTouchDown.
                mIsTutorialShowing = true;
                setVisibility(VISIBLE);

                //Hide the content if it moves to a different position, otherwise only disable it during the transition
                if(mTutorialContentView.getVisibility() == VISIBLE && mPreviousCalculatedContentPosition != nextCalculatedContentPosition) {
                    mTutorialContentView.setVisibility(INVISIBLE);
                } else {
                    mTutorialContentView.setEnabled(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mTutorialContentView.setEnabled(true);
                // Text and gravity are updated only after the target has moved, so the old text
                // never shows beside the new target.
                setTutorialContent(data.mTutorialContentResId);
                updateContentViewPosition(nextCalculatedContentPosition);

                //After transition animation completed, if the new tutorial has a different location of the content,
                // we will perform cling text animation. If the new tutorial presents the content at the same location
                // as the previous one, we won't perform the animation and only transition the target to next location.
                if(mTutorialContentView.getVisibility() != VISIBLE || mPreviousCalculatedContentPosition != nextCalculatedContentPosition) {
                    showTutorialContent(nextCalculatedContentPosition, true);
                } else {
                    // No text animation will clear the flag, so it is cleared here to re-enable
                    // touches.
                    mIsTutorialShowing = false;
                }
                // Must follow the comparison above, which needs the previous value.
                mPreviousCalculatedContentPosition = nextCalculatedContentPosition;

                if(mListener != null) {
                    mListener.onAfterTutorialShow(data.mTutorialKey);
                }

                // Recorded only after the animation ends; a cancelled transition leaves the
                // tutorial unmarked.
                markTutorialAsShown(data.mTutorialKey);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return true;
    }

    // Content positions: 0 = auto, 1 = top, 2 = bottom
    private int normalizeContentPosition(int contentPosition, int clingTopPosition) {
        int calculatedContentPosition = contentPosition;
        if(contentPosition == 0) {
            if(clingTopPosition >= mScreenHeight / 2) {
                calculatedContentPosition = 1;
            } else {
                calculatedContentPosition = 2;
            }
        }

        return calculatedContentPosition;
    }

    private void showTutorialContent(final int normalizedContentPosition,boolean withAnimation) {
        if(!withAnimation) {
            mIsTutorialShowing = false;
            return;
        }

        int contentViewHeight = mTutorialContentView.getMeasuredHeight();
        // Offsets the text off its edge by its own height: upward for top, downward for bottom,
        // then animates back by the same amount.
        int translationHeight = (normalizedContentPosition == 1?-contentViewHeight:contentViewHeight);

        // Uses the measured height from the last layout pass; 0 before the first layout makes the
        // slide a no-op.
        mTutorialContentView.setY(mTutorialContentView.getY() + translationHeight);
        mTutorialContentView.animate()
                .translationYBy(-translationHeight)
                .setDuration(200)
                .setInterpolator(mInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mTutorialContentView.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Resets y to the layout position so accumulated translation does not
                        // drift across tutorials.
                        mTutorialContentView.setY(mTutorialContentView.getTop());
                        mIsTutorialShowing = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        mIsTutorialShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

    /**
     * Without hideContent the overlay is removed immediately and the returned animator set is not
     * started.
     */
    private void hideTutorial(boolean hideContent,boolean withAnimation) {
        if(!hideContent) {
            mTutorialClingLayout.createHideAnimatorSet(false,withAnimation);
            setVisibility(GONE);
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet clingLayoutAnimatorSet = mTutorialClingLayout.createHideAnimatorSet(true,withAnimation);

        // Fades only the text; the cling layout animates its own hide in parallel.
        ObjectAnimator scrimAnimator = ObjectAnimator.ofFloat(mTutorialContentView,"alpha",1,0);
        scrimAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsTutorialShowing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener fires before visibility changes, while the overlay is still
                // attached and visible.
                if(mListener != null) {
                    mListener.onTutorialHide();
                }
                setVisibility(GONE);
                // Alpha and visibility are restored so the next tutorial starts from the same
                // state as a fresh layout.
                mTutorialContentView.setAlpha(1);
                mTutorialContentView.setVisibility(INVISIBLE);
                mIsTutorialShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsTutorialShowing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.playTogether(clingLayoutAnimatorSet,scrimAnimator);
        animatorSet.start();
    }

    private void setTutorialContent(int contentResId) {
        if(mTutorialContentView != null) {
            // A resource id of 0 means no text; the cling layout is hidden instead.
            if(contentResId != 0) {
                mTutorialClingLayout.setVisibility(VISIBLE);
                mTutorialContentView.setText(contentResId);
            } else {
                mTutorialClingLayout.setVisibility(GONE);
            }
        }
    }

    private void updateContentViewPosition(int normalizedContentPosition) {
        if(mTutorialContentView == null) {
            return;
        }

        // Callers must pass a normalized position (1 or 2); any other value gives horizontal
        // centering only.
        if(normalizedContentPosition == 0) {
            throw new RuntimeException("This method does not support contentPosition to be auto, pass the calculated content position in argument intead.");
        }

        int contentPosition = Gravity.CENTER_HORIZONTAL;
        if(normalizedContentPosition == 1) {
            contentPosition |= Gravity.TOP;
        } else if(normalizedContentPosition == 2) {
            contentPosition |= Gravity.BOTTOM;
        }

        mTutorialContentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,contentPosition));
    }

    /**
     * Set listener callback for internal tutorial layout events.
     *
     * @param listener - Listener implementation
     */
    public void setListener(TutorialLayoutListener listener) {
        this.mListener = listener;
    }

    public void setOnClingLayoutTouchListener(OnClingLayoutTouchListener listener) {
        mTutorialClingLayout.setOnClingLayoutTouchListener(listener);
    }

    /**
     * Enable event bubbling up in the tutorial layout to lower layer. Each time the user touch or click on the screen,
     * the next available tutorial will be displayed until the last tutorial is completed. When the event bubbling up
     * is disabled, the touch/click event will not be propagated to the lower layer.
     *
     * By default, enabled is set to false.
     * @param enabled - True to enable click/touch event bubbling up to the lower layer, false otherwise.
     */
    public void setAllowTouchEventBubblingUpEnabled(boolean enabled) {
        mAllowTouchEventBubblingUpEnabled = enabled;
    }

    /**
     * Enable showing each tutorial only once. Shown tutorials are remembered in persistent storage.
     * Default to true, set to false if enable to show all tutorial.
     * @param enabled - True to enable showing the tutorial only once, otherwise false.
     */
    public void setShowOnlyOnceEnabled(boolean enabled) {
        mShowOnlyOnceEnabled = enabled;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        mTutorialClingLayout.setBackgroundColor(backgroundColor);
    }

    /**
     * Set the tutorial clinging target stroke width across all orientation.
     * @param strokeWidth - Stroke width in pixels
     */
    public void setClingStrokeWidth(int strokeWidth) {
        mTutorialClingLayout.setStrokeWidth(strokeWidth);
    }

    /**
     * Set the tutorial clinging target stroke color across all orientation.
     * @param strokeColor - Stroke color
     */
    public void setClingStrokeColor(int strokeColor) {
        mTutorialClingLayout.setCommonStrokeColor(strokeColor);
    }

    /**
     * Set the tutorial clinging shape across all orientation.
     * @param shape - Shape type. This can be one of the defined Shape Type in ClingTarget interface.
     */
    public void setClingShape(int shape) {
        mTutorialClingLayout.setClingShape(shape);
    }

    /**
     * Check if this tutorial was shown to the user.
     * @param tutorialKey - Key of tutorial to check
     * @return true if tutorial was shown, otherwise false.
     */
    public boolean wasTutorialShown(String tutorialKey) {
        // With show-once off this always returns false, regardless of what the store recorded.
        return mShowOnlyOnceEnabled && mTutorialStateStore.wasTutorialShown(tutorialKey);
    }

    private void markTutorialAsShown(String tutorialKey) {
        if(mShowOnlyOnceEnabled)
            mTutorialStateStore.markTutorialAsShown(tutorialKey);
    }

    /**
     * Add tutorial to the queue. All queued tutorial will be show using {@link #startTutorials} method.
     * @param tutorialDisplayData - Tutorial details object to add
     */
    public void addTutorial(TutorialDisplayData tutorialDisplayData) {
        mTutorialQueue.add(tutorialDisplayData);
    }

    /**
     * Start displaying all the tutorials in the queue. The tutorial will be displayed in FIFO order.
     * @return - True if a tutorial were found which has NOT been shown in the past.
     * A tutorial can be ineligible to display if it was marked to be displayed once and it has been
     * shown before.
     */
    public boolean startTutorials() {
        boolean wasTutorialStarted = false;

        // Skips already-shown entries, stopping at the first one actually displayed.
        while(!wasTutorialStarted && !mTutorialQueue.isEmpty()) {
            wasTutorialStarted = showTutorial(mTutorialQueue.poll());
        }

        return wasTutorialStarted;
    }

    /**
     * Stop the currently displaying tutorial and remove all pending tutorial in the queue.
     */
    public void clearTutorials() {
        // Stored shown-state is left untouched; only pending entries are dropped.
        mTutorialQueue.clear();
        mTutorialClingLayout.cleanup();
        mTutorialContentView.setVisibility(INVISIBLE);
    }

    @Override
    public boolean onClingLayoutTouchDown(ClingTarget clingTarget, boolean isTargetTouched) {
        // Swallows every touch while a transition is in progress so a tutorial cannot be skipped
        // mid-animation.
        if(mIsTutorialShowing) {
            return true;
        }

        boolean isEventConsumed = true;
        boolean isTutorialStarted = false;

        if(mTutorialQueue.isEmpty()) {
            // Hide is animated only when the target itself was touched.
            hideTutorial(true,isTargetTouched);
            // The event passes through only if bubbling is enabled and the target was touched.
            isEventConsumed = !mAllowTouchEventBubblingUpEnabled || !isTargetTouched;
        } else {
            // If every remaining entry was already shown, the queue ends empty without hiding; the
            // next touch hides the overlay.
            while (!isTutorialStarted && !mTutorialQueue.isEmpty()) {
                isTutorialStarted = showTutorial(mTutorialQueue.poll());
            }
        }

        return isEventConsumed;
    }
}
