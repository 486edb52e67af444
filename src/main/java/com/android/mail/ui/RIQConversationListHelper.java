/*
 * Inflates four tip and teaser views shown as special items in the conversation list and returns
 * them in a fixed order. The sync-disabled tip is bound to the account and activity, and the
 * outbox tip to the account and the activity's folder selector; the photo teaser and long-press
 * tip are returned unbound.
 */
package com.android.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;

import com.android.mail.providers.Account;
import com.google.common.collect.Lists;
import com.calvovik.android.R;

import java.util.ArrayList;

public class RIQConversationListHelper {
    public ArrayList<ConversationSpecialItemView> makeConversationListSpecialViews(Context context,
            ControllableActivity activity, Account account) {
        // Each view is inflated with a null parent, so it is returned unattached and gets no
        // layout params from a parent here.
        ConversationSyncDisabledTipView syncDisabledTipView =
                (ConversationSyncDisabledTipView) LayoutInflater.from(context).inflate(
                        R.layout.conversation_sync_disabled_tip_view, null);
        syncDisabledTipView.bindAccount(account, activity);
        ConversationsInOutboxTipView outboxTipview =
                (ConversationsInOutboxTipView) LayoutInflater.from(context).inflate(
                        R.layout.conversation_outbox_tip_view, null);
        outboxTipview.bind(account, activity.getFolderSelector());
        ConversationPhotoTeaserView photoTeaser =
                (ConversationPhotoTeaserView) LayoutInflater.from(context).inflate(
                        R.layout.riq_conversation_photo_teaser_view, null);

        ConversationLongPressTipView longPressTipView = (ConversationLongPressTipView)
                LayoutInflater.from(context).inflate(
                        R.layout.conversation_long_press_to_select_tip_view, null);


        ArrayList<ConversationSpecialItemView> specialViews = Lists.newArrayList();
        specialViews.add(photoTeaser);
        specialViews.add(longPressTipView);
        specialViews.add(syncDisabledTipView);
        specialViews.add(outboxTipview);
        return specialViews;
    }

}
