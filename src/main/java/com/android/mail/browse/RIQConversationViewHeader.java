/*
 * Header view for one conversation, made of a subject and folder view, a star toggle and a CRM
 * badge button, which reports taps and height changes through ConversationViewHeaderCallbacks.
 * onFinishInflate looks up the child views, so it must run before any other method touches them.
 * The callbacks and info sources are set first, and then onConversationUpdated refreshes the
 * subject and star, re-measures the height and updates the CRM button. A star tap flips the flag
 * on the shared Conversation object in place before reporting it.
 */
package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.mail.ContactInfoSource;
import com.android.mail.providers.Conversation;
import com.android.mail.ui.RIQContactLoaderCallbacks;
import com.android.mail.ui.RIQCrmInfoLoaderCallbacks;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.Utils;
import com.calvovik.android.R;
import com.calvovik.android.crm.CrmIconBadgeView;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.tracking.TrackingClient;

/**
 * Header view for the conversation view, showing the subject, the star state
 * and the CRM button.
 */
public class RIQConversationViewHeader extends LinearLayout implements View.OnClickListener {

    private StarView mStarView;
    /**
     * Kept so that a CRM tap can pass the subject to onCrmBadgeClicked.
     */
    private String mSubject;
    private RIQContactLoaderCallbacks mContactInfoSource;
    private RIQCrmInfoLoaderCallbacks mCrmInfoSource;

    private RIQSubjectAndFolderView mSubjectAndFolderView;

    private Conversation mConversation;
    private ConversationViewHeaderCallbacks mCallbacks;

    /**
     * Set by bind. While it is null, onConversationUpdated skips the height check.
     */
    private RIQConversationViewAdapter.ConversationHeaderItem mHeaderItem;

    private CrmIconBadgeView mCrmButton;

    private static final String LOG_TAG = LogTag.getLogTag();

    public RIQConversationViewHeader(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSubjectAndFolderView = (RIQSubjectAndFolderView) findViewById(R.id.subject_and_folder_view);

        mCrmButton = (CrmIconBadgeView) findViewById(R.id.crm);
        // The button keeps this loading state until updateCrmButton finds a source that has
        // finished loading.
        mCrmButton.setLoading(true);

        mStarView = (StarView) findViewById(R.id.conversation_header_star);
        mStarView.setOnClickListener(this);
    }

