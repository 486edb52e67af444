package com.android.mail.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.ParticipantInfo;
import com.calvovik.android.R;

import java.util.List;

/**
 * The sender line of a conversation in the list: the participants, the unread ones in bold, and
 * after them the message count and the drafts.
 */
public final class SendersView {
    /** Stands for the participants left out when the line is too long. */
    public static String sElidedString = "..";

    private static String sMeSubject;
    private static String sMeObject;

    private SendersView() {
    }

    private static void loadStrings(Context context) {
        sMeSubject = context.getString(R.string.me_subject_pronoun);
        sMeObject = context.getString(R.string.me_object_pronoun);
        sElidedString = context.getString(R.string.senders_elided);
    }

    /**
     * "me" as the subject of the sentence, or as its object when the list shows recipients.
     */
    public static String getMe(boolean showToHeader) {
        return showToHeader ? sMeObject : sMeSubject;
    }

    public static SpannableString getFormattedToHeader(Context context) {
        return new SpannableString(context.getString(R.string.to_heading));
    }

    public static String getSingularDraftString(Context context) {
        return context.getString(R.string.draft_heading);
    }

    /**
     * The text after the senders: the number of messages when more than one, then the drafts
     * or the sending state.
     */
    public static SpannableStringBuilder createMessageInfo(Context context,
            Conversation conversation, boolean resourceCachingRequired) {
        if (resourceCachingRequired || sMeSubject == null) {
            loadStrings(context);
        }
        final SpannableStringBuilder info = new SpannableStringBuilder();
        final ConversationInfo conversationInfo = conversation.conversationInfo;
        final int count = conversationInfo != null ? conversationInfo.messageCount : 0;
        final int draftCount = conversation.numDrafts();
        if (count > 1) {
            info.append(" ").append(String.valueOf(count));
        }
        if (draftCount > 0) {
            final SpannableString drafts = new SpannableString(draftCount == 1
                    ? context.getString(R.string.draft_heading)
                    : context.getString(R.string.draft_count_format, draftCount));
            drafts.setSpan(new StyleSpan(Typeface.BOLD), 0, drafts.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            info.append(", ").append(drafts);
        }
        // 1: sending, 2: failed (the sendingState column)
        if (conversation.sendingState == 1) {
            info.append(", ").append(context.getString(R.string.sending));
        } else if (conversation.sendingState == 2) {
            info.append(", ").append(context.getString(R.string.send_failed));
        }
        return info;
    }

    /**
     * Fills styledSenders with the names to show (unread ones bold), and the emails and names
     * of the senders whose pictures are shown. Participants that would take the line past
     * maxChars are replaced by one elided mark.
     *
     * @param accountEmail the address of the account, shown as "me"
     */
    public static void format(Context context, ConversationInfo conversationInfo,
            String messageInfo, int maxChars, List<SpannableString> styledSenders,
            List<String> displayableSenderEmails, List<String> displayableSenderNames,
            String accountEmail, boolean showToHeader, boolean resourceCachingRequired) {
        if (resourceCachingRequired || sMeSubject == null) {
            loadStrings(context);
        }
        int length = messageInfo != null ? messageInfo.length() : 0;
        boolean elided = false;
        for (ParticipantInfo participant : conversationInfo.participantInfos) {
            final boolean isMe = accountEmail != null && accountEmail.equals(participant.email);
            String name = isMe ? getMe(showToHeader) : participant.name;
            if (TextUtils.isEmpty(name)) {
                name = participant.email;
            }
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            if (length + name.length() > maxChars) {
                if (!elided) {
                    styledSenders.add(new SpannableString(sElidedString));
                    elided = true;
                }
                continue;
            }
            length += name.length();
            final SpannableString styled = new SpannableString(name);
            if (!participant.readConversation) {
                styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            styledSenders.add(styled);
            if (!displayableSenderEmails.contains(participant.email)) {
                displayableSenderEmails.add(participant.email);
                displayableSenderNames.add(name);
            }
        }
    }
}
