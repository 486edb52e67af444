/*
 * Shows an authentication error message with an OK button, plus a Help button when a help URL was
 * supplied. The message and URL travel in the fragment arguments, so they are read back in
 * onCreateDialog. Button clicks and dismissal are passed on to an optional Listener. Showing the
 * dialog and tapping OK are logged through TrackingClient.
 */
package com.calvovik.android.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

/**
 * DialogFragment that displays an {@link AlertDialog} with an error message,
 * an OK button and an optional help button.
 */
public class AuthenticationErrorDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    public interface Listener {
        void onHelpClick(String helpUrl);
        void onPositiveButtonClick();
        void onDismiss();
    }

    private Listener mListener;

    /**
     * Copied from the arguments in onCreateDialog and passed to onHelpClick when Help is tapped.
     */
    private String mHelpUrl;

    public static AuthenticationErrorDialogFragment newInstance(String errorMessage) {
        return newInstanceWithHelp(errorMessage, null);
    }

    public static AuthenticationErrorDialogFragment newInstanceWithHelp(
            String errorMessage, String helpUrl) {
        AuthenticationErrorDialogFragment fragment = new AuthenticationErrorDialogFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateDialog; a null helpUrl is stored as-is
        // and hides the Help button.
        args.putString("error_message", errorMessage);
        args.putString("fix_url", helpUrl);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String message = getArguments().getString("error_message");
        mHelpUrl = getArguments().getString("fix_url");

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.okay, this);

        // Both null and "" leave the dialog with OK only, so BUTTON_NEUTRAL can only arrive when a
        // URL exists.
        if (!TextUtils.isEmpty(mHelpUrl)) {
            alertDialogBuilder.setNeutralButton(R.string.help, this);
        }

        final Dialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Other button ids fall through the switch without effect.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                if (mListener != null) {
                    mListener.onHelpClick(mHelpUrl);
                }
                // Dismissing goes through onDismiss, so the listener receives onDismiss right
                // after onHelpClick or onPositiveButtonClick.
                this.dismiss();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                TrackingClient.logClick("btn_ok", "AuthenticationErrorDialogFragment");
                if (mListener != null) {
                    mListener.onPositiveButtonClick();
                }
                this.dismiss();
                break;
        }
    }

    /**
     * Runs for every way the dialog closes, not only button clicks, so onDismiss is the one
     * callback a listener can rely on.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        TrackingClient.logPageView("AuthenticationErrorDialogFragment");
        // The cast holds because onCreateDialog builds the dialog with the androidx
        // AlertDialog.Builder.
        AlertDialog ad = (AlertDialog) dialog;
        ((TextView) ad.findViewById(android.R.id.message))
                .setTextColor(getResources().getColor(R.color.coral_minus2));
        // Recolouring is done here because the message view and buttons exist only once the dialog
        // is shown.
        ad.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.grey_minus2));
    }
}