    public void setCallbacks(ConversationViewHeaderCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Sets the subject text in this header view.
     */
    public void setSubject(String subject) {
        mSubject = subject;
        mSubjectAndFolderView.setSubject(subject);
    }

    public void setContactInfoSource(ContactInfoSource contactInfoSource) {
        // The cast throws ClassCastException for any ContactInfoSource that is not an
        // RIQContactLoaderCallbacks.
        mContactInfoSource = (RIQContactLoaderCallbacks) contactInfoSource;
    }

    public void setCrmInfoSource(RIQCrmInfoLoaderCallbacks crmInfoSource) {
        mCrmInfoSource = crmInfoSource;
    }

    public void setStarred(boolean starred) {
        mStarView.setStarred(starred);
        // Makes the star visible even if bind hid it earlier because the conversation was null.
        mStarView.setVisibility(View.VISIBLE);
    }

    public void bind(RIQConversationViewAdapter.ConversationHeaderItem headerItem) {
        mHeaderItem = headerItem;
        mConversation = headerItem.mConversation;

        if (mSubjectAndFolderView != null) {
            mSubjectAndFolderView.bind(headerItem);
        }

        // INVISIBLE rather than GONE keeps the star's space, so the layout does not shift when a
        // conversation arrives.
        mStarView.setVisibility(mConversation != null ? View.VISIBLE : View.INVISIBLE);
    }

    private int measureHeight() {
        final ViewGroup parentView = (ViewGroup)getParent();
        // With no parent there is nothing to measure against, so the last laid-out height is used
        // instead, which is 0 before the first layout.
        if (parentView == null) {
            LogUtils.e(LOG_TAG, "Unable to measure height of conversation header");
            return getHeight();
        }

        return Utils.measureViewHeight(this, parentView);
    }

    public void onConversationUpdated(final Conversation conv) {
        mConversation = conv;
        // conv must not be null, because its fields are read here straight away.
        setSubject(conv.subject);
        setStarred(conv.starred);

        if (mHeaderItem != null) {
            final int newHeight = measureHeight();

            // The callback fires only when setHeight reports a change. mCallbacks is used without
            // a null check, so it must be set before an update arrives for a bound header item.
            if (mHeaderItem.setHeight(newHeight)) {
                mCallbacks.onConversationViewHeaderHeightChange(newHeight);
            }
        }

        // Runs outside the header-item check, so the CRM button updates even when no item is
        // bound.
        updateCrmButton();
    }

    /**
     * Only one CRM source drives the button. The Salesforce check wins over the CalvoVik check,
     * and with neither the button stays hidden. While the chosen source is absent or still
     * loading, this returns early and leaves the loading spinner from onFinishInflate in place.
     */
    private void updateCrmButton() {
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            // Returning here leaves the button loading and without this view as its click
            // listener, so taps on it do nothing yet.
            if (mCrmInfoSource == null || mCrmInfoSource.isLoading())
                return ;

            mCrmButton.setLoading(false);
            mCrmButton.setOnClickListener(this);

            if (mCallbacks != null)
                mCallbacks.onBeforeCrmButtonReady(mCrmButton);

            // A null sender list hides the button but keeps its space. Any non-null list, even an
            // empty one, shows the button with the record count.
            if (mCrmInfoSource.getSenders() == null) {
                TrackingClient.logEvent("salesforce_button_disabled", "ConversationHeader");
                mCrmButton.setVisibility(View.INVISIBLE);
            } else {
                mCrmButton.setVisibility(View.VISIBLE);
                mCrmButton.updateViewWithBadgeCount(mCrmInfoSource.getRecordCount());

                TrackingClient.logEvent("salesforce_button_has_data", "ConversationHeader");
            }

        } else if (RIQDefaultSharedPreferences.getInstance(getContext()).isCalvoVikOrganization()) {
            if (mContactInfoSource == null || mContactInfoSource.isLoading())
                return ;

            mCrmButton.setLoading(false);
            mCrmButton.setOnClickListener(this);

            if (mCallbacks != null)
                mCallbacks.onBeforeCrmButtonReady(mCrmButton);

            // The CalvoVik badge is only ever 1 or 0. It marks whether CRM data exists and is not
            // a record count.
            if (mContactInfoSource.hasCrmData()) {
                mCrmButton.updateViewWithBadgeCount(1);
            } else {
                mCrmButton.updateViewWithBadgeCount(0);
            }
        } else {
            // With neither organization type, the button is hidden and is never taken out of its
            // loading state.
            mCrmButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crm:
                TrackingClient.logClick("crm_button", "ConversationHeader");
                if (mCallbacks != null)
                    mCallbacks.onCrmBadgeClicked(mSubject);
                break;
            case R.id.conversation_header_star:
                if (mConversation != null && mCallbacks != null) {
                    // The flag is flipped on the shared Conversation before the callback runs, so
                    // a starred conversation becomes unstarred and onConversationStarred receives
                    // false.
                    mConversation.starred = !mConversation.starred;
                    setStarred(mConversation.starred);
                    mCallbacks.onConversationStarred(mConversation, mConversation.starred);
                }
                break;
        }
    }

    public static interface ConversationViewHeaderCallbacks {
        public void onConversationStarred(Conversation conv, boolean newValue);

        public void onConversationViewHeaderHeightChange(int newHeight);

        public void onBeforeCrmButtonReady(View crmButton);

        public void onCrmBadgeClicked(String subject);
    }
}
