/*
 * Supplies a carousel pager with one card fragment per insight and lets cards be removed by
 * position. Each page is built from the insight's type name and description, which are copied into
 * the fragment's arguments. The page count follows the list's size, so removing an insight and
 * notifying the pager drops that card.
 */
package com.android.mail.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Message;
import com.calvovik.android.carousel.CarouselFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The pages of the insights sheet: one card per insight of the message.
 */
public class InsightViewPagerAdapter extends com.calvovik.android.carousel.CarouselPagerAdapter {
    private final List<EmailContent.Insight> mInsights;
    private final Message mMessage;
    private final Map<String, Address> mAddressCache;

    public InsightViewPagerAdapter(FragmentManager fm, List<EmailContent.Insight> insights,
            Message message, Map<String, Address> addressCache) {
        super(fm);
        // A null list becomes an empty one, so getCount returns 0 and removeItem does nothing. A
        // list that is given is kept as the same object, so removeItem also changes the caller's
        // list.
        mInsights = insights != null ? insights : new ArrayList<>();
        mMessage = message;
        mAddressCache = addressCache;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is made on each call. It gets only the strings it needs through its
        // arguments, so the fragment manager can recreate it without this adapter.
        return InsightCardFragment.newInstance(mInsights.get(position));
    }

    @Override
    public int getCount() {
        return mInsights.size();
    }

    @Override
    public void removeItem(int position) {
        // Out-of-range positions are ignored instead of throwing. notifyDataSetChanged lets the
        // pager count its pages again.
        if (position >= 0 && position < mInsights.size()) {
            mInsights.remove(position);
            notifyDataSetChanged();
        }
    }

    /** The card of one insight: its title and its description. */
    public static class InsightCardFragment extends CarouselFragment {
        private static final String ARG_TITLE = "title";
        private static final String ARG_DESCRIPTION = "description";

        static InsightCardFragment newInstance(EmailContent.Insight insight) {
            final InsightCardFragment fragment = new InsightCardFragment();
            // Two entries: the insight type name becomes the title and the type description
            // becomes the body.
            final Bundle args = new Bundle(2);
            args.putString(ARG_TITLE, insight.mInsightTypeName);
            args.putString(ARG_DESCRIPTION, insight.mInsightTypeDescription);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public String getPageName() {
            return "insight_card";
        }

        @Override
        public List<View> getViewsToBeAdded(LayoutInflater inflater, ViewGroup container) {
            // Builds the card's views in code. The title view is always added; the description
            // view is added only when the text is neither null nor empty.
            final List<View> views = new ArrayList<>();
            final TextView title = new TextView(inflater.getContext());
            // Relies on the arguments set in newInstance; a card created with the bare constructor
            // has none.
            title.setText(getArguments().getString(ARG_TITLE));
            views.add(title);
            final String description = getArguments().getString(ARG_DESCRIPTION);
            if (!TextUtils.isEmpty(description)) {
                final TextView text = new TextView(inflater.getContext());
                text.setText(description);
                views.add(text);
            }
            return views;
        }
    }
}
