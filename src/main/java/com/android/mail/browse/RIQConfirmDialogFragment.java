/*
 * Shows an OK/Cancel alert whose title resource and message come from the fragment arguments, so
 * they survive the fragment being recreated. The OK handler is not passed in. It is read from the
 * hosting activity's conversation updater when the dialog is built, and Cancel only dismisses.
 */
package com.android.mail.browse;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.mail.ui.ControllableActivity;
import com.calvovik.android.R;

/**
 * Asks the user to confirm a destructive action on conversations; on OK the action the
 * {@link com.android.mail.ui.ConversationUpdater} prepared runs.
 */
public class RIQConfirmDialogFragment extends DialogFragment {
    private static final String TAG = "RIQConfirmDialogFragment";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";

    public static RIQConfirmDialogFragment newInstance(CharSequence message, int title) {
        final RIQConfirmDialogFragment fragment = new RIQConfirmDialogFragment();
        final Bundle args = new Bundle(2);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putInt(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void displayDialog(FragmentManager fragmentManager) {
        // Commits while allowing state loss, so showing the dialog after the activity has saved
        // its state does not throw, though the dialog may then be lost.
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // When the host activity is not a ControllableActivity, OK just closes the dialog with no
        // action.
        final DialogInterface.OnClickListener listener = activity instanceof ControllableActivity
                ? ((ControllableActivity) activity).getConversationUpdater().getListener() : null;
        return new AlertDialog.Builder(activity)
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getCharSequence(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
