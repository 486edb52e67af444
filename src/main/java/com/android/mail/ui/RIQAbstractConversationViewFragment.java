/*
 * Shows one conversation as a list of messages and loads everything around it. It reads the
 * messages from the provider, reads each message's insights, then restarts loaders for contacts,
 * CRM data, contact photos, calendar conflicts, invite events and CRM sharing. The Sources object
 * built in onCreateView is shared with the adapter. It carries both the loader callbacks and this
 * fragment, which handles header, message, insight and folded-block callbacks. A provider change
 * under the conversation's message list URI repeats the whole load. The conversation is reported
 * as seen only once both the load has finished and the page is visible, in either order.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.net.Uri;
import android.os.Looper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.InsightsView;
import com.android.mail.browse.MessageCursor;
import com.android.mail.browse.RSVPDialogFragment;
import com.android.mail.browse.RIQConversationViewActionMenu;
import com.android.mail.browse.RIQConversationViewAdapter;
import com.android.mail.browse.RIQConversationViewHeader;
import com.android.mail.browse.RIQMessageHeaderView;
import com.android.mail.browse.RIQSuperCollapsedBlock;
import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.AccountTypeUtil;
import com.calvovik.android.R;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.salesforce.SalesforceRecordsByMailActivity;
import com.calvovik.android.salesforce.SalesforceSharingSettingsLoaderCallbacks;
import com.calvovik.android.tutorial.TutorialManager;
import com.calvovik.android.tutorial.TutorialManagerHost;
import com.calvovik.android.utils.DataSourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One page of the conversation pager: the messages of a conversation under its subject. When
 * the page is the one the user sees and its messages have loaded, the conversation counts as
 * seen.
 */
