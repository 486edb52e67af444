/*
 * Shows the stored signature in a text field with a checkbox for the delimiter. On save it
 * converts the text back to the stored form and posts it through an authenticated progress-dialog
 * task. Only after the server accepts it are the signature and the delimiter flag written to the
 * account and the data sources reloaded. The host activity must implement the listener, and a
 * success, a refusal or an exception in the task each ends in one of its two callbacks.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.tracking.TrackingClient;

/**
 * Edits the email signature and whether compose puts the "--" delimiter above it. The signature
 * is saved on the server first and stored locally only when that succeeded. Plain-text signatures
 * are kept with "<br />" line breaks and edited with newlines.
 */
public class EditEmailSignatureFragment extends Fragment {

    public interface EditEmailSignatureFragmentListener {
        void onUpdateEmailSignatureSuccess();

        void onUpdateEmailSignatureFailure();
    }

    public static EditEmailSignatureFragment newInstance() {
        return new EditEmailSignatureFragment();
    }

    private EditEmailSignatureFragmentListener mListener;
    private EditText mSignatureView;
    private CheckBox mDelimiterDisabledView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the interface fails at once, so mListener is set whenever
        // the fragment is attached.
        if (context instanceof EditEmailSignatureFragmentListener) {
            mListener = (EditEmailSignatureFragmentListener) context;
        } else {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("EditEmailSignatureFragment");
        getActivity().setTitle(R.string.preferences_signature_title);

        View v = inflater.inflate(R.layout.fragment_edit_email_signature, container, false);
        mSignatureView = (EditText) v.findViewById(R.id.email_signature_text);
        mDelimiterDisabledView = (CheckBox) v.findViewById(R.id.email_signature_delimiter_disabled);

        String signature = RIQAccount.getEMailSignature(getActivity());
        // Example: a stored plain signature "A<br />B" is shown as two lines, A and B, while a
        // rich signature is shown with its markup as it is.
        if (!RIQAccount.hasRichSignature(getActivity())) {
            signature = signature.replace("<br />", "\n");
        }
        mSignatureView.setText(signature);
        mDelimiterDisabledView.setChecked(RIQAccount.isSignatureDelimiterDisabled(getActivity()));

        v.findViewById(R.id.email_signature_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingClient.logClick("email_signature_save", "EditEmailSignatureFragment");
                save();
            }
        });
        return v;
    }

    private void save() {
        // Trimming drops leading and trailing blank lines before they would turn into <br /> tags.
        String text = mSignatureView.getText().toString().trim();
        // This reverses the conversion in onCreateView, so two lines A and B become "A<br />B".
        // The rich flag is read again here rather than remembered.
        final String signature = RIQAccount.hasRichSignature(getActivity())
                ? text : text.replace("\n", "<br />");
        // Both values are taken on the main thread before the task starts and are captured as
        // finals for its callbacks.
        final boolean delimiterDisabled = mDelimiterDisabledView.isChecked();

        new AuthenticatedProgressDialogTask<Boolean>(getActivity(), R.string.saving_signature) {
            @Override
            protected Boolean run(String authToken) throws Exception {
                return NetworkUtil.postEmailSignature(authToken, signature, mContext);
            }

            @Override
            protected void onSuccess(Boolean success) throws Exception {
                super.onSuccess(success);
                if (success) {
                    // The delimiter flag is never sent to the server. It is stored locally, and
                    // only together with a successful signature save, so a failed save leaves both
                    // old values in place.
                    RIQAccount.updateSignature(mContext, signature);
                    RIQAccount.setSignatureDelimiterDisabled(mContext, delimiterDisabled);
                    // The mail accounts take the signature when the data sources load again.
                    DataSources.refreshData(mContext);
                    mListener.onUpdateEmailSignatureSuccess();
                } else {
                    mListener.onUpdateEmailSignatureFailure();
                }
            }

            @Override
            protected void onException(Exception e) {
                super.onException(e);
                // An exception ends in the failure callback just as a refused save does, so the
                // host hears back either way.
                mListener.onUpdateEmailSignatureFailure();
            }
        }.start();
    }
}
