/*
 * Asks for the contacts permission with an allow button and a not-now button, and tells the host
 * once the user has decided. Allow goes through requestPermissions, and the answer comes back in
 * onRequestPermissionsResult. Not now notifies at once. Both paths end in notifyDecided, which
 * calls the listener taken from the host context in onAttach.
 */
package com.calvovik.android.auth.onboarding;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

/**
 * Last onboarding step: asks for the contacts permission. Allowing shows the system request;
 * the host is told through {@link PermissionsFragmentListener} once the user has answered it or
 * chosen "not now".
 */
public class PermissionsFragment extends Fragment implements View.OnClickListener {

    /**
     * This code is matched in onRequestPermissionsResult, so only this fragment's own request ends
     * the step.
     */
    private static final int REQUEST_CODE_CONTACTS = 1;

    /**
     * The null check in onAttach keeps a listener that was set before attachment.
     */
    PermissionsFragmentListener mListener;

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListener == null) {
            if (context instanceof PermissionsFragmentListener) {
                mListener = (PermissionsFragmentListener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("ContactPermissions");
        View v = inflater.inflate(R.layout.fragment_permissions, container, false);
        v.findViewById(R.id.permissions_allow_button).setOnClickListener(this);
        v.findViewById(R.id.permissions_not_now_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Any view other than the allow button counts as not now; only the two buttons have this
        // listener.
        if (view.getId() == R.id.permissions_allow_button) {
            TrackingClient.logClick("btn_allow_contacts", "ContactPermissions");
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CODE_CONTACTS);
        } else {
            TrackingClient.logClick("btn_not_now_contacts", "ContactPermissions");
            notifyDecided();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not read: a grant, a denial and an empty result all move on the same
        // way.
        if (requestCode == REQUEST_CODE_CONTACTS) {
            notifyDecided();
        }
    }

    private void notifyDecided() {
        if (mListener != null) {
            mListener.onPermissionsDecided();
        }
    }

    /**
     * Must be implemented by the hosting context; onAttach throws otherwise.
     */
    public interface PermissionsFragmentListener {
        void onPermissionsDecided();
    }
}
