package com.calvovik.android.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * This class holds the Fragment util method(s).
 */
public class SupportFragmentUtil {

    /**
     * Replace the existing Fragment inside a Layout or Framelayout with the specified new Fragment.
     *
     * @param fragmentManager AppCompatActivity.getSupportFragmentManager()
     * @param layoutId        (int) Layout or Framelayout id
     * @param newFragment     newly created Fragment
     * @param fragmentTag     (String) Tag for newly created Fragment
     * @param addToBackStack  (boolean) True to add to back stack
     * @param animate         (boolean) True to animate when switch to new Fragment
     */
    public static void replaceFragment(
            FragmentManager fragmentManager, int layoutId, Fragment newFragment, String fragmentTag,
            boolean addToBackStack, boolean animate) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            // The same fade pair is used for enter and pop-enter, and for exit and pop-exit, so
            // going back mirrors going forward.
            int fadeIn = R.anim.animation_fade_in;
            int fadeOut = R.anim.animation_fade_out;
            transaction.setCustomAnimations(fadeIn, fadeOut, fadeIn, fadeOut); // Fade in / Fade out
        }
        transaction.replace(layoutId, newFragment, fragmentTag);
        if (addToBackStack) {
            // The fragment tag doubles as the back-stack entry name, so popBackStack(tag, ...) can
            // target this transaction.
            transaction.addToBackStack(fragmentTag);
        }

        // commit throws IllegalStateException if it is called after the activity state has been
        // saved.
        transaction.commit();
    }
    /**
     * Replace the existing Fragment inside a Layout or Framelayout with the specified new Fragment.
     *
     * @param fragmentManager AppCompatActivity.getSupportFragmentManager()
     * @param layoutId        (int) Layout or Framelayout id
     * @param newFragment     newly created Fragment
     * @param fragmentTag     (String) Tag for newly created Fragment
     * @param addToBackStack  (boolean) True to add to back stack
     * @param animate         (boolean) True to animate when switch to new Fragment
     * @param enterAnim       (int) Enter animation resource
     * @param popExitAnim     (int) Pop exit animation resource
     */
    public static void replaceFragment(
            FragmentManager fragmentManager, int layoutId, Fragment newFragment, String fragmentTag,
            boolean addToBackStack, boolean animate, int enterAnim, int popExitAnim) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            // Only the enter and pop-exit animations can be customised; exit and pop-enter always
            // fade.
            transaction.setCustomAnimations(enterAnim, R.anim.animation_fade_out, R.anim.animation_fade_in, popExitAnim); // Custom enter / pop exit, fade for the rest
        }
        // Replacing removes every fragment currently in layoutId, not just the one with the same
        // tag.
        transaction.replace(layoutId, newFragment, fragmentTag);
        if (addToBackStack) {
            transaction.addToBackStack(fragmentTag);
        }

        transaction.commit();
    }
}
