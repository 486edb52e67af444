/*
 * Shows the location picker from AbstractInsertLocationFragment and sets its listener to a
 * ViewModel of a given class scoped to the host activity. newInstance stores the starting location
 * and that class in the arguments, and onActivityCreated reads the class back to resolve the
 * ViewModel.
 */
package com.android.calendar;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.android.mail.compose.AbstractInsertLocationFragment;

public class CalendarInsertLocationFragment<T extends ViewModel & AbstractInsertLocationFragment.Listener>
        extends AbstractInsertLocationFragment {

    /**
     * The type bound makes the class both a ViewModel and a Listener, so the cast in
     * onActivityCreated holds for classes passed here.
     */
    public static <T extends ViewModel & AbstractInsertLocationFragment.Listener> CalendarInsertLocationFragment newInstance(final Class<T> clazz, final String location) {
        final CalendarInsertLocationFragment fragment = new CalendarInsertLocationFragment();
        final Bundle args = new Bundle(2);
        args.putString("selected_location", location);
        args.putSerializable("class", clazz);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        final Bundle args = getArguments();
        // Missing arguments or a missing class key are treated as an error rather than leaving the
        // listener unset.
        if (args == null || !args.containsKey("class")) {
            throw new RuntimeException("Unable to set listener, View Model should implement " +
                    "the interface");
        }

        final Class clazz = (Class<T>) args.getSerializable("class");
        if (clazz == null) {
            return;
        }
        // ViewModelProviders returns the same instance for this activity and class, so the
        // listener is the ViewModel the activity and its other fragments share.
        mListener = (AbstractInsertLocationFragment.Listener) ViewModelProviders.of(getActivity()).get(clazz);
    }
}
