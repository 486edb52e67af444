/*
 * Renders one row of a conversation list and keeps it in step with a shared selection set. bind
 * stores the Conversation, selection set and folder, decodes reply, forward and invite bits from
 * its flags, and then calls the update methods to fill the badge, senders line, subject, snippet,
 * date or snooze text, icons and message count. Those update methods read mConversation and
 * mDisplayedFolder, so bind must run before any of them. Colours, typefaces, tokens and a bold
 * span are loaded into static fields by the first instance and shared by every row. Selection
 * toggles update the set and flip the contact drawable, and the row also observes the set so the
 * drawable flips back when the set empties.
 */
package com.android.mail.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.bitmap.BitmapCache;
import com.android.email.InsightSyncPreferences;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.analytics.Analytics;
import com.android.mail.bitmap.CheckableContactFlipDrawable;
import com.android.mail.bitmap.ContactDrawable;
import com.android.mail.bitmap.ContactResolver;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.ParticipantInfo;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.ConversationSetObserver;
import com.android.mail.utils.LogUtils;
import com.calvovik.android.R;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The View for a single List Item in the conversation list.
 *
 */
@SuppressLint("ViewConstructor")
public class ConversationItemView extends LinearLayout implements ConversationSetObserver,
        ToggleableItem {

    /**
     * Account string from the constructor. It is the fallback sender for drafts, is passed to
     * SendersView.format, and is compared with a meeting organizer's address to decide whether the
     * RSVP button shows.
     */
    private final String mAccount;

    // Widget for replied/forwarded state.
    private ImageView mReplyState;
    // Text view for the senders.
    private TextView mSender;

    /**
     * Child view whose background becomes mSendersImageDrawable, and whose current size sets that
     * drawable's bounds and decode dimensions.
     */
    private View mSenderImageView;

    /**
     * One drawable per row, reused across binds. bind resets it, and selection changes flip it.
     */
    private final CheckableContactFlipDrawable mSendersImageDrawable;

    // Whether or not this conversation has been selected, such that the
    // checkbox is now checked. This variable is used to make sure the check in
    // the checkbox only animates once, when a conversation is initially
    // selected.
    private boolean mSelected = false;

    // Text view for the subject.
    private TextView mSubject;
    // Text view for the message count for a conversation.
    private TextView mMsgCount;
    // Text view for the message timestamp.
    private TextView mDate;
    // Text view for the message snippet.
    private TextView mSnippet;
    // Text view for the RSVP.
    public TextView mRsvpButton;
    /// ImageView for attachments
    private ImageView mAttachmentIndicator;
    // The conversation being displayed.
    private Conversation mConversation;
    // Image view for a star for the conversation.
    private ImageView mStar;
    /// Image view for a AI powered suggested action available for the conversation.
    private View mSuggestedActionIndicator;
    // Selected state.
    private ConversationSelectionSet mSelectedConversationSet;
    // Displayed folder
    private Folder mDisplayedFolder;
    // 1 when sender images are loaded, 0 otherwise.
    private int mGadgetMode;
    /**
     * Static fields up to sPrimaryRegular are filled once, in the constructor block guarded by
     * sElidedPaddingToken, and then shared by all rows.
     */
    private static int sSubjectTextColorRead;
    private static int sSubjectTextColorUnread;
    private static int sMsgCountTextColorRead;
    private static int sMsgCountTextColorUnread;
    private static int sDateTextColorRead;
    private static int sDateTextColorUnread;
    private static Typeface sPrimaryBold;
    private static Typeface sPrimaryRegular;
    // Index of where the styled message info string starts.
    private int mStyledMessageInfoStringOffset;
    /**
     * One span instance shared by all rows. It makes the senders part of the line bold for unread
     * conversations.
     */
    private static CustomTypefaceSpan sActivatedTextSpan;
    // This conversation is contained in the user's forwarded conversation set.
    private boolean mHasBeenForwarded;
    // This conversation is contained in the user's replied conversation set.
    private boolean mHasBeenRepliedTo;
    /**
     * Animation duration given to each new CheckableContactFlipDrawable.
     */
    private static int sCabAnimationDuration;
    /**
     * Special text that is used to separate out elided text in the message
     * info.
     */
    private static String sElidedPaddingToken;
    /**
     * Separator placed before each sender after the first, unless the sender before it was the
     * elided marker.
     */
    private static String sSendersSplitToken;
    /**
     * Selects which of the two key formats getSnoozeMapKey builds.
     */
    private final boolean mIsExchangeOrOffice365Account;
    // If the conversation is an invitation.
    private boolean mIsInvite;

    /**
     * Inflates the row layout into this LinearLayout and caches its children before the account
     * fields and shared statics are set.
     */
    public ConversationItemView(Context context, String account, boolean accountIsExchange) {
        super(context);
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.conversation_list_item_view, this);
        init(view);
        mAccount = account;
        mIsExchangeOrOffice365Account = accountIsExchange;

        // Since this view will be inflated often, for smoother scrolling and
        // drawing, store local references to many of these objects so that the
        // system does not have to traverse the view hierarchy.
        final Resources res = getResources();

        // sElidedPaddingToken is assigned in this same block, so a null value means the statics
        // have not been loaded yet. The first instance's context supplies the values for every
        // later row.
        if (sElidedPaddingToken == null) {
            sCabAnimationDuration = res.getInteger(R.integer.conv_item_view_cab_anim_duration);
            sSendersSplitToken = getContext().getString(R.string.senders_split_token);
            sElidedPaddingToken = getContext().getString(R.string.elided_padding_token);
            sDateTextColorRead = ContextCompat.getColor(getContext(), R.color.date_text_color_read);
            sDateTextColorUnread = ContextCompat.getColor(getContext(), R.color.date_text_color_unread);
            sSubjectTextColorUnread = ContextCompat.getColor(getContext(), R.color.subject_text_color_unread);
            sSubjectTextColorRead = ContextCompat.getColor(getContext(), R.color.subject_text_color_read);
            sMsgCountTextColorUnread = ContextCompat.getColor(getContext(), R.color.msg_count_color_unread);
            sMsgCountTextColorRead = ContextCompat.getColor(getContext(), R.color.msg_count_color_read);
            sPrimaryBold = TypefaceUtil.getInstance(getContext()).getTypeface(getContext().getString(R.string.font_primary_bold));
            sPrimaryRegular = TypefaceUtil.getInstance(getContext()).getTypeface(getContext().getString(R.string.font_primary_regular));
            sActivatedTextSpan = new CustomTypefaceSpan(sPrimaryBold);
        }

        // Created after the static block so that sCabAnimationDuration already holds the resource
        // value.
        mSendersImageDrawable = new CheckableContactFlipDrawable(getContext(),
                res, sCabAnimationDuration);

        // With this view as the callback, the drawable's invalidations and flip animation redraw
        // this row.
        mSendersImageDrawable.setCallback(this);
    }

    /**
     * Looks up each child once so that binds do not search the hierarchy again. It must run before
     * any update method.
     */
    private void init(View v) {
        mSenderImageView = v.findViewById(R.id.contact_image);
        mReplyState = ((ImageView) v.findViewById(R.id.reply_state));
        mSender = ((TextView) v.findViewById(R.id.sender));
        mDate = ((TextView) v.findViewById(R.id.date));
        mSubject = ((TextView) v.findViewById(R.id.subject));
        mAttachmentIndicator = (ImageView) v.findViewById(R.id.paperclip);
        mStar = ((ImageView) v.findViewById(R.id.star));
        mMsgCount = ((TextView) v.findViewById(R.id.msg_count));
        mSnippet = ((TextView) v.findViewById(R.id.snippet));
        mRsvpButton = ((TextView) v.findViewById(R.id.rsvp));
        mSuggestedActionIndicator = v.findViewById(R.id.signals_blue_circle);
    }

    /**
     * The order matters here: state fields and mGadgetMode are set before the update calls,
     * because those calls read them.
     */
    public void bind(Conversation conversation,
            ConversationSelectionSet set, Folder folder, int position,
            BitmapCache bitmapCache, ContactResolver resolver) {
        mConversation = conversation;
        setTag(mConversation);
        int flags = mConversation.convFlags;
        // Each flag bit is tested separately. For example, flags 0x1C set forwarded, replied and
        // invite all to true, and updateReplyState then shows the combined reply-forward badge,
        // because that branch is checked before the invite branch.
        mHasBeenForwarded = (flags & 0x8) == 0x8;
        mHasBeenRepliedTo = (flags & 0x4) == 0x4;
        mIsInvite = (flags & 0x10) == 0x10;
        mSelectedConversationSet = set;
        // The row is added as an observer on every bind and removed only in onDetachedFromWindow.
        if (mSelectedConversationSet != null) {
            mSelectedConversationSet.addObserver(this);
        }
        mDisplayedFolder = folder;
        // With a null set, mSelected keeps whatever value it had before this bind.
        if (mSelectedConversationSet != null) {
            mSelected = mSelectedConversationSet.contains(mConversation);
        }

        setSelected(mSelected);
        // Passing !mSelected matches toggleSelectedState's flipTo(!mSelected): an unselected row
        // starts on the contact side.
        mSendersImageDrawable.reset(!mSelected);
        mSendersImageDrawable.getContactDrawable().setBitmapCache(bitmapCache);
        mSendersImageDrawable.getContactDrawable().setContactResolver(resolver);
        // Only position 1 sets mGadgetMode to 1. updateSenderInfo runs afterwards and passes the
        // value to loadImages, which loads contact images only in that mode.
        if (position == 1) {
            mGadgetMode = 1;
        } else {
            mGadgetMode = 0;
        }
        // Reads mDisplayedFolder, so the folder must already be assigned above.
        setContentDescription();
        updateReplyState();
        updateSenderInfo();
        updateSubject(!mConversation.read);
        // The stored snippet is HTML, so it is converted to plain snippet text before display.
        mSnippet.setText(TextUtilities.makeSnippetFromHtmlText(mConversation.getSnippet()));
        updateDate(!mConversation.read);
        mAttachmentIndicator.setVisibility(mConversation.hasAttachments ? VISIBLE : GONE);
        mStar.setVisibility(mConversation.starred ? VISIBLE : GONE);
        updateMsgCount(!mConversation.read);

        // The indicator shows only when the preference is on and insightCount is above 0. Every
        // other case sets it to GONE, so a reused row never keeps an old indicator.
        if(InsightSyncPreferences.isAiPoweredInboxEnabled(getContext())) {
            mSuggestedActionIndicator.setVisibility(mConversation.insightCount > 0 ? View.VISIBLE : View.GONE);
        }
        else {
            mSuggestedActionIndicator.setVisibility(View.GONE);
        }
    }
    @Override
    public void onSetEmpty() {
        // An emptied selection means no row is checked, so this row flips back to the contact
        // side.
        mSendersImageDrawable.flipTo(true);
    }

    @Override
    public void onSetChanged(ConversationSelectionSet set) {
        // This view doesn't care about the entire set changing.
    }

    @Override
    public void onSetPopulated(ConversationSelectionSet set) {
        // Nothing to do when the set gets populated.
    }

    /**
     * The tag which uniquely identifies this conversation in the Map.
     */
    public String getSnoozeMapKey(Conversation conv) {
        // A null conversation gives a null key, and getSnoozeTime then returns -1.
        if (conv != null) {
            // This key is the first participant's email when it is non-empty, followed by the
            // subject and dateMs. For example, email "x", subject "Hi" and dateMs 1000 give
            // "xHi1000". A null subject appends the text "null".
            if (mIsExchangeOrOffice365Account) {
                StringBuilder snoozeMapKeyBuilder = new StringBuilder();
                if (conv.conversationInfo != null
                        && conv.conversationInfo.participantInfos != null
                        && !conv.conversationInfo.participantInfos.isEmpty()) {
                    ParticipantInfo participantInfo = conv.conversationInfo.participantInfos.get(0);

                    if (!TextUtils.isEmpty(participantInfo.email)) {
                        snoozeMapKeyBuilder.append(participantInfo.email);
                    }
                }
                snoozeMapKeyBuilder.append(conv.subject).append(conv.dateMs);
                return snoozeMapKeyBuilder.toString();
            } else {
                // For other accounts the key is firstSnippetMessageId when it is non-empty;
                // otherwise it is the last segment of the conversation URI.
                if (conv.conversationInfo != null
                        && !TextUtils.isEmpty(conv.conversationInfo.firstSnippetMessageId)) {
                    return conv.conversationInfo.firstSnippetMessageId;
                }
                return conv.uri.getLastPathSegment();
            }
        }

        return null;
    }

    /**
     * Looks up the static snooze map shared through ConversationSelectionSet and returns -1 for a
     * null or absent id. updateDate treats only values above 0 as snoozed.
     */
    public long getSnoozeTime(String id) {
        if (id != null
                && ConversationSelectionSet.sIdToSnoozeTimeHashMap.containsKey(id)) {
            return ConversationSelectionSet.sIdToSnoozeTimeHashMap.get(id);
        }
        return -1;
    }

    private void setContentDescription() {
        // Recipients rather than senders are described when the folder shows recipients.
        setContentDescription(getContentDescription(getContext(),
                mDisplayedFolder.shouldShowRecipients()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the shared set from calling back into a view that is no longer attached.
        if (mSelectedConversationSet != null) {
            mSelectedConversationSet.removeObserver(this);
        }
    }

    /**
     * Update just the senders of this conversation.
     */
    public void updateSenderInfo() {
        // SendersView builds the message-info suffix and fills three parallel lists: styled names,
        // emails and plain names. elideParticipants joins the styled names ahead of the suffix,
        // and the bold span is then applied or removed according to read state.
        boolean hasDraft = mConversation.numDrafts() > 0;
        SpannableStringBuilder messageInfoBuilder = null;
        List<String> senders = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();

        final List<SpannableString> sendersList;
        if (mConversation.conversationInfo != null) {
            final Context context = getContext();
            sendersList = new ArrayList<SpannableString>();
            messageInfoBuilder = SendersView.createMessageInfo(
                    context, mConversation, true);
            // This resource-defined character limit caps how much sender text format produces.
            final int maxChars = getResources().getInteger(R.integer.senders_lengths);

            SendersView.format(context, mConversation.conversationInfo,
                    messageInfoBuilder.toString(), maxChars,
                    sendersList, emails, senders,
                    mAccount,
                    mDisplayedFolder.shouldShowRecipients(), true);

            if (senders.isEmpty() && hasDraft) {
                // draft emails have no senders, so use the account instead.
                senders.add(mAccount);
                // The account is added to both lists so that they stay index-aligned, because
                // loadImages reads index 0 of each.
                emails.add(mAccount);
            }

            loadImages(senders, emails);

        } else {
            // Without conversationInfo there are no senders to format, so the list stays empty and
            // no images load.
            sendersList = new ArrayList<SpannableString>();
            LogUtils.wtf("ConvListItemView", "Null conversationInfo");
        }

        // make adjustments for unread state
        SpannableStringBuilder styledMessageInfoString = elideParticipants(sendersList,
                messageInfoBuilder);

        if (styledMessageInfoString != null) {
            if (!mConversation.read) {
                // Only the range before mStyledMessageInfoStringOffset, which holds the sender
                // names, turns bold. For example, senders "Ann, Bob" of length 8 bold characters 0
                // to 8, and the message info after them stays regular.
                styledMessageInfoString.setSpan(sActivatedTextSpan,
                        0, mStyledMessageInfoStringOffset,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                styledMessageInfoString.removeSpan(sActivatedTextSpan);
            }
            mSender.setText(styledMessageInfoString);
        }
    }

    /**
     * Loads contact images from senders and emails
     */
    private void loadImages(final List<String> senders, final List<String> emails) {
        // Works only in mode 1 with at least one sender, and only the first sender and email are
        // used.
        if (mGadgetMode == 1) {
            if ((senders == null) || senders.isEmpty()) return;

            String email = "";
            String name = "";
            // Bounds come from the view's size at call time; before layout Android reports 0 for
            // both.
            int width = mSenderImageView.getWidth();
            int height = mSenderImageView.getHeight();
            mSendersImageDrawable.setBounds(0,0,width,height);
            ContactDrawable contactDrawable = mSendersImageDrawable.getContactDrawable();
            contactDrawable.setDecodeDimensions(width, height);
            name = senders.get(0);
            email = emails.get(0);
            // Binds the first sender's email and name, resolved with the cache and resolver that
            // bind set on this drawable.
            contactDrawable.bind(email, name);
            
            // Sets the background again on each call, so the row always shows this row's drawable.
            mSenderImageView.setBackground(mSendersImageDrawable);
        }
    }

    /**
     * Given a list of parsed participants, apply styles and create a displayable string for display
     */
    SpannableStringBuilder elideParticipants(List<SpannableString> senders,
            SpannableStringBuilder messageInfo) {

        // Holds the previous non-null sender so the loop can tell when it directly follows the
        // elided marker.
        SpannableString lastSender = null;
        boolean showRecipients = false;
        final SpannableStringBuilder updatedString = new SpannableStringBuilder();
        // When recipients are shown, a "To" header comes first, and showRecipients stops a
        // separator being placed before the first name.
        if (mDisplayedFolder.shouldShowRecipients() && !senders.isEmpty()) {
            updatedString.append(SendersView.getFormattedToHeader(getContext()));
            showRecipients = true;
        }
        for (int i = 0, size = senders.size(); i < size; i++) {
            SpannableString sender = senders.get(i);
            if (sender == null) {
                // Skip empty senders.
                continue;
            }

            final CharacterStyle[] spans = sender.getSpans(0, sender.length(),
                    CharacterStyle.class);

            SpannableString displayedSender = sender;
            // The elided marker gets padding on both sides, and the sender after it gets no split
            // token. For example, [A, elided, B] gives A + pad + elided + pad + B, while [A, B]
            // gives A + split + B.
            if (SendersView.sElidedString.equals(sender.toString())) {
                displayedSender = copyStyles(spans, sElidedPaddingToken + sender + sElidedPaddingToken);
            } else if (showRecipients || updatedString.length() <= 0
                    || (lastSender != null
                    && SendersView.sElidedString.equals(lastSender.toString()))) {
                // The first sender after the header uses up the flag, so later senders get the
                // split token.
                showRecipients = false;
            } else {
                displayedSender = copyStyles(spans, sSendersSplitToken + sender);
            }
            updatedString.append(displayedSender);
            lastSender = sender;
        }

        // Store the index into the string where the message info string starts.
        mStyledMessageInfoStringOffset = updatedString.length();
        updatedString.append(messageInfo);
        return updatedString;
    }

    /**
     * Copies only the first span and stretches it over the whole new string. A sender with no
     * spans comes back unstyled.
     */
    private static SpannableString copyStyles(CharacterStyle[] spans, CharSequence string) {
        final SpannableString copy = new SpannableString(string);
        if (spans != null && spans.length > 0) {
            copy.setSpan(spans[0], 0, copy.length(), 0);
        }
        return copy;
    }

    private void updateSubject(boolean displayUnread) {

        // Tags are filtered out first, then the display form is built with an empty prefix.
        final String filteredSubject = ConversationHelper.filterTag(getContext(),
                mConversation.subject);
        final String convListSubject = Conversation.getSubjectForDisplay(getContext(),
                "",
                filteredSubject
        );

        // Unread subjects use the unread colour and the bold typeface; read ones use the read
        // colour and the regular typeface.
        if (displayUnread) {
            mSubject.setTextColor(sSubjectTextColorUnread);
            mSubject.setTypeface(sPrimaryBold);
        } else {
            mSubject.setTextColor(sSubjectTextColorRead);
            mSubject.setTypeface(sPrimaryRegular);
        }
        mSubject.setText(convListSubject);
    }

    /**
     * If the conversation has been replied or forwarded, show an indicator on
     * the conversation.
     */
    private void updateReplyState() {
        // Hidden first, so a reused row shows RSVP only when the invite branch turns it on again.
        mRsvpButton.setVisibility(View.GONE);
        // The checks run in priority order: replied and forwarded, replied, forwarded, invite,
        // then nothing, which hides the badge.
        if (mHasBeenRepliedTo && mHasBeenForwarded) {
            mReplyState.setVisibility(View.VISIBLE);
            mReplyState.setImageResource(R.drawable.ic_badge_reply_forward_holo_light);
        } else if (mHasBeenRepliedTo) {
            mReplyState.setVisibility(View.VISIBLE);
            mReplyState.setImageResource(R.drawable.ic_reply_16_kasmir);
        } else if (mHasBeenForwarded) {
            mReplyState.setVisibility(View.VISIBLE);
            mReplyState.setImageResource(R.drawable.ic_reply_all_16_kasmir);
        } else if (mIsInvite) {
            // Quick RSVP depends on a boolean resource. The message id is parsed from the last URI
            // segment; a non-numeric segment is logged and leaves msg null.
            if (getResources().getBoolean(R.bool.enableQuickRsvp)) {
                // TODO: handle the case that we can't get the
                // EmailContent from this message
                EmailContent.Message msg = null;
                if (mConversation.latestMessageUri != null
                        && mConversation.latestMessageUri.getLastPathSegment() != null) {
                    try {
                        long msgId = Long.parseLong(mConversation
                                .latestMessageUri.getLastPathSegment());
                        msg = EmailContent.Message.restoreMessageWithId(getContext(),
                                msgId);
                    } catch (NumberFormatException nfe) {
                        LogUtils.e("ConvListItemView", nfe,
                                "error in getting msg Id from conv.latestMessageUri");
                    }
                }
                // RSVP shows by default and is hidden only when the meeting info's ORGMAIL equals
                // this account. If the message or its meeting info is missing, it still shows.
                boolean showRsvp = true;
                if (msg != null && msg.mMeetingInfo != null) {
                    // Check to see if the user is the organizer of the meeting
                    // if they are, there is nothing to do, so don't show the
                    // rsvp button.
                    PackedString meetingInfo = new PackedString(msg.mMeetingInfo);
                    String orgEmail = meetingInfo.get("ORGMAIL");
                    showRsvp = !TextUtils.equals(mAccount, orgEmail);
                }
                if (showRsvp) {
                    mRsvpButton.setVisibility(View.VISIBLE);
                }
            }
            // The calendar badge shows for any invite, whether or not RSVP is visible.
            mReplyState.setVisibility(View.VISIBLE);
            mReplyState.setImageResource(R.drawable.ic_calendar_16_kasmir);
        } else {
            mReplyState.setVisibility(View.GONE);
        }
    }

    private void updateDate(boolean displayUnread) {
        // A negative dateMs in a send-later folder shows the failure text; otherwise the date is
        // shown relative to now.
        CharSequence dateText = mDisplayedFolder.isSendLater() && mConversation.dateMs < 0 ?
                getContext().getString(R.string.send_later_failed) :
                DateUtils.getRelativeTimeSpanString(getContext(), mConversation.dateMs);

        Long epochMs = getSnoozeTime(getSnoozeMapKey(mConversation));
        // A snoozed conversation shows generic snoozing text in the inbox and "snoozed until" with
        // a numeric date and time in the snooze folder. Other folders keep the date text built
        // above.
        if (epochMs > 0) {
            String time = DateUtils.formatDateTime(getContext(), epochMs,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_NUMERIC_DATE);
            if (mDisplayedFolder.isInbox()) {
                dateText = getContext().getString(R.string.snoozing_email_action);
            } else if (mDisplayedFolder.isSnooze()) {
                String snoozed_until = getContext().getString(
                        R.string.snoozed_until);
                dateText = String.format(snoozed_until, time);
            }
        }

        if (mDisplayedFolder.isSendLater() && mConversation.dateMs < 0) {
            // In the failure case only the colour is set; the typeface stays as it was.
            mDate.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.coral_minus1));
        } else {
            mDate.setTextColor(displayUnread ? sDateTextColorUnread : sDateTextColorRead);
            mDate.setTypeface(displayUnread ? sPrimaryBold : sPrimaryRegular);
        }
        mDate.setText(dateText);
    }

    private void updateMsgCount(boolean displayUnread) {
        // Counts below 2 hide the view and clear its text. For example, 1 gives nothing, while 3
        // shows "3" styled by read state.
        if (mConversation.conversationInfo.messageCount < 2) {
            mMsgCount.setVisibility(GONE);
            mMsgCount.setText(null);
        } else {
            mMsgCount.setVisibility(VISIBLE);
            mMsgCount.setTextColor(displayUnread ? sMsgCountTextColorUnread : sMsgCountTextColorRead);
            mMsgCount.setTypeface(displayUnread ? sPrimaryBold : sPrimaryRegular);
            mMsgCount.setText(String.valueOf(mConversation.conversationInfo.messageCount));
        }
    }

    public boolean toggleSelectedStateOrBeginDrag() {
        // Passes "long_press" as the analytics label for entering selection mode.
        return toggleSelectedState("long_press");
    }

    @Override
    public boolean toggleSelectedState() {
        // A null method is reported as "checkbox" when this toggle starts selection mode.
        return toggleSelectedState(null);
    }

    private boolean toggleSelectedState(final String method) {
        // Returns false, changing nothing, until bind has supplied both a conversation and a set.
        if (mConversation != null && mSelectedConversationSet != null) {
            mSelected = !mSelected;
            setSelected(mSelected);
            // The check runs before toggle, while the set is still empty, so the event fires only
            // for the first selection.
            if (mSelectedConversationSet.isEmpty()) {
                final String effectiveMethod = method == null ? "checkbox" : method;
                Analytics.getInstance().sendEvent("enter_cab_mode", effectiveMethod, null, 0);
            }
            mSelectedConversationSet.toggle(mConversation);
            final boolean showing = !mSelected;
            // Selected rows flip away from the contact side; deselected rows flip back to it.
            mSendersImageDrawable.flipTo(showing);
            return true;
        }
        return false;
    }

    /**
     * Computes the accessibility string for the view.
     */
    private String getContentDescription(final Context con, final boolean displayRecipients) {
        // Defaults to the last participant's name, or "" when there are no participants.
        String lastSender = "";
        String sendersString = null;

        final ArrayList<ParticipantInfo> participants = mConversation.conversationInfo.participantInfos;
        final int lastIndex = participants != null ? participants.size() - 1 : -1;
        if (lastIndex != -1) {
            lastSender = mConversation.conversationInfo.participantInfos.get(lastIndex).name;
        }

        // Read conversations name the last sender, or "me" text when that name is empty. Unread
        // ones name the first participant whose readConversation is false, or "" when every
        // participant has read it.
        if (mConversation.read) {
            sendersString = TextUtils.isEmpty(lastSender) ?
                    SendersView.getMe(displayRecipients) : lastSender;
        } else {
            ParticipantInfo unreadSender = null;
            final ArrayList<ParticipantInfo> cParticipants = mConversation.conversationInfo.participantInfos;
            if (cParticipants != null) {
                for (ParticipantInfo cParticipant : cParticipants) {
                    if (!cParticipant.readConversation) {
                        unreadSender = cParticipant;
                        break;
                    }
                }
            }

            // Use the first unread sender
            if (unreadSender != null) {
                sendersString = TextUtils.isEmpty(unreadSender.name) ?
                        SendersView.getMe(displayRecipients) : unreadSender.name;
            } else {
                sendersString = "";
            }
        }

        // A non-empty result replaces lastSender; an empty result keeps the last participant's
        // name.
        if (!TextUtils.isEmpty(sendersString)) {
            lastSender = sendersString;
        }

        final String to;
        // The "To" header is added only when recipients are shown and there is a name to follow
        // it.
        if (!displayRecipients || TextUtils.isEmpty(lastSender)) {
            to = "";
        } else {
            to = SendersView.getFormattedToHeader(getContext()).toString();
        }

        final boolean today = DateUtils.isToday(mConversation.dateMs);
        final String date = DateUtils.getRelativeTimeSpanString(con, mConversation.dateMs).toString();

        final String read = con.getString(mConversation.read ? R.string.read_string : R.string.unread_string);
        // Conversations dated today use a different format string. Both formats receive the same
        // six arguments.
        final int length = today ? R.string.content_description_today : R.string.content_description;
        return con.getString(length, to, lastSender, mConversation.subject,
                mConversation.getSnippet(), date, read);
    }
}
