/*
 * Abstract base for a header layout that subclasses fill with sender, contact, CRM, calendar and
 * insight data. initialize hands over the account controller, the map of sender addresses, the
 * address matcher and the loader callbacks the subclass works with. refresh re-populates from
 * those same values, so initialize has to run before it. isBoundTo lets callers ask whether the
 * header currently shows a given overlay item; unbind and setSnappy are left entirely to
 * subclasses.
 */
package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.android.emailcommon.mail.Address;
import com.android.mail.ContactInfoSource;
import com.android.mail.ui.ContactIQLoaderCallbacks;
import com.android.mail.ui.InsightsByConversationCallbacks;
import com.android.mail.ui.RIQCalendarConflictsLoaderCallbacks;
import com.android.mail.ui.RIQCrmInfoLoaderCallbacks;
import com.android.mail.utils.VeiledAddressMatcher;
import com.calvovik.android.salesforce.SalesforceSharingSettingsLoaderCallbacks;

import java.util.Map;

public abstract class RIQSnapHeader extends LinearLayout{

    public RIQSnapHeader(Context context, AttributeSet attrs) {
        // Passes -1 rather than 0 as defStyle, so both constructors end up in the same
        // three-argument path.
        this(context, attrs, -1);
    }

    public RIQSnapHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Populate the views from the given set of parameters.
     *
     */
    public abstract void initialize(ConversationAccountController accountController,
                           Map<String, Address> sendersInfoMap, RIQMessageHeaderView.MessageHeaderViewCallbacks callbacks,
                           ContactInfoSource contactInfoSource,
                           ContactIQLoaderCallbacks contactIQLoaderCallbacks,
                           RIQCrmInfoLoaderCallbacks riqCrmInfoLoader,
                           SalesforceSharingSettingsLoaderCallbacks salesforceSharingSettingsLoaderCallback,
                           RIQCalendarConflictsLoaderCallbacks riqCalendarConflictsLoaderCallbacks,
                           VeiledAddressMatcher matcher,
                           InsightsByConversationCallbacks mInsightsByConversationCallbacksCallbacks,
                           InsightsView.Listener insightsViewListener);

    /**
     * Populate the views from the previously supplied initialization parameters.
     *
     */
    public abstract void refresh();
    public abstract void unbind();

    public abstract boolean isBoundTo(RIQConversationOverlayItem item);

    public abstract void setSnappy();
}
