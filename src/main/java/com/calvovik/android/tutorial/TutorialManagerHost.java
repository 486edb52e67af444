/*
 * Gives callers the TutorialManager that an implementing object provides.
 */
package com.calvovik.android.tutorial;

public interface TutorialManagerHost {
    TutorialManager getTutorialManager();
}
