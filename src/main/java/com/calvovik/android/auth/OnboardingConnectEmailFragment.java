/*
 * Shows the onboarding screen with three connect-email buttons. Each click is forwarded to a
 * Listener that the host activity implements, and the click is logged to tracking. The listener is
 * resolved in onAttach, so the host must implement Listener or attaching fails.
 */
package com.calvovik.android.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

public class OnboardingConnectEmailFragment extends Fragment implements View.OnClickListener {
    /**
     * Package-private and only filled in onAttach when still null, so a listener set beforehand is
     * kept and not replaced by the host.
     */
    Listener mListener;

    public static OnboardingConnectEmailFragment newInstance() {
        OnboardingConnectEmailFragment onboardingConnectEmailFragment = new OnboardingConnectEmailFragment();
        return onboardingConnectEmailFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                // Fails fast: a host that does not implement Listener would leave the buttons with
                // nowhere to report.
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged each time the view is created, so a view rebuilt from the back stack counts as
        // another page view.
        TrackingClient.logPageView("OnboardingConnectEmail");
        View v = inflater.inflate(R.layout.fragment_onboarding_connect_email, container, false);

        Button gmailConnectEmailButton = (Button)v.findViewById(R.id.gmail_connect_email_button);
        gmailConnectEmailButton.setOnClickListener(this);

        Button exchangeConnectEmailButton = (Button)v.findViewById(R.id.exchange_connect_email_button);
        exchangeConnectEmailButton.setOnClickListener(this);

        Button office365ConnectEmailButton = (Button) v.findViewById(R.id.office365_connect_email_button);
        office365ConnectEmailButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Stays "unknown" for an id not handled below, so the click is still logged under that
        // name.
        String buttonName = "unknown";
        switch (view.getId()) {
            case R.id.gmail_connect_email_button:
                // The listener can be null only if it was cleared outside onAttach; in that case
                // the click is still tracked but nothing else happens.
                if (mListener != null) {
                    mListener.onHandleGmailConnectEmail();
                }
                buttonName = "btn_gmail_connect_email";
                break;
            case R.id.exchange_connect_email_button:
                if (mListener != null) {
                    mListener.onHandleExchangeConnectEmail();
                }
                buttonName = "btn_exchange_connect_email";
                break;
            case R.id.office365_connect_email_button:
                if (mListener != null) {
                    mListener.onHandleOffice365ConnectEmail();
                }
                buttonName = "btn_office365_connect_email";
                break;
            default:
        }
        TrackingClient.logClick(buttonName, "OnboardingConnectEmail");
    }

    /**
     * Implemented by the host activity; one method per provider button.
     */
    public interface Listener {
        void onHandleGmailConnectEmail();
        void onHandleExchangeConnectEmail();
        void onHandleOffice365ConnectEmail();
    }
}
