/*
 * Shows the bundled CREDITS.txt asset as text in a horizontally scrolling view, and logs a page
 * view when the fragment is created. onCreateView builds the text view. The file is read again on
 * every resume, before the activity title is set. loadCreditsFile relies on that text view already
 * existing when onResume runs.
 */
package com.calvovik.android.crm.prefs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.tracking.TrackingClient;

import java.io.IOException;
import java.io.InputStream;

public class CreditsFragment extends Fragment {

    private TextView mCreditsTextView;

    public static CreditsFragment newInstance() {
        CreditsFragment fragment = new CreditsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingClient.logPageView("CreditsActivity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_credits, container, false);
        mCreditsTextView = (TextView) view.findViewById(R.id.credits);
        // Horizontal scrolling keeps each credits line from wrapping, and the Scroller is what the
        // text view uses to animate its scrolling.
        mCreditsTextView.setHorizontallyScrolling(true);
        mCreditsTextView.setScroller(new Scroller(getActivity()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCreditsFile();
        getActivity().setTitle(R.string.pref_fragment_credits_title);
    }

    private void loadCreditsFile() {
        InputStream inputStream = null;
        try {
            inputStream = getActivity().getAssets().open("CREDITS.txt");

            // The whole asset is sized from available() and read into one buffer in a single call.
            // The bytes are then decoded with the platform default charset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer, 0, size);

            mCreditsTextView.setText(new String(buffer));
        } catch (IOException e) {
        } finally {
            // Closing sits in finally so the stream is released whether or not reading failed.
            // Close errors are ignored, as are read errors, which leave the text view unchanged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
