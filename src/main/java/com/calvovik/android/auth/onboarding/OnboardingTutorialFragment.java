/*
 * Steps through title and message pages with a single footer button, then reports the end to the
 * host. onCreate fixes the page list from the is_salesforce_login argument and restores the
 * current index mPage. showPage renders mPages[mPage] and relabels the button on the last page.
 * onClick advances until the last page, and from then on logs the click and calls the listener
 * that onAttach took from the host context.
 */
package com.calvovik.android.auth.onboarding;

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
 * The tutorial pages shown after sign-in. The footer button steps through the pages; on the last
 * one it tells the host through {@link OnboardingTutorialFragmentListener}. A Salesforce sign-in
 * gets one more page about the connected organization.
 */
public class OnboardingTutorialFragment extends Fragment implements View.OnClickListener {

    /**
     * Each row is {title string, message string}; showPage reads index 0 and index 1.
     */
    private static final int[][] PAGES = {
            {R.string.onboarding_tutorial_welcome_title, R.string.onboarding_tutorial_welcome_message},
            {R.string.onboarding_tutorial_insights_title, R.string.onboarding_tutorial_insights_message},
    };
    private static final int[] SALESFORCE_PAGE =
            {R.string.onboarding_tutorial_salesforce_title, R.string.onboarding_tutorial_salesforce_message};

    /**
     * The null check in onAttach keeps a listener that was set before attachment instead of taking
     * the host.
     */
    OnboardingTutorialFragmentListener mListener;
    private int[][] mPages;
    /**
     * This is an index into mPages, kept in the range 0 to mPages.length - 1 by onClick.
     */
    private int mPage;
    private TextView mTitleView;
    private TextView mMessageView;
    private Button mFooterActionButton;

    public static OnboardingTutorialFragment newInstance(boolean isSalesforceLogin) {
        OnboardingTutorialFragment fragment = new OnboardingTutorialFragment();
        Bundle arguments = new Bundle(1);
        arguments.putBoolean("is_salesforce_login", isSalesforceLogin);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListener == null) {
            if (context instanceof OnboardingTutorialFragmentListener) {
                mListener = (OnboardingTutorialFragmentListener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isSalesforceLogin = getArguments() != null && getArguments().getBoolean("is_salesforce_login");
        // The extra page goes second, giving three pages: welcome, the extra page, then insights.
        // Otherwise the shared static array is used without copying, which works because nothing
        // writes to it.
        mPages = isSalesforceLogin ? new int[][] {PAGES[0], SALESFORCE_PAGE, PAGES[1]} : PAGES;
        // The restored index stays in range because the arguments, and so the page count, are
        // restored with it.
        mPage = savedInstanceState == null ? 0 : savedInstanceState.getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("OnboardingTutorial");
        View v = inflater.inflate(R.layout.fragment_onboarding_tutorial, container, false);
        mTitleView = v.findViewById(R.id.onboarding_tutorial_title);
        mMessageView = v.findViewById(R.id.onboarding_tutorial_message);
        mFooterActionButton = v.findViewById(R.id.onboarding_tutorial_footer_action_button);
        mFooterActionButton.setOnClickListener(this);
        // This has to run after the three views are found; mPage is already set because onCreate
        // runs before onCreateView.
        showPage();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", mPage);
    }

    private void showPage() {
        mTitleView.setText(mPages[mPage][0]);
        mMessageView.setText(mPages[mPage][1]);
        // With three pages, index 2 gets the get-started label, and indices 0 and 1 get the next
        // label.
        mFooterActionButton.setText(mPage == mPages.length - 1 ?
                R.string.onboarding_tutorial_get_started : R.string.onboarding_tutorial_next);
    }

    @Override
    public void onClick(View view) {
        // Before the last page a click only advances, for example from index 1 to index 2 of 3.
        if (mPage < mPages.length - 1) {
            mPage++;
            showPage();
            return;
        }
        // The fragment does not remove itself, so every click on the last page logs and notifies
        // again.
        TrackingClient.logClick("btn_onboarding_get_started", "OnboardingTutorial");
        if (mListener != null) {
            mListener.onPageFooterActionButtonClick();
        }
    }

    /**
     * Must be implemented by the hosting context; onAttach throws otherwise.
     */
    public interface OnboardingTutorialFragmentListener {
        void onPageFooterActionButtonClick();
    }
}
