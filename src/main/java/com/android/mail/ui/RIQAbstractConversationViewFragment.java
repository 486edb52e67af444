package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.InsightsView;
import com.android.mail.browse.MessageCursor;
import com.android.mail.browse.RIQConversationOverlayItem;
import com.android.mail.browse.RIQConversationViewAdapter;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the conversation pager: the messages of a conversation under its subject. When
 * the page is the one the user sees and its messages have loaded, the conversation counts as
 * seen.
 */
public class RIQAbstractConversationViewFragment extends Fragment
        implements ConversationAccountController, AdapterView.OnItemClickListener,
        InsightsByConversationCallbacks, InsightsView.Listener {
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_FOLDER = "folder";
    private static final String ARG_CONVERSATION = "conversation";

    private Account mAccount;
    private Folder mFolder;
    private Conversation mConversation;
    private RIQConversationViewAdapter mAdapter;
    private final List<ConversationMessage> mMessages = new ArrayList<>();
    private final Map<String, List<EmailContent.Insight>> mInsights = new HashMap<>();
    private final DataSetObservable mInsightsObservable = new DataSetObservable();
    private boolean mLoaded;
    private boolean mUserVisible;

    private final ContentObserver mMessagesObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadMessages();
        }
    };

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
        final ListView list = new ListView(inflater.getContext());
        list.setId(R.id.conversation_view_list);
        list.setDivider(null);
        mAdapter = new RIQConversationViewAdapter(inflater.getContext());
        mAdapter.setStarListener(v -> toggleStar());
        mAdapter.setFragmentManager(getFragmentManager());
        mAdapter.setInsightsSource(this, this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMessages();
        if (mConversation != null && mConversation.messageListUri != null) {
            getActivity().getContentResolver().registerContentObserver(
                    mConversation.messageListUri, true, mMessagesObserver);
        }
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(mMessagesObserver);
        }
        super.onDestroyView();
    }

    /** Reads the conversation's messages from the provider and lists them. */
    private void loadMessages() {
        final Activity activity = getActivity();
        if (activity == null || mConversation == null || mConversation.messageListUri == null) {
            return;
        }
        final Cursor cursor = activity.getContentResolver().query(mConversation.messageListUri,
                UIProvider.MESSAGE_PROJECTION, null, null, null);
        if (cursor == null) {
            return;
        }
        final MessageCursor messages = new MessageCursor(cursor);
        mMessages.clear();
        try {
            while (messages.moveToNext()) {
                final ConversationMessage message = messages.getMessage();
                message.setController(this);
                mMessages.add(message);
            }
        } finally {
            messages.close();
        }
        loadInsights(activity);
        mAdapter.setMessages(mConversation, mMessages);
        mLoaded = true;
        onConversationSeenIfVisible();
    }

    /** Reads the insights of the messages, by the message id they were made for. */
    private void loadInsights(Activity activity) {
        mInsights.clear();
        for (ConversationMessage message : mMessages) {
            final String id = message.ewsMessageId != null ? message.ewsMessageId
                    : message.serverId;
            if (id == null || mInsights.containsKey(id)) {
                continue;
            }
            final Cursor cursor = activity.getContentResolver().query(
                    EmailContent.Insight.CONTENT_URI, EmailContent.Insight.CONTENT_PROJECTION,
                    "messageServerId=?", new String[] {id}, null);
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
            mInsights.put(id, insights);
        }
        mInsightsObservable.notifyChanged();
    }

    @Override
    public List<EmailContent.Insight> getInsightsByMessageId(String messageServerId) {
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
        if (getActivity() instanceof AppCompatActivity) {
            InsightBottomSheetDialogFragment.newInstance(insights, message, addressCache)
                    .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mUserVisible = isVisibleToUser;
        onConversationSeenIfVisible();
    }

    private void onConversationSeenIfVisible() {
        final ActivityController controller = getController();
        if (mUserVisible && mLoaded && controller != null) {
            controller.setCurrentConversation(mConversation);
            controller.onConversationSeen();
        }
    }

    private ActivityController getController() {
        final Activity activity = getActivity();
        return activity instanceof ActivityController ? (ActivityController) activity : null;
    }

    private void toggleStar() {
        final Activity activity = getActivity();
        if (!(activity instanceof ControllableActivity) || mConversation == null) {
            return;
        }
        final boolean starred = !mConversation.starred;
        ((ControllableActivity) activity).getConversationUpdater().updateConversation(
                Conversation.listOf(mConversation), "starred", starred);
        mConversation.starred = starred;
        mAdapter.notifyDataSetChanged();
    }

    /** A tap on a folded block unfolds it; on a message, opens or folds it. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final RIQConversationOverlayItem item = mAdapter.getItem(position);
        if (item instanceof RIQConversationViewAdapter.SuperCollapsedBlockItem) {
            mAdapter.expandBlock((RIQConversationViewAdapter.SuperCollapsedBlockItem) item,
                    mMessages);
        } else if (item instanceof RIQConversationViewAdapter.MessageHeaderItem) {
            final RIQConversationViewAdapter.MessageHeaderItem header =
                    (RIQConversationViewAdapter.MessageHeaderItem) item;
            header.setExpanded(!header.isExpanded());
            mAdapter.notifyDataSetChanged();
        }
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
