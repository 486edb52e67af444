/*
 * Shows the sign-in choices: Gmail, Exchange, Office 365, a password login and a Salesforce
 * footer. Each tap is forwarded to the host activity through the Listener interface. The host must
 * implement that interface, or attaching fails. Every click, matched or not, is then reported to
 * tracking under the "login" page.
 */
package com.calvovik.android.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

/**
 * {@link LoginEmailFragment} is the fragment for showing the email provider selection screen in
 * login step.
 */
public class LoginEmailFragment extends Fragment implements View.OnClickListener {
    /**
     * Package-visible; onAttach fills it from the host only if nothing has set it first.
     */
    Listener mListener;

    public static LoginEmailFragment newInstance() {
        final LoginEmailFragment fragment = new LoginEmailFragment();
        return fragment;
    }

    /**
     * One callback per choice on the screen, called from onClick.
     */
    public interface Listener {
        public void onHandleGmailAuthentication();
        public void onHandleExchangeAuthentication();
        public void onHandleCrmPasswordLogin();
        public void onHandleOffice365Authentication();
        public void onHandleSalesforceLogin();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance takes no arguments for the same reason.
     */
    public LoginEmailFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (mListener == null) {
            if (activity instanceof Listener) {
                mListener = (Listener) activity;
            } else {
                // Fails fast when the host cannot receive the choice callbacks.
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TrackingClient.logPageView("login");

        View rootView = inflater.inflate(R.layout.fragment_login_email, container, false);

        Button gmailButton = (Button) rootView.findViewById(R.id.gmail_authentication_button);
        gmailButton.setOnClickListener(this);

        Button exchangeButton = (Button) rootView.findViewById(R.id.exchange_authentication_button);
        exchangeButton.setOnClickListener(this);

        Button outlookButton = (Button) rootView.findViewById(R.id.office365_authentication_button);
        outlookButton.setOnClickListener(this);
        TextView otherButton = (TextView) rootView.findViewById(R.id.other_authentication_button);
        // Enabled explicitly so taps reach onClick regardless of the layout's initial state.
        otherButton.setEnabled(true);
        otherButton.setOnClickListener(this);
        View salesForceSection = rootView.findViewById(R.id.salesforce_login_footer);
        // The whole footer view acts as the Salesforce button.
        salesForceSection.setEnabled(true);
        salesForceSection.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.login_fragment_sign_in_with_salesforceiq_label);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Stays "unknown" when the id matches no branch, so unexpected clicks still get logged.
        String action = "unknown";
        if (id == R.id.gmail_authentication_button) {
            if (mListener != null) {
                mListener.onHandleGmailAuthentication();
            }
            action = "btn_gmail_authentication";

        } else if (id == R.id.exchange_authentication_button) {
            if (mListener != null) {
                mListener.onHandleExchangeAuthentication();
            }
            action = "btn_exchange_authentication";

        } else if (id == R.id.other_authentication_button) {
            if (mListener != null) {
                mListener.onHandleCrmPasswordLogin();
            }
            action = "btn_other_authentication";

        } else if (id == R.id.salesforce_login_footer) {
            if (mListener != null) {
                mListener.onHandleSalesforceLogin();
            }
            action = "btn_salesforce_authentication";

        } else if (id == R.id.office365_authentication_button) {
            if (mListener != null) {
                mListener.onHandleOffice365Authentication();
            }
            action = "btn_office365_authentication";
        }
        // Logging runs after the listener call, and it runs even when no listener is set.
        TrackingClient.logClick(action, "login");
    }
}