public class RIQAbstractConversationViewFragment extends Fragment
        implements ConversationAccountController, InsightsByConversationCallbacks,
        InsightsView.Listener, RIQMessageHeaderView.MessageHeaderViewCallbacks,
        RIQConversationViewHeader.ConversationViewHeaderCallbacks,
        RIQSuperCollapsedBlock.OnClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_FOLDER = "folder";
    private static final String ARG_CONVERSATION = "conversation";

    private Account mAccount;
    private Folder mFolder;
    private Conversation mConversation;
    /**
     * Loader ids within this fragment's LoaderManager, where restarting an id replaces its loader.
     * Invite event loaders use EVENT_INFO_LOADER plus the message's index (6, 7, 8 and so on), so
     * they stay above the fixed ids 1 to 5.
     */
    private static final int CONTACT_LOADER = 1;
    private static final int CRM_INFO_LOADER = 2;
    private static final int CONTACT_IMAGE_LOADER = 3;
    private static final int SHARING_SETTINGS_LOADER = 4;
    private static final int CALENDAR_CONFLICTS_LOADER = 5;
    private static final int EVENT_INFO_LOADER = 6;

    /**
     * Created in onCreateView, which runs before loadMessages is first called from
     * onActivityCreated.
     */
    private RIQConversationViewAdapter mAdapter;
    private RIQConversationViewAdapter.Sources mSources;
    /**
     * The messages of the last load, in cursor order, cleared and refilled on each reload. Their
     * indexes set the event loader ids.
     */
    private final List<ConversationMessage> mMessages = new ArrayList<>();
    /**
     * Insight lists keyed by the EWS message id when a message has one, otherwise by its server
     * id. Rebuilt from scratch on every reload.
     */
    private final Map<String, List<EmailContent.Insight>> mInsights = new HashMap<>();
    /**
     * Notifies the observers registered through InsightsByConversationCallbacks after each rebuild
     * of mInsights.
     */
    private final DataSetObservable mInsightsObservable = new DataSetObservable();
    /**
     * mLoaded becomes true after the first complete load and stays true. mUserVisible follows the
     * pager's visibility hint. Both must be true before the conversation is reported as seen.
     */
    private boolean mLoaded;
    private boolean mUserVisible;

    /** Contacts or CRM data came: the headers show them. */
    private final DataSetObserver mSourcesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The main-looper handler makes each reload run on the UI thread, where the views and adapter
     * live. Registered in onActivityCreated and removed in onDestroyView.
     */
    private final ContentObserver mMessagesObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadMessages();
        }
    };

    /**
     * Stores the three values as parcelable arguments, so a fragment the system recreates gets
     * them back in onCreate.
     */
    public static RIQAbstractConversationViewFragment newInstance(Account account, Folder folder,
            Conversation conversation) {
        final RIQAbstractConversationViewFragment fragment =
                new RIQAbstractConversationViewFragment();
        final Bundle args = new Bundle(3);
        args.putParcelable(ARG_ACCOUNT, account);
        args.putParcelable(ARG_FOLDER, folder);
        args.putParcelable(ARG_CONVERSATION, conversation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mAccount = args.getParcelable(ARG_ACCOUNT);
        mFolder = args.getParcelable(ARG_FOLDER);
        mConversation = args.getParcelable(ARG_CONVERSATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The page view is a plain ListView built in code; no layout file is inflated.
        final ListView list = new ListView(inflater.getContext());
        // A fixed id lets the list save and restore its state, such as scroll position, with the
        // view hierarchy.
        list.setId(R.id.conversation_view_list);
        list.setDivider(null);
        final Context context = inflater.getContext();
        final RIQConversationViewAdapter.Sources sources = new RIQConversationViewAdapter.Sources();
        mSources = sources;
        // The same Sources object is kept in mSources, so the later loader restarts use these
        // callbacks.
        sources.accountController = this;
        sources.messageCallbacks = this;
        sources.conversationCallbacks = this;
        sources.superCollapsedListener = this;
        sources.contacts = new RIQContactLoaderCallbacks(context);
        sources.contactImages = new ContactIQLoaderCallbacks(context);
        // The CRM callbacks get the account's address, or null when there is no account.
        sources.crmInfo = new RIQCrmInfoLoaderCallbacks(context,
                mAccount != null ? mAccount.getEmailAddress() : null);
        sources.sharingSettings = new SalesforceSharingSettingsLoaderCallbacks(context);
        sources.calendarConflicts = new RIQCalendarConflictsLoaderCallbacks(context);
        sources.eventInfo = new EventInfoLoaderCallbacks(context);
        sources.insights = this;
        sources.insightsListener = this;
        mAdapter = new RIQConversationViewAdapter(context, sources);
        // Only contact and CRM changes redraw the list through mSourcesObserver. Both
        // registrations are undone in onDestroyView.
        sources.contacts.registerObserver(mSourcesObserver);
        sources.crmInfo.registerObserver(mSourcesObserver);
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view, mAdapter and the activity are all in place, because loadMessages
        // needs each of them.
        loadMessages();
        if (mConversation != null && mConversation.messageListUri != null) {
            // notifyForDescendants is true, so changes to URIs below the message list URI also
            // trigger a reload.
            getActivity().getContentResolver().registerContentObserver(
                    mConversation.messageListUri, true, mMessagesObserver);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView, so later contact or CRM results do not
        // notify the adapter of a destroyed view.
        mSources.contacts.unregisterObserver(mSourcesObserver);
        mSources.crmInfo.unregisterObserver(mSourcesObserver);
        // Guarded because getActivity returns null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(mMessagesObserver);
        }
        super.onDestroyView();
    }

    /** Reads the conversation's messages from the provider and lists them. */
    private void loadMessages() {
        // Returns with nothing changed when the fragment is detached, has no conversation or
        // message list URI, or the query gives a null cursor; the earlier messages then stay
        // listed.
        final Activity activity = getActivity();
        if (activity == null || mConversation == null || mConversation.messageListUri == null) {
            return;
        }
        // The query runs synchronously on the calling thread, which is the main thread both from
        // onActivityCreated and from mMessagesObserver.
        final Cursor cursor = activity.getContentResolver().query(mConversation.messageListUri,
                UIProvider.MESSAGE_PROJECTION, null, null, null);
        if (cursor == null) {
            return;
        }
        final MessageCursor messages = new MessageCursor(cursor);
        // Cleared only once a cursor is in hand, so a failed query keeps the previous list.
        mMessages.clear();
        try {
            while (messages.moveToNext()) {
                final ConversationMessage message = messages.getMessage();
                // Each message points back to this fragment as its ConversationAccountController.
                message.setController(this);
                mMessages.add(message);
            }
        } finally {
            messages.close();
        }
        // Insights are read before the adapter gets the new messages, so lookups made while the
        // adapter rebuilds find the new lists.
        loadInsights(activity);
        mAdapter.setMessages(mConversation, mMessages);
        loadSenders();
        loadInvitesAndSharing(activity);
        // Set after all loaders are restarted. The check that follows reports the conversation
        // when the page is already visible.
        mLoaded = true;
        onConversationSeenIfVisible();
    }

    /** Looks the senders up in the contacts and the CRM; the headers show what is found. */
    private void loadSenders() {
        // The sender list already holds each address once. The set is shared by the contact and
        // CRM callbacks, and the photo callbacks get a list copy of it.
        final Set<String> senders = new HashSet<>(senders());
        final String ownEmail = mAccount != null ? mAccount.getEmailAddress() : null;
        mSources.contacts.setSenders(ownEmail, senders);
        mSources.crmInfo.setSenders(ownEmail, senders);
        // restartLoader replaces any earlier loader with the same id, so each reload starts new
        // lookups instead of reusing old results.
        getLoaderManager().restartLoader(CONTACT_LOADER, new Bundle(), mSources.contacts);
        getLoaderManager().restartLoader(CRM_INFO_LOADER, null, mSources.crmInfo);
        mSources.contactImages.setSenders(new ArrayList<>(senders));
        getLoaderManager().restartLoader(CONTACT_IMAGE_LOADER, null, mSources.contactImages);
    }

    /** Looks up the invites' conflicts and events, and the messages' CRM sharing. */
    private void loadInvitesAndSharing(Activity activity) {
        final Bundle conflicts = new Bundle();
        // The conflicts loader gets a copy of every current message, not only the invites.
        conflicts.putParcelableArrayList("messageList", new ArrayList<>(mMessages));
        getLoaderManager().restartLoader(CALENDAR_CONFLICTS_LOADER, conflicts,
                mSources.calendarConflicts);
        for (ConversationMessage message : mMessages) {
            // For example, invites at list indexes 0 and 2 restart loaders 6 and 8.
            if (message.isFlaggedCalendarInvite()) {
                final Bundle event = new Bundle();
                event.putLong("messageId", message.id);
                event.putString("inviteInfo", message.meetingInfo);
                // This provider-level Account is looked up by message id and is a different class
                // from the UI Account in mAccount.
                event.putParcelable("account", com.android.emailcommon.provider.Account
                        .getAccountForMessageId(activity, message.getId()));
                // One loader per invite, so each message's event is loaded.
                getLoaderManager().restartLoader(EVENT_INFO_LOADER + mMessages.indexOf(message),
                        event, mSources.eventInfo);
            }
        }
        // CRM sharing is looked up only when there is an account, the organization is a CRM one
        // and email capture is on; otherwise the method ends after the invite loaders.
        if (mAccount == null
                || !RIQDefaultSharedPreferences.getInstance(activity).isSalesforceOrganization()
                || !SalesforceMetadata.isEmailCaptureEnabled(activity)) {
            return;
        }
        // The ids by which RIQMessageHeaderView looks the results up.
        final boolean gmail = AccountTypeUtil.getInstance(activity).isGmailAccount(mAccount);
        final ArrayList<String> eventIds = new ArrayList<>();
        for (ConversationMessage message : mMessages) {
            // Gmail accounts use each message's server id and others use the MIME message id.
            // eventIdType below names the same choice, so the two must change together.
            eventIds.add(gmail ? message.serverId : message.messageId);
        }
        final Bundle sharing = new Bundle();
        sharing.putString("salesforceDataSourceId",
                RIQDefaultSharedPreferences.getInstance(activity).getOrganizationId());
        sharing.putString("emailDataSourceId",
                DataSourceManager.getDataSourceIdForAccount(activity, mAccount));
        sharing.putStringArrayList("eventIds", eventIds);
        sharing.putString("eventIdType", gmail ? "GMAIL_MESSAGE_ID" : "MIME_MESSAGE_ID");
        getLoaderManager().restartLoader(SHARING_SETTINGS_LOADER, sharing,
                mSources.sharingSettings);
    }

    /** Reads the insights of the messages, by the message id they were made for. */
    private void loadInsights(Activity activity) {
        // Cleared first, so messages that have left the conversation lose their insights.
        mInsights.clear();
        for (ConversationMessage message : mMessages) {
            // getInsightsByMessageId must be called with this same value: the EWS id if present,
            // else the server id.
            final String id = message.ewsMessageId != null ? message.ewsMessageId
                    : message.serverId;
            // A message with neither id is skipped. An id already seen is not queried again, so
            // messages that share an id share one list.
            if (id == null || mInsights.containsKey(id)) {
                continue;
            }
            // One synchronous provider query per distinct id, filtered on messageServerId.
            final Cursor cursor = activity.getContentResolver().query(
                    EmailContent.Insight.CONTENT_URI, EmailContent.Insight.CONTENT_PROJECTION,
                    "messageServerId=?", new String[] {id}, null);
            // A null cursor leaves no entry, so a lookup of that id returns null, just as for an
            // unknown id.
            if (cursor == null) {
                continue;
            }
            final List<EmailContent.Insight> insights = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    final EmailContent.Insight insight = new EmailContent.Insight();
                    insight.restore(cursor);
                    insights.add(insight);
                }
            } finally {
                cursor.close();
            }
            // An id whose query returned no rows maps to an empty list, which is not the same as
            // the null returned for a missing entry.
            mInsights.put(id, insights);
        }
        // Observers are notified once per rebuild, even when no insight changed.
        mInsightsObservable.notifyChanged();
    }

    @Override
    public List<EmailContent.Insight> getInsightsByMessageId(String messageServerId) {
        // Returns the stored list object itself, or null when the id has no entry.
        return mInsights.get(messageServerId);
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        mInsightsObservable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(DataSetObserver observer) {
        mInsightsObservable.unregisterObserver(observer);
    }

    /** Opens the insights of the message in the bottom sheet. */
    @Override
    public void onInsightsClicked(ArrayList<EmailContent.Insight> insights,
            ConversationMessage message, Map<String, Address> addressCache) {
        // The bottom sheet needs the support fragment manager, so nothing opens when the host is
        // not an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity) {
            InsightBottomSheetDialogFragment.newInstance(insights, message, addressCache)
                    .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may set the hint before or after the load finishes. Either way the
        // conversation is reported once both flags are true, and again on each later true hint
        // while loaded.
        mUserVisible = isVisibleToUser;
        onConversationSeenIfVisible();
    }

    private void onConversationSeenIfVisible() {
        final ActivityController controller = getController();
        // For example, a neighbouring page preloaded by the pager loads with mUserVisible false.
        // It reports nothing until the user swipes to it and the hint becomes true.
        if (mUserVisible && mLoaded && controller != null) {
            // The controller learns which conversation is current before it marks it seen.
            controller.setCurrentConversation(mConversation);
            controller.onConversationSeen();
        }
    }

    private ActivityController getController() {
        final Activity activity = getActivity();
        // Null when the fragment has no activity or the activity does not implement
        // ActivityController.
        return activity instanceof ActivityController ? (ActivityController) activity : null;
    }

    /** A tap on a folded block unfolds it. */
    @Override
    public void onSuperCollapsedClick(RIQConversationViewAdapter.SuperCollapsedBlockItem block) {
        // The adapter gets the full message list to fill in the messages the block hides.
        mAdapter.expandBlock(block, mMessages);
    }

    @Override
    public void onConversationStarred(Conversation conversation, boolean starred) {
        final Activity activity = getActivity();
        // The star change goes through the host's ConversationUpdater as a one-item list. Without
        // a ControllableActivity host it is dropped.
        if (activity instanceof ControllableActivity) {
            ((ControllableActivity) activity).getConversationUpdater().updateConversation(
                    Conversation.listOf(conversation), "starred", starred);
        }
    }

    @Override
    public void onConversationViewHeaderHeightChange(int newHeight) {
        // The list lays its rows out itself.
    }

    @Override
    public void onBeforeCrmButtonReady(View crmButton) {
    }

    @Override
    public void onCrmBadgeClicked(String subject) {
        // Opens the CRM records for every sender of the conversation.
        SalesforceRecordsByMailActivity.startViewRecords(getActivity(), senders());
    }

    /** The addresses of the conversation's senders. */
    private ArrayList<String> senders() {
        // Keeps senders in first-seen order with each address once. Messages whose From value
        // gives no address are left out.
        final ArrayList<String> senders = new ArrayList<>();
        for (ConversationMessage message : mMessages) {
            final Address from = Address.getEmailAddress(message.getFrom());
            if (from != null && !senders.contains(from.getAddress())) {
                senders.add(from.getAddress());
            }
        }
        return senders;
    }

    @Override
    public void setMessageSpacerHeight(RIQConversationViewAdapter.MessageHeaderItem item,
            int newSpacerHeight) {
    }

    /** An opened or folded message shows or hides its body. */
    @Override
    public void setMessageExpanded(RIQConversationViewAdapter.MessageHeaderItem item,
            int newSpacerHeight) {
        // The whole list is redrawn so the adapter can show or hide the message body.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setMessageDetailsExpanded(RIQConversationViewAdapter.MessageHeaderItem item,
            boolean expanded, int newSpacerHeight) {
    }

    /** The body is shown as text, with no transforms. */
    @Override
    public String getMessageTransforms(Message message) {
        return "";
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public void onAvatarImageClick(String senderName, String senderEmail, String contactId,
            boolean isSalesforceOrg) {
        ContactIQActivity.start(getActivity(), senderEmail, senderName);
    }

    /** The share button is the view of the share tutorial of the organization's kind. */
    @Override
    public void onBeforeShareButtonReady(View view) {
        // The tutorial key depends on the organization type stored in shared preferences at the
        // moment the button is bound.
        registerTutorial(RIQDefaultSharedPreferences.getInstance(view.getContext())
                .isCalvoVikOrganization() ? "email_item_calvovik_share"
                : "email_item_salesforce_share", view);
    }

    /** The sender's photo is the view of the recommended connections tutorial. */
    @Override
    public void onBeforeProfilePhotoReady(View view) {
        registerTutorial("email_item_salesforce_recommended_connections", view);
    }

    private void registerTutorial(String key, View view) {
        // A tutorial is registered only when the host implements TutorialManagerHost and returns a
        // manager.
        final TutorialManager manager = getActivity() instanceof TutorialManagerHost
                ? ((TutorialManagerHost) getActivity()).getTutorialManager() : null;
        if (manager != null) {
            manager.setupTutorial(key, true);
            manager.registerTutorial(key, view);
        }
    }

    /** Opens the first calendar event that matches the invite, as the host does for the list's invites. */
    @Override
    public void launchEventInfoActivity(String selection, String[] selectionArgs) {
        ((RSVPDialogFragment.listener) getActivity()).launchEventInfoActivity(selection, selectionArgs);
    }

    /** Opens the RSVP dialog for the invite's message, as the list's quick RSVP does. */
    @Override
    public void launchResponseOptionBottomSheet(Uri eventUri, boolean isRSVPIndicated) {
        // The URI's last path segment must be the numeric message id; for example, a URI ending in
        // /42 looks up message 42.
        final EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(getActivity(),
                Long.parseLong(eventUri.getLastPathSegment()));
        // No dialog opens when the message no longer exists or the host is not an
        // AppCompatActivity.
        if (msg != null && getActivity() instanceof AppCompatActivity) {
            // The dialog gets the stored message's id and meeting info, plus this page's folder
            // id.
            RSVPDialogFragment.newInstance(msg.mId, msg.mMeetingInfo, eventUri, mFolder.id)
                    .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onButtonEmailReplyClick(ConversationMessage message) {
        RIQComposeActivity.reply(getActivity(), mAccount, message, 0, 0L);
    }

    /** The more actions of the conversation: mark unread, move to a folder, snooze. */
    @Override
    public void onButtonMessageMoreActionClick(ConversationMessage message) {
        final Activity activity = getActivity();
        // The menu needs an AppCompatActivity host and the page view to anchor the popup; without
        // either, nothing is shown.
        if (!(activity instanceof AppCompatActivity) || getView() == null) {
            return;
        }
        // Every action applies to the whole conversation, not only the tapped message.
        final Collection<Conversation> target = Conversation.listOf(mConversation);
        final RIQConversationViewActionMenu menu = new RIQConversationViewActionMenu(activity, null);
        menu.setBackgroundColor(Color.WHITE);
        // A focusable popup at full width, shown at the bottom of the page. Each action dismisses
        // it before doing its work.
        final PopupWindow popup = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.bind(mFolder, new RIQConversationViewActionMenu.Listener() {
            @Override
            public void onMenuMarkUnreadClick() {
                popup.dismiss();
                ((ControllableActivity) activity).getConversationUpdater()
                        .markConversationsRead(target, false, false);
                activity.onBackPressed();
            }

            @Override
            public void onMenuMoveToFolderClick() {
                popup.dismiss();
                // The move dialog uses the platform fragment manager, while the snooze dialog
                // below uses the support one.
                FolderSelectionDialog.getInstance(mAccount, target, false, mFolder, true)
                        .show(activity.getFragmentManager(), null);
            }

            @Override
            public void onMenuSnoozeClick() {
                popup.dismiss();
                // The snooze dialog reports back to the conversation list fragment found by this
                // tag, which must implement SnoozeUpdateListener.
                final androidx.fragment.app.Fragment list = ((AppCompatActivity) activity)
                        .getSupportFragmentManager().findFragmentByTag("tag-conversation-list");
                final SnoozeSelectionDialog dialog =
                        SnoozeSelectionDialog.newInstance(mAccount, target, mFolder);
                dialog.setSnoozeUpdateListener((SnoozeSelectionDialog.SnoozeUpdateListener) list);
                dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), null);
            }
        });
        popup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
    }

    /** The message's body is shown again, with its pictures. */
    @Override
    public void showExternalResources(Message message) {
        // Shows images for this one message, keyed by its From value and its id.
        mAdapter.showImages(message.getFrom(), message.id);
    }

    /** Every message of the sender is shown again, with its pictures. */
    @Override
    public void showExternalResources(String senderEmail) {
        mAdapter.showImages(senderEmail, -1);
    }

    @Override
    public void onShowImagePromptMessage(int itemTextResId) {
        Toast.makeText(getActivity(), itemTextResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShowSalesforceSharingSettingsMessage(String itemText) {
        Toast.makeText(getActivity(), itemText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShowSalesforceRecordsPressed(ConversationMessage message) {
        // Logs this message to the CRM together with all of the conversation's senders.
        SalesforceRecordsByMailActivity.startLogEmail(getActivity(), senders(), message);
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public Folder getFolder() {
        return mFolder;
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }
}
