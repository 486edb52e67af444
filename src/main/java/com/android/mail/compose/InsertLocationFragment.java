/*
 * A concrete insert-location fragment that takes its Listener from the host context in onAttach,
 * failing fast if the host lacks it, unless a listener was already set.
 */
package com.android.mail.compose;

import android.content.Context;

public class InsertLocationFragment extends AbstractInsertLocationFragment {

    public static InsertLocationFragment newInstance() {
        return new InsertLocationFragment();
    }

    @Override
    public void onAttach(Context context) {
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
        }
        // The listener is assigned before the base class's onAttach runs, so it is already in
        // place then.
        super.onAttach(context);
    }
}
