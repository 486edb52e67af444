/*
 * Runs a reversible animation through four states, starting in STATE_OPEN. open and close start an
 * animator only from their resting state. While the other direction is running they queue a
 * reversal in mPendingAnimation, and while their own direction is running they drop any queued
 * reversal. getAnimator wraps the subclass's animator in a set whose start launches it. The inner
 * animator's listener sets the transitional state on start and calls finish on end or cancel.
 * finish either plays the queued reversal or settles the state.
 */
package com.calvovik.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.util.Log;

public abstract class InvertibleAnimatorController {
    public static final String TAG = "InvertibleAnimatorContr";

    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_OPEN = 2;
    private static final int STATE_CLOSING = 3;

    private int mState = STATE_OPEN;
    private boolean mPendingAnimation = false;

    /**
     * From STATE_OPEN this starts the enter animator, which passes through STATE_OPENING and
     * settles in STATE_CLOSED. In STATE_CLOSED no case matches and nothing happens.
     */
    public void open() {
        switch (mState) {
            case STATE_OPEN:
                getAnimator(true).start();
                break;
            case STATE_OPENING:
                // Intentionally cancel.
                mPendingAnimation = false;
                break;
            // The reversal runs from finish once the current animator ends.
            case STATE_CLOSING:
                mPendingAnimation = true;
                break;
        }
    }

    /**
     * From STATE_CLOSED this starts the exit animator, which passes through STATE_CLOSING and
     * settles in STATE_OPEN. In STATE_OPEN nothing happens.
     */
    public void close() {
        switch (mState) {
            case STATE_CLOSED:
                getAnimator(false).start();
                break;
            case STATE_CLOSING:
                // Intentionally cancel.
                mPendingAnimation = false;
                break;
            case STATE_OPENING:
                mPendingAnimation = true;
                break;
        }
    }

    /**
     * CLOSED and OPENING go to close(), and OPEN and CLOSING go to open(). The result is false for
     * the first pair and true for the second.
     */
    public boolean toggle() {
        switch (mState) {
            case STATE_CLOSED:
            case STATE_OPENING:
                close();
                return false; // return final state, will be open.
            case STATE_OPEN:
            case STATE_CLOSING:
                open();
                return true; // return final state, will be closed.
            default:
                // Reached only if mState holds none of the four constants.
                Log.wtf(TAG, "Unexpected state: " + mState);
                return true;
        }
    }

    protected void finish() {
        if (mPendingAnimation) {
            mPendingAnimation = false;
            // mState still holds the transitional state of the run that ended, which picks the
            // opposite direction. The new animator's start listener then overwrites it.
            if (mState == STATE_OPENING) {
                // Was opening.
                getAnimator(false).start();
            } else {
                // Was closing.
                getAnimator(true).start();
            }
        } else {
            // OPENING settles in CLOSED and CLOSING in OPEN; a resting state is left as it is.
            if (mState == STATE_OPENING) {
                mState = STATE_CLOSED;
            } else if (mState == STATE_CLOSING) {
                mState = STATE_OPEN;
            }
        }
    }

    /**
     * Wraps the created animator in an AnimatorSet that starts it and tracks its state.
     */
    public Animator getAnimator(final boolean enter) {
        final Animator result = onCreateAnimator(enter);
        result.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // The captured enter flag picks the state when the inner animator actually starts,
                // not when getAnimator is called.
                mState = enter ? STATE_OPENING : STATE_CLOSING;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                // ignore
            }
        });

        // The set holds no child animations; its start listener is what starts the inner animator.
        // Ending or cancelling the set is ignored, so doing either does not stop the inner
        // animator.
        final AnimatorSet wrapper = new AnimatorSet();
        wrapper.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                result.start();
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // ignore
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                // ignore
            }
        });

        return wrapper;
    }

    /**
     * enter is true for the direction open() starts and false for close().
     */
    protected abstract Animator onCreateAnimator(boolean enter);
}
