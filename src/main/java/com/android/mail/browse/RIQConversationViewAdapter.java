/*
 * Builds the rows of a conversation view and inflates them: a header row, then one row per
 * message, with runs of collapsed read messages replaced by a single block row. setMessages
 * rebuilds the rows from scratch, while expandBlock and showImages edit them in place and refresh
 * the list. A message row wires its header view to the collaborators in Sources once. On each bind
 * it shows the body only when expanded, rendering HTML with a picture loader if images are
 * allowed, and shows an attachment grid. Pictures are fetched on a network executor and cached by
 * address, and each arrival refreshes the list.
 */
package com.android.mail.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.text.BidiFormatter;

import com.android.emailcommon.mail.Address;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.android.mail.ui.ContactIQLoaderCallbacks;
import com.android.mail.ui.EventInfoLoaderCallbacks;
import com.android.mail.ui.InsightsByConversationCallbacks;
import com.android.mail.ui.RIQAttachmentTileGrid;
import com.android.mail.ui.RIQCalendarConflictsLoaderCallbacks;
import com.android.mail.ui.RIQContactLoaderCallbacks;
import com.android.mail.ui.RIQCrmInfoLoaderCallbacks;
import com.calvovik.android.R;
import com.calvovik.android.data.AppExecutors;
import com.calvovik.android.salesforce.SalesforceSharingSettingsLoaderCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of a conversation as the conversation view lists them: the header with the
 * subject, then each message, with runs of older read messages folded into one block.
 */
