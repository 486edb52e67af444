/*
 * Presents a message's insights as pages of a carousel inside a bottom sheet dialog. newInstance
 * packs the insights, the message and an optional address map into the fragment arguments, and
 * onCreateView reads them back under the same keys, dismisses the sheet when there is nothing
 * usable to show, and binds an InsightViewPagerAdapter built from them to the carousel.
 * removeInsight later edits the same list; when it empties, the feedback flag is cleared before
 * dismissing, so onDismiss sees it as false. removeInsight does nothing until onCreateView has
 * created the list and adapter.
 */
package com.android.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Message;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvovik.android.R;
import com.calvovik.android.carousel.CarouselView;
import com.calvovik.android.utils.SimpleAsyncQueryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsightBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private CarouselView mCarouselView;
    private List<EmailContent.Insight> mInsightList;
    private InsightViewPagerAdapter mInsightViewPagerAdapter;
    private Message mMessage;
    private Address mSender;
    /**
     * Null when newInstance was given no address map; it is passed to the pager adapter as is.
     */
    private HashMap<String, Address> mAddressCache;

    /**
     * Starts true; onDismiss checks it together with the list and the message.
     */
    private boolean mShouldSendDismissFeedback = true;

    private AsyncQueryHandler mQueryHandler;

    public static InsightBottomSheetDialogFragment newInstance(ArrayList<EmailContent.Insight> insights,
            Message message, Map<String, Address> addressMap) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("insight_list", insights);
        args.putParcelable("conversation_message", message);

        if (addressMap != null) {
            // Copied into a HashMap so it can be stored with putSerializable; the key matches the
            // one read back in onCreateView.
            HashMap<String, Address> hashmap = new HashMap<String, Address>(addressMap);
            args.putSerializable("addressCache", hashmap);
        }

        InsightBottomSheetDialogFragment fragment = new InsightBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Do any argument parsing here
        if (getArguments() != null) {
            mInsightList = getArguments().getParcelableArrayList("insight_list");
            mMessage = (Message) getArguments().getParcelable("conversation_message");
            mAddressCache = (HashMap<String, Address>) getArguments().getSerializable("addressCache");
        }

        // Dismisses when the arguments lack the insights or the message, or when the insight list
        // is empty.
        if (mInsightList == null || mMessage == null || mInsightList.isEmpty()) {
            this.dismiss();
        }

        // The sender is parsed from the message's From string; if that string is empty or yields
        // no address, the sheet is dismissed as well.
        final String fromString = mMessage.getFrom();
        if (!TextUtils.isEmpty(fromString)) {
            mSender = Address.getEmailAddress(fromString);
        }

        if (mSender == null) {
            this.dismiss();
        }

        View v = inflater.inflate(R.layout.fragment_insight_bottom_sheet, container, false);
        mCarouselView = (CarouselView) v.findViewById(R.id.carousel_view);
        // The adapter receives the same list object that removeInsight later edits.
        mInsightViewPagerAdapter = new InsightViewPagerAdapter(this.getChildFragmentManager(),
                mInsightList, mMessage, mAddressCache);
        if (mCarouselView != null) {
            mCarouselView.bind(mInsightViewPagerAdapter);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        if (v != null) {
            // Makes the dialog container behind this view transparent once the view is attached.
            View parent = (View) v.getParent();

            if (parent != null) {
                // Make the overall background transparent.
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void removeInsight(EmailContent.Insight insight) {
        if (mInsightList == null || mInsightViewPagerAdapter == null) {
            return;
        }

        // Removes the first entry equal to the given insight.
        mInsightList.remove(insight);

        // Removing the last insight closes the sheet instead of moving the carousel to the next
        // page.
        if (mInsightList.isEmpty()) {
            // Prevent onDismiss() from sending dismiss feedback.
            setShouldSendDismissFeedback(false);

            this.dismiss();
        } else if (mCarouselView != null) { // Move to next one
            mCarouselView.removeCurrentItem();
        }
    }

    public void setShouldSendDismissFeedback(boolean shouldSend) {
        mShouldSendDismissFeedback = shouldSend;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If all the insights have been removed, we don't send dismiss feedback.
        if (mInsightList != null && mMessage != null && mShouldSendDismissFeedback) {
            // The handler is created once from the context's content resolver and then reused, and
            // only when the list and message exist and feedback has not been suppressed.
            if (mQueryHandler == null) {
                mQueryHandler = new SimpleAsyncQueryHandler(getContext().getContentResolver());
            }
        }

        super.onDismiss(dialog);
    }
}