public class RIQConversationViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<RIQConversationOverlayItem> mItems = new ArrayList<>();
    private final BidiFormatter mBidiFormatter = BidiFormatter.getInstance();
    /**
     * Shared by every message header view this adapter inflates, which receive it through
     * initialize.
     */
    private final Map<String, Address> mAddressCache = new HashMap<>();
    /**
     * Read only when a row view is first inflated, so changing a field later affects only newly
     * made views.
     */
    private final Sources mSources;
    /** The pictures of bodies that show them, by address; null while one loads. */
    private final Map<String, Drawable> mImages = new HashMap<>();

    /** A body's picture once loaded; the first ask loads it and shows the bodies again. */
    private final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(final String source) {
            // An address already in the map, whether loaded or still pending as null, is answered
            // from the map. Addresses not starting with "http" are never put in, so they always
            // get null.
            if (mImages.containsKey(source) || !source.startsWith("http")) {
                return mImages.get(source);
            }
            // The null placeholder marks the load as started, so repeated asks during layout start
            // only one download. A failed or undecodable download leaves the placeholder in place,
            // and that address is not tried again.
            mImages.put(source, null);
            AppExecutors.getInstance().executeOnNetworkIO(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(source).openStream()) {
                        // Runs on the network executor. Data that does not decode to a bitmap
                        // leaves no picture.
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap == null) {
                            return;
                        }
                        final Drawable picture = new BitmapDrawable(mContext.getResources(), bitmap);
                        // Drawables given to Html need bounds to be drawn, so the picture's own
                        // pixel size is used.
                        picture.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        AppExecutors.getInstance().postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The map is updated on the main thread, where getView calls
                                // getDrawable, and the refresh makes getView render the body again
                                // with the picture.
                                mImages.put(source, picture);
                                notifyDataSetChanged();
                            }
                        });
                    } catch (IOException e) {
                        // The body shows without this picture.
                    }
                }
            });
            return null;
        }
    };

    /** Who the header views report to, and where they read contacts, CRM data and insights. */
    public static class Sources {
        public ConversationAccountController accountController;
        public RIQMessageHeaderView.MessageHeaderViewCallbacks messageCallbacks;
        public RIQConversationViewHeader.ConversationViewHeaderCallbacks conversationCallbacks;
        public RIQSuperCollapsedBlock.OnClickListener superCollapsedListener;
        public RIQContactLoaderCallbacks contacts;
        public ContactIQLoaderCallbacks contactImages;
        public RIQCrmInfoLoaderCallbacks crmInfo;
        public SalesforceSharingSettingsLoaderCallbacks sharingSettings;
        public RIQCalendarConflictsLoaderCallbacks calendarConflicts;
        public EventInfoLoaderCallbacks eventInfo;
        public InsightsByConversationCallbacks insights;
        public InsightsView.Listener insightsListener;
    }

    /** The header of the conversation: its subject and star. */
    public static class ConversationHeaderItem extends RIQConversationOverlayItem {
        public final Conversation mConversation;

        public ConversationHeaderItem(Conversation conversation) {
            mConversation = conversation;
        }

        @Override
        public int getType() {
            return VIEW_TYPE_CONVERSATION_HEADER;
        }
    }

    /** A message; collapsed ones show their header only. */
    public static class MessageHeaderItem extends RIQConversationOverlayItem {
        private final RIQConversationViewAdapter mAdapter;
        private final ConversationMessage mMessage;
        private boolean mExpanded;
        private boolean mShowImages;
        public boolean detailsExpanded;
        /** The "to" line of a collapsed header, kept once made. */
        public CharSequence recipientSummaryText;

        MessageHeaderItem(RIQConversationViewAdapter adapter, ConversationMessage message,
                boolean expanded, boolean showImages) {
            mAdapter = adapter;
            mMessage = message;
            mExpanded = expanded;
            mShowImages = showImages;
        }

        @Override
        public int getType() {
            return VIEW_TYPE_MESSAGE;
        }

        public ConversationMessage getMessage() {
            return mMessage;
        }

        public RIQConversationViewAdapter getAdapter() {
            return mAdapter;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
        }

        public boolean getShowImages() {
            return mShowImages;
        }

        public void setShowImages(boolean showImages) {
            mShowImages = showImages;
        }

        private Context context() {
            return mAdapter.mContext;
        }

        /** The time today, else the date. */
        public CharSequence getTimestampShort() {
            return DateUtils.formatDateTime(context(), mMessage.dateReceivedMs,
                    DateUtils.isToday(mMessage.dateReceivedMs) ? DateUtils.FORMAT_SHOW_TIME
                            : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }

        /** The date and the time. */
        public CharSequence getTimestampLong() {
            return DateUtils.formatDateTime(context(), mMessage.dateReceivedMs,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_MONTH);
        }

        public CharSequence getTimestampFullTime() {
            return DateUtils.formatDateTime(context(), mMessage.dateReceivedMs,
                    DateUtils.FORMAT_SHOW_TIME);
        }

        public CharSequence getTimestampFullDate() {
            return DateUtils.formatDateTime(context(), mMessage.dateReceivedMs,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR);
        }
    }

    /** Messages start to end (positions among the messages) folded into one row. */
    public static class SuperCollapsedBlockItem extends RIQConversationOverlayItem {
        private final int mStart;
        private final int mEnd;
        private final int mDraftCount;

        SuperCollapsedBlockItem(int start, int end, int draftCount) {
            mStart = start;
            mEnd = end;
            mDraftCount = draftCount;
        }

        @Override
        public int getType() {
            return VIEW_TYPE_SUPER_COLLAPSED_BLOCK;
        }

        public int getStart() {
            return mStart;
        }

        public int getEnd() {
            return mEnd;
        }

        public int getDraftMessagesCount() {
            return mDraftCount;
        }

        public boolean hasDraft() {
            return mDraftCount > 0;
        }
    }

    public RIQConversationViewAdapter(Context context, Sources sources) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSources = sources;
    }

    /**
     * Lists the conversation's messages. The last message and every unread one are expanded;
     * three or more read ones in a row before them are folded into a block.
     */
    public void setMessages(Conversation conversation, List<ConversationMessage> messages) {
        // Starts over on every call, so blocks expanded and images shown earlier are reset to what
        // the messages say.
        mItems.clear();
        mItems.add(new ConversationHeaderItem(conversation));
        // With no messages, last is -1 and only the header row is added.
        final int last = messages.size() - 1;
        int runStart = -1;
        int runDrafts = 0;
        // Example with five read messages: message 0 is a collapsed row, messages 1 to 3 start a
        // run, and message 4 is last and expanded. The run 1..3 has length 3 and becomes one
        // block. With four messages, the run 1..2 would stay as two collapsed rows.
        for (int i = 0; i <= last; i++) {
            final ConversationMessage message = messages.get(i);
            final boolean expanded = i == last || !message.read;
            // Folds only between the first message and the expanded ones.
            final boolean foldable = !expanded && i > 0;
            if (foldable) {
                if (runStart < 0) {
                    runStart = i;
                    runDrafts = 0;
                }
                // Any nonzero draftType counts as a draft within the run.
                if (message.draftType != 0) {
                    runDrafts++;
                }
                continue;
            }
            // A message that cannot be folded ends the current run, which is added before the
            // message's own row so the rows keep message order.
            addRun(messages, runStart, i - 1, runDrafts);
            runStart = -1;
            // The first message lands here even when it is read, and it stays collapsed unless it
            // is also the last.
            mItems.add(new MessageHeaderItem(this, message, expanded, message.alwaysShowImages));
        }
        // No flush is needed after the loop, because the last message is always expanded and so
        // any run has ended by then.
        notifyDataSetChanged();
    }

    private void addRun(List<ConversationMessage> messages, int start, int end, int drafts) {
        if (start < 0) {
            return;
        }
        // Start and end are inclusive, so end - start + 1 is the run length. Runs of one or two
        // messages stay as individual collapsed rows.
        if (end - start + 1 >= 3) {
            mItems.add(new SuperCollapsedBlockItem(start, end, drafts));
        } else {
            for (int j = start; j <= end; j++) {
                mItems.add(new MessageHeaderItem(this, messages.get(j), false,
                        messages.get(j).alwaysShowImages));
            }
        }
    }

    /** Unfolds the block into its messages. */
    public void expandBlock(SuperCollapsedBlockItem block, List<ConversationMessage> messages) {
        // A block no longer in the list, for example after setMessages rebuilt the rows, is
        // ignored.
        final int index = mItems.indexOf(block);
        if (index < 0) {
            return;
        }
        mItems.remove(index);
        final List<RIQConversationOverlayItem> unfolded = new ArrayList<>();
        // The block's start and end index into the messages list, so the caller must pass the same
        // list setMessages used, or the unfolded rows show other messages.
        for (int j = block.getStart(); j <= block.getEnd(); j++) {
            unfolded.add(new MessageHeaderItem(this, messages.get(j), false,
                    messages.get(j).alwaysShowImages));
        }
        // Inserted where the block was, so the rows keep message order. Unfolded messages stay
        // collapsed.
        mItems.addAll(index, unfolded);
        notifyDataSetChanged();
    }

    /**
     * The message with the id, or for an id of -1 every message from the sender, shows its
     * pictures.
     */
    public void showImages(String sender, long messageId) {
        // The sender is parsed once, and it is used only in the -1 case.
        final Address from = Address.getEmailAddress(sender);
        for (RIQConversationOverlayItem item : mItems) {
            if (!(item instanceof MessageHeaderItem)) {
                continue;
            }
            final ConversationMessage message = ((MessageHeaderItem) item).getMessage();
            final Address address = Address.getEmailAddress(message.getFrom());
            // A non-negative id matches that one message only. Otherwise senders match by address
            // ignoring case, and a sender that does not parse matches nothing.
            if (messageId >= 0 ? message.id == messageId : from != null && address != null
                    && from.getAddress().equalsIgnoreCase(address.getAddress())) {
                ((MessageHeaderItem) item).setShowImages(true);
            }
        }
        // Refreshes so bound bodies are rendered again, this time with the picture loader.
        notifyDataSetChanged();
    }

    public BidiFormatter getBidiFormatter() {
        return mBidiFormatter;
    }

    public boolean isPreviousItemSuperCollapsed(RIQConversationOverlayItem item) {
        // An item not in the list gives index -1, and the first row has no predecessor, so both
        // cases return false.
        final int index = mItems.indexOf(item);
        return index > 0 && mItems.get(index - 1) instanceof SuperCollapsedBlockItem;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RIQConversationOverlayItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a row's id changes when a block before it is expanded.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three VIEW_TYPE constants 0, 1 and 2, which getItemViewType returns
        // unchanged.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RIQConversationOverlayItem item = mItems.get(position);
        switch (item.getType()) {
            case RIQConversationOverlayItem.VIEW_TYPE_CONVERSATION_HEADER: {
                final ConversationHeaderItem headerItem = (ConversationHeaderItem) item;
                // A ListView recycles views only within the same view type, so the cast matches
                // the row type.
                RIQConversationViewHeader view = (RIQConversationViewHeader) convertView;
                if (view == null) {
                    view = (RIQConversationViewHeader) mInflater.inflate(
                            R.layout.riq_conversation_view_title, parent, false);
                    // Collaborators are wired only on inflation; a recycled view keeps the ones it
                    // got then.
                    view.setCallbacks(mSources.conversationCallbacks);
                    view.setContactInfoSource(mSources.contacts);
                    view.setCrmInfoSource(mSources.crmInfo);
                }
                view.bind(headerItem);
                // A header with no conversation is still bound but skips the conversation update.
                if (headerItem.mConversation != null) {
                    view.onConversationUpdated(headerItem.mConversation);
                }
                return view;
            }
            case RIQConversationOverlayItem.VIEW_TYPE_SUPER_COLLAPSED_BLOCK: {
                RIQSuperCollapsedBlock view = (RIQSuperCollapsedBlock) convertView;
                if (view == null) {
                    view = (RIQSuperCollapsedBlock) mInflater.inflate(
                            R.layout.riq_super_collapsed_block, parent, false);
                    view.initialize(mSources.superCollapsedListener);
                }
                view.bind((SuperCollapsedBlockItem) item);
                return view;
            }
            default: {
                View view = convertView;
                if (view == null) {
                    // The message row's header view is initialized once, with the shared address
                    // cache and the sources.
                    view = mInflater.inflate(R.layout.riq_conversation_message_item, parent, false);
                    ((RIQMessageHeaderView) view.findViewById(R.id.message_header)).initialize(
                            mSources.accountController, mAddressCache, mSources.messageCallbacks,
                            mSources.contacts, mSources.contactImages, mSources.crmInfo,
                            mSources.sharingSettings, mSources.calendarConflicts, null,
                            mSources.insights, mSources.insightsListener);
                    ((RIQMessageHeaderView) view.findViewById(R.id.message_header))
                            .setEventInfoSource(mSources.eventInfo);
                }
                final MessageHeaderItem header = (MessageHeaderItem) item;
                final ConversationMessage message = header.getMessage();
                ((RIQMessageHeaderView) view.findViewById(R.id.message_header)).bind(header, false);
                final TextView body = view.findViewById(R.id.message_body);
                body.setVisibility(header.isExpanded() ? View.VISIBLE : View.GONE);
                // Collapsed rows clear the text so a recycled view shows no old body. HTML is used
                // over plain text when present, and the picture getter is passed only when the
                // item allows images.
                body.setText(!header.isExpanded() ? null : !TextUtils.isEmpty(message.bodyHtml)
                        ? Html.fromHtml(message.bodyHtml, Html.FROM_HTML_MODE_COMPACT,
                                header.getShowImages() ? mImageGetter : null, null)
                        : message.bodyText);
                final RIQAttachmentTileGrid grid = view.findViewById(R.id.attachment_tile_grid);
                final List<Attachment> attachments = message.getAttachments();
                // The grid is configured only for expanded messages with attachments. In every
                // other case it is hidden, so a recycled row never shows another message's tiles.
                if (header.isExpanded() && !attachments.isEmpty()) {
                    // Requires messageCallbacks in Sources, since it supplies the fragment
                    // manager.
                    grid.configureGrid(mSources.messageCallbacks.getFragmentManager(),
                            message.getAccount(), message, attachments, true, mBidiFormatter);
                    grid.setVisibility(View.VISIBLE);
                } else {
                    grid.setVisibility(View.GONE);
                }
                return view;
            }
        }
    }
}
