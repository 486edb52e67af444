/*
 * Renders and drives the header of one message in a conversation: sender, avatar, recipient
 * summary, dates, reply and forward actions, a share button, and optional panels (recipient
 * details, spam warning, image prompt, calendar invite, insights) that are inflated on demand into
 * an extra-content container. The owner calls initialize to supply the address cache, callbacks
 * and data sources, then bind or rebind with a MessageHeaderItem. render copies the message into
 * fields, picks one of three layouts in updateChildVisibility and, unless it is only measuring,
 * registers data-set observers whose callbacks redraw the avatar or re-render the header.
 * Expansion and detail toggles are written back to the shared item and reported to the owner with
 * freshly measured heights so it can resize the matching spacer.
 */
package com.android.mail.browse;

import android.app.FragmentManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.BidiFormatter;

import com.android.email.InsightSyncPreferences;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ContactInfoSource;
import com.android.mail.RIQContactInfo;
import com.android.mail.analytics.Analytics;
import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.perf.Timer;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountTypeUtil;
import com.android.mail.providers.Message;
import com.android.mail.ui.ContactIQLoaderCallbacks;
import com.android.mail.ui.EventInfoLoaderCallbacks;
import com.android.mail.ui.InsightsByConversationCallbacks;
import com.android.mail.ui.RIQCalendarConflictsLoaderCallbacks;
import com.android.mail.ui.RIQContactLoaderCallbacks;
import com.android.mail.ui.RIQCrmInfoLoaderCallbacks;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.StyleUtils;
import com.android.mail.utils.Utils;
import com.android.mail.utils.VeiledAddressMatcher;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.share.ShareSettingsActivity;
import com.calvovik.android.crm.share.SharingStatus;
import com.calvovik.android.data.model.SalesforceCrmCollaborationGroup;
import com.calvovik.android.data.model.SalesforceCrmEventSharingResult;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.SharingMarkerState;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.salesforce.SalesforceSharingSettingsFragment;
import com.calvovik.android.salesforce.SalesforceSharingSettingsLoaderCallbacks;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.android.utils.SimpleAsyncQueryHandler;
import com.calvovik.crmprovider.dto.client.CrmEventSharingResultDTO;
import com.calvovik.tracking.TrackingClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Header view of a single message in a conversation, including the "Show pics | Always"
 * prompt and the InsightsView when they are needed.
 */
public class RIQMessageHeaderView extends RIQSnapHeader implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, ConversationContainer.DetachListener,
        RIQConversationMessageInvite.MessageInviteListener,
        Target, RIQEmailParticipantsView.Listener {

    private static final String LOG_TAG = LogTag.getLogTag();

    /**
     * Filled lazily by getBidiFormatter; once set, the same formatter is reused for every later
     * render, even after a different item is bound.
     */
    private BidiFormatter mBidiFormatter;

    /**
     * Callbacks for interaction with the owner of this header view.
     */
    public interface MessageHeaderViewCallbacks {
        /**
         * Tells the owner the header's newly measured height in pixels so the spacer reserved for
         * it can be resized; called after insight changes, image-prompt changes and detail
         * toggles.
         */
        void setMessageSpacerHeight(RIQConversationViewAdapter.MessageHeaderItem item,
                                    int newSpacerHeight);
        /**
         * Called from toggleExpanded after the item's expanded flag has already been flipped, with
         * the height measured for the new layout.
         */
        void setMessageExpanded(RIQConversationViewAdapter.MessageHeaderItem item,
                                int newSpacerHeight);
        /**
         * Called from toggleMessageDetails with the new details state; the height argument is the
         * header height measured before the details were shown or hidden.
         */
        void setMessageDetailsExpanded(RIQConversationViewAdapter.MessageHeaderItem item,
                                       boolean exp, int newSpacerHeight);

        /**
         * Supplies text that is appended after a blank line to rendering-feedback reports.
         */
        String getMessageTransforms(Message message);
        /**
         * When true, render always shows the image prompt for messages that ask for one, whatever
         * the account's show-images setting is.
         */
        boolean isSecure();

        /**
         * Receives the tapped person's name and email, their CRM id or null when no contact info
         * is cached, and whether the organization is Salesforce.
         */
        void onAvatarImageClick(String senderName, String senderEmail,
                                String contactId, boolean isSalesforceOrg);
        /**
         * Invoked each time the share layout is recomputed, before the share button's visibility
         * is changed.
         */
        void onBeforeShareButtonReady(View view);
        /**
         * Invoked next to the share-button hook, and only for Salesforce organizations.
         */
        void onBeforeProfilePhotoReady(View view);
        void launchEventInfoActivity(String contactId, String[] contactEmails);
        void launchResponseOptionBottomSheet(Uri eventUri, boolean isRSVPIndicated);
        void onButtonEmailReplyClick(ConversationMessage message);
        void onButtonMessageMoreActionClick(ConversationMessage message);
        /**
         * The Message overload is used for a one-time show of this message's images; the String
         * overload receives the sender address after the user picks always show.
         */
        void showExternalResources(Message message);
        void showExternalResources(String senderEmail);
        /**
         * Receives a string resource id to display, such as the confirmation shown after choosing
         * always show images.
         */
        void onShowImagePromptMessage(int itemTextResId);
        /**
         * Receives already-resolved text, used while the Salesforce sharing status is still being
         * fetched.
         */
        void onShowSalesforceSharingSettingsMessage(String itemText);
        void onShowSalesforceRecordsPressed(ConversationMessage message);
        /**
         * Hosts the Salesforce sharing settings dialog; when this returns null the share tap opens
         * nothing.
         */
        FragmentManager getFragmentManager();
    }

    /**
     * Static, so all headers share one value; each constructor overwrites it with the same padding
     * dimension, and setSenderName uses it as the gap beside the reply icon shown for the user's
     * own messages.
     */
    private static int sDrawablePadding;
    /**
     * Pixel sizes used for the letter avatars generated when no photo is available.
     */
    private final int mContactPhotoWidth;
    private final int mContactPhotoHeight;

    /**
     * Item currently shown; null before the first bind and after unbind, which makes isExpanded
     * report true. Since unbind also clears mMessage, taps on an unbound header are ignored.
     */
    private RIQConversationViewAdapter.MessageHeaderItem mMessageHeaderItem;
    // Cached for perf
    private ConversationMessage mMessage;
    // Message id used to look up the insights of this message.
    private String mInsightMessageServerId;

    private View mBorderView;
    private TextView mSenderNameView;
    private TextView mRecipientSummary;
    private TextView mFullDateView;
    private TextView mDateView;
    private TextView mHideDetailsView;
    private TextView mSnippetView;
    private TextView mUpperDateView;

    /**
     * Cleared at the start of each render, so setRecipientSummary writes the summary text once per
     * render and skips later calls such as the one in toggleExpanded.
     */
    private boolean mRecipientSummaryValid;
    private AsyncQueryHandler mQueryHandler;
    private ViewGroup mExpandedDetailsContainer;
    /**
     * Recipient arrays captured in render; they feed both the one-line summary and the expanded
     * recipient sections.
     */
    private String[] mTo;
    private String[] mCc;
    private String[] mBcc;
    private String[] mReplyTo;
    /**
     * Cleared by render; ensureExpandedDetailsView redraws the recipient sections only while this
     * is false, so each render refreshes them at most once.
     */
    private boolean mExpandedDetailsValid;
    private RIQConversationMessageInvite mInviteContainer;
    private SpamWarningView mSpamWarningView;
    private TextView mImagePromptView;
    private ViewGroup mExtraContentView;
    /**
     * Decided in render from the message, the secure flag and the account setting; cleared once
     * the user chooses always show images.
     */
    private boolean mShowImagePrompt;
    private ViewGroup mUpperHeader;
    private RIQMessageHeaderContactBadge mPhotoView;

    /**
     * Snippet after optional makeSnippet flattening and bidi wrapping; null when the message has
     * no snippet.
     */
    private String mSnippet;

    /**
     * Sender's contact info looked up in updateContactInfo; its CRM id is passed along on avatar
     * and profile taps.
     */
    private RIQContactInfo mContactInfo;

    /**
     * Parsed sender address; falls back to the account's own address when the message has no from
     * value, and feeds the title, avatar, spam warning and copy menu.
     */
    private Address mSender;

    /** Loads contact info. */
    private RIQContactLoaderCallbacks mContactInfoSource;

    private ContactIQLoaderCallbacks mContactIQImageSource;

    private RIQCrmInfoLoaderCallbacks mCrmInfoSource;

    private SalesforceSharingSettingsLoaderCallbacks mSalesforceSharingSettingsSource;

    private RIQCalendarConflictsLoaderCallbacks mRIQCalendarConflictsInfoSource;

    private EventInfoLoaderCallbacks mEventInfoSource;
    private InsightsByConversationCallbacks mInsightsInfoSource;

    private ConversationAccountController mAccountController;

    /**
     * Address cache shared with Utils.getAddress, the recipient summary builder, the expanded
     * details sections and the insights view.
     */
    private Map<String, Address> mAddressCache;

    private VeiledAddressMatcher mVeiledMatcher;

    /** Used for resolving a 'me' label to a real name. */
    private final String mMyName;

    private MessageHeaderViewCallbacks mCallbacks;

    /**
     * Record whether the observers below are registered, so render registers each at most once and
     * unbind unregisters only what was registered.
     */
    private boolean mObservingContactInfo;
    private boolean mObservingInsightInfo;

    private TextView mProfileView;

    private RelativeLayout mShareButton;
    private View mReplyButton;
    private View mReplyAllButton;
    private View mForwardButton;
    private TextView mShareText;
    private View mVerticalDivider;
    private View mOverflowButton;
    private View mTitleContainer;
    private View mAttachmentIcon;
    private View mSnapHeaderBottomBorder;

    private View mMoreActionsButton;
    private View mDraftIcon;
    private View mEditDraftButton;
    private boolean mIsDraft = false;


    /**
     * Last Salesforce sharing result fetched for this message, stored even when its response code
     * is not 200; the settings dialog gets a copy of it, and updateSalesforceSharingSettings edits
     * its current status.
     */
    private CrmEventSharingResultDTO mSalesforceEventSharingResult = null;

    /**
     * A change reported by any of the four sources it is registered on (contacts, contact images,
     * CRM info, Salesforce sharing settings) re-runs updateContactInfo, which redraws the avatar
     * and, when expanded, the share layout.
     */
    private final DataSetObserver mContactInfoObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateContactInfo();
        }
    };

    /**
     * Insight changes can add or remove the insights panel and the collapsed indicator, so the
     * whole header is re-rendered and its new height passed to the owner.
     */
    private final DataSetObserver mInsightsInfoObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
            updateSpacerHeight();
        }
    };


    /**
     * When true, updateChildVisibility uses the view-only layout and the image prompt disappears
     * after a one-time show instead of offering always show.
     */
    private boolean mIsViewOnlyMode = false;
    /**
     * Set by setSnappy; snappy headers hide the details block, show the bottom border when
     * expanded, use a plain non-clickable date and skip the text refresh in toggleExpanded.
     */
    private boolean mIsSnappy = false;
    private PopupMenu mPopup;
    private InsightsView mInsightsView;
    private InsightsView.Listener mInsightsViewListener;

    /**
     * Field initializers run after the super constructor returns, so getContext already gives the
     * view's context here; the menu's address is set from the sender in setAddressOnContextMenu.
     */
    private final EmailCopyContextMenu mEmailCopyMenu = new EmailCopyContextMenu(getContext());
    /**
     * End margin applied to the title container only in the collapsed layout; the other two
     * layouts use zero.
     */
    private final int mTitleContainerMarginEnd;
    private AccountTypeUtil mAccountTypeUtil;

    private RIQDefaultSharedPreferences mDefaultSharedPreferences;
    /**
     * Read once at construction; updateContactInfo branches on this cached value, while most other
     * methods ask the preferences again on every call.
     */
    private boolean mIsSalesforceOrg = false;
    /**
     * Computed once in onFinishInflate as activity sharing enabled or Salesforce organization; it
     * gates the share button and share tap for organizations where isCalvoVikOrganization is true.
     */
    private boolean mSharingEnabled;

    private final LayoutInflater mInflater;

    /**
     * Passes -1 as the default style to the three-argument constructor.
     */
    public RIQMessageHeaderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RIQMessageHeaderView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        mMyName = context.getString(R.string.me_object_pronoun);
        Resources res = getResources();
        mContactPhotoWidth = res.getDimensionPixelSize(R.dimen.contact_image_width);
        mContactPhotoHeight = res.getDimensionPixelSize(R.dimen.contact_image_height);
        mTitleContainerMarginEnd = res.getDimensionPixelSize(R.dimen.conversation_view_margin_side);
        mAccountTypeUtil = AccountTypeUtil.getInstance(getContext());
        mDefaultSharedPreferences = RIQDefaultSharedPreferences.getInstance(getContext());
        mIsSalesforceOrg = RIQDefaultSharedPreferences.getInstance(getContext())
                .isSalesforceOrganization();
        sDrawablePadding = context.getResources()
                .getDimensionPixelSize(R.dimen.padding_medium);

    }

    /**
     * Picasso target callback for the avatar requested in updateContactInfo; the bitmap is framed
     * in a bordered circle, and a null bitmap falls back to the letter avatar.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (bitmap != null) {
            mPhotoView.setImageBitmap(ImageUtil.frameBitmapInCircle(getContext(), bitmap,
                    R.dimen.avatar_border_width,
                    R.color.contact_drawable_border_color,0,0 ));
        } else {
            onBitmapFailed(null);
        }
    }

    /**
     * Draws a letter avatar from the current sender's name and address at the contact photo size.
     * It needs mSender to be set, which holds when updateContactInfo started the load, because
     * that method runs only with a known sender.
     */
    @Override
    public void onBitmapFailed(Drawable drawable) {
        mPhotoView.setImageBitmap(ImageUtil.getLetterAvatarBitmap(getContext(),
                mSender.getPersonal(), mSender.getAddress(), mContactPhotoWidth,
                mContactPhotoHeight, R.dimen.tile_letter_font_size,
                R.dimen.avatar_border_width,
                R.color.contact_drawable_border_color, 0, 0));
    }

    /**
     * No placeholder is applied while loading, so the avatar already shown stays in place.
     */
    @Override
    public void onPrepareLoad(Drawable drawable) {

    }

    /**
     * Tap on a recipient chip in the expanded details; the chip's email is looked up in the
     * contact source to get a CRM id, which is null when no contact is cached. Requires the
     * contact source and callbacks to be set.
     */
    @Override
    public void onRecipientChipClick(RIQEmailParticipantsView.RecipientInfo recipient) {
        RIQContactInfo riqContactInfo =
                mContactInfoSource.getContactInfo(recipient.mEmail);
        String contactId = riqContactInfo != null ? riqContactInfo.getCrmId() : null;
        mCallbacks.onAvatarImageClick(recipient.mName, recipient.mEmail, contactId,
                mDefaultSharedPreferences.isSalesforceOrganization());
    }


    /**
     * Looks up the child views and wires their click listeners once, after the layout is inflated
     * and before any bind.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBorderView = findViewById(R.id.message_header_border);
        mUpperHeader = (ViewGroup) findViewById(R.id.upper_header);
        mTitleContainer = findViewById(R.id.title_container);
        mSnapHeaderBottomBorder = findViewById(R.id.snap_header_bottom_border);

        mSenderNameView = (TextView) findViewById(R.id.sender_name);
        mRecipientSummary = (TextView) findViewById(R.id.recipient_summary);
        mFullDateView = (TextView) findViewById(R.id.send_date_full);
        mDateView = (TextView) findViewById(R.id.send_date);
        mHideDetailsView = (TextView) findViewById(R.id.hide_details);
        mSnippetView = (TextView) findViewById(R.id.email_snippet);

        mPhotoView = (RIQMessageHeaderContactBadge) findViewById(R.id.photo);
        mPhotoView.setQuickContactBadge((QuickContactBadge) findViewById(R.id
                .invisible_quick_contact));
        mPhotoView.setOnClickListener(this);

        mShareButton = (RelativeLayout) findViewById(R.id.share_container);
        mShareButton.setOnClickListener(this);


        mShareText = (TextView) mShareButton.findViewById(R.id.share_status);

        mReplyButton = findViewById(R.id.reply);
        mReplyAllButton = findViewById(R.id.reply_all);
        mForwardButton = findViewById(R.id.forward);
        mOverflowButton = findViewById(R.id.overflow);
        mDraftIcon = findViewById(R.id.draft);
        mEditDraftButton = findViewById(R.id.edit_draft);
        mUpperDateView = (TextView) findViewById(R.id.upper_date);
        mAttachmentIcon = findViewById(R.id.attachment);
        mExtraContentView = (ViewGroup) findViewById(R.id.header_extra_content);
        mVerticalDivider = findViewById(R.id.vertical_divider);
        mProfileView = (TextView) findViewById(R.id.profile);
        mInsightIndicator = findViewById(R.id.signals_blue_circle);

        mMoreActionsButton = findViewById(R.id.msg_more);

        mProfileView.setOnClickListener(this);

        // Evaluated only here, so a later preference change does not reach the share button until
        // the view is inflated again.
        mSharingEnabled = mDefaultSharedPreferences.isActivitySharingEnabled() ||
                mDefaultSharedPreferences.isSalesforceOrganization();

        ImageView shareIcon = (ImageView) mShareButton.findViewById(R.id.share);

        // Picks the initial share icon by organization type; for Salesforce with email capture the
        // unknown-status icon is replaced by updateSalesforceSharingSettingsView once a status
        // loads.
        if (mDefaultSharedPreferences.isCalvoVikOrganization()) {
            shareIcon.setImageResource(R.drawable.ic_sharing_24_biscay);
        } else if (mDefaultSharedPreferences.isSalesforceOrganization()) {
            if (SalesforceMetadata.isEmailCaptureEnabled(this.getContext())) {
                shareIcon.setImageResource(R.drawable.sfdc_sharing_status_unknown);
            } else {
                shareIcon.setImageResource(R.drawable.ic_log_to_salesforce_24_biscay);
            }
        }

        // With no item bound yet this only sets the activated state.
        setExpanded(true);

        // Every listed view routes to onClick(View), which dispatches on the view's id.
        registerMessageClickTargets(mReplyButton, mReplyAllButton, mForwardButton, mEditDraftButton,
                mOverflowButton, mUpperHeader, mDateView, mHideDetailsView, mMoreActionsButton);
        mUpperHeader.setOnCreateContextMenuListener(mEmailCopyMenu);
    }

    /**
     * Null entries are skipped so a layout may omit any of these buttons.
     */
    private void registerMessageClickTargets(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Wires every dependency in one call. setEventInfoSource is not part of it and must be called
     * separately before the first invite is shown, because the invite container receives the event
     * source only when it is inflated.
     */
    @Override
    public void initialize(ConversationAccountController controller,
                           Map<String, Address> addressCache, MessageHeaderViewCallbacks callbacks,
                           ContactInfoSource contactSource,
                           ContactIQLoaderCallbacks contactIQImageSource,
                           RIQCrmInfoLoaderCallbacks crmInfoSource,
                           SalesforceSharingSettingsLoaderCallbacks
                           salesforceSharingSettingsSource,
                           RIQCalendarConflictsLoaderCallbacks calendarConflictsSource,
                           VeiledAddressMatcher veiledAddressMatcher,
                           InsightsByConversationCallbacks insightsByConversationCallbacks,
                           InsightsView.Listener insightsViewListener
    ) {

        initialize(controller, addressCache);
        setCallbacks(callbacks);
        setContactInfoSource(contactSource);
        setContactIQImageSource(contactIQImageSource);
        setCrmInfoSource(crmInfoSource);
        setSalesforceSharingSettingsSource(salesforceSharingSettingsSource);

        setRIQCalendarConflictsInfoSource(calendarConflictsSource);
        setVeiledMatcher(veiledAddressMatcher);
        setInsightsInfoSource(insightsByConversationCallbacks);
        setInsightsViewListener(insightsViewListener);
    }

    public void setContactInfoSource(ContactInfoSource source) {
        // The cast throws ClassCastException unless the source is an RIQContactLoaderCallbacks.
        mContactInfoSource = (RIQContactLoaderCallbacks) source;
    }

    public void setContactIQImageSource(ContactIQLoaderCallbacks source) {
        mContactIQImageSource = source;
    }

    public void setCrmInfoSource(RIQCrmInfoLoaderCallbacks source) {
        mCrmInfoSource = source;
    }

    public void setSalesforceSharingSettingsSource(SalesforceSharingSettingsLoaderCallbacks
                                                           source) {
        mSalesforceSharingSettingsSource = source;
    }

    public void setRIQCalendarConflictsInfoSource(RIQCalendarConflictsLoaderCallbacks source) {
        mRIQCalendarConflictsInfoSource = source;
    }

    public void setEventInfoSource(EventInfoLoaderCallbacks source) {
        mEventInfoSource = source;
    }

    public void setInsightsInfoSource(InsightsByConversationCallbacks source) {
        mInsightsInfoSource = source;
    }

    public void setCallbacks(MessageHeaderViewCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void setInsightsViewListener(InsightsView.Listener listener) {
        mInsightsViewListener = listener;
    }

    public void setVeiledMatcher(VeiledAddressMatcher veiledMatcher) {
        mVeiledMatcher = veiledMatcher;
    }

    /**
     * Reports true when nothing is bound, so the setExpanded(true) in onFinishInflate and any call
     * before bind treat the header as expanded.
     */
    public boolean isExpanded() {
        return (mMessageHeaderItem == null) || (mMessageHeaderItem.isExpanded());
    }

    /**
     * Called when the container detaches this header; unbinding stops the observers from
     * refreshing a header that is no longer shown.
     */
    @Override
    public void onDetachedFromParent() {
        unbind();
    }

    /**
     * Clears the bound item and message, then unregisters observers only where render registered
     * them, resetting each flag so the next render registers again.
     */
    @Override
    public void unbind() {
        mMessageHeaderItem = null;
        mMessage = null;

        if (mObservingContactInfo) {
            mContactInfoSource.unregisterObserver(mContactInfoObserver);
            mContactIQImageSource.unregisterObserver(mContactInfoObserver);
            mCrmInfoSource.unregisterObserver(mContactInfoObserver);
            mSalesforceSharingSettingsSource.unregisterObserver(mContactInfoObserver);
            mObservingContactInfo = false;
        }
        if (mObservingInsightInfo) {
            if (mInsightsInfoSource != null) {
                mInsightsInfoSource.unregisterObserver(mInsightsInfoObserver);
                mObservingInsightInfo = false;
            }
        }
    }

    /**
     * Sets only the controller and address cache; the longer overload calls this first.
     */
    public void initialize(ConversationAccountController controller,
                           Map<String, Address> addressCache) {
        mAccountController = controller;
        mAddressCache = addressCache;
    }

    /**
     * Null when no controller has been supplied, so every caller must handle a missing account.
     */
    private Account getAccount() {
        return mAccountController != null ? mAccountController.getAccount() : null;
    }

    /**
     * Binding the same item again only refreshes the share label; a new item is rendered in full.
     * With measureOnly true the header is filled for measuring and then unbound, so the next bind
     * of that same item renders again.
     */
    public void bind(RIQConversationViewAdapter.MessageHeaderItem item, boolean measureOnly) {
        if (mMessageHeaderItem != null && mMessageHeaderItem == item) {
            updateShareIcon();
            return;
        }
        mMessageHeaderItem = item;

        // Update the share icon if necessary.
        updateShareIcon();

        render(measureOnly);
    }

    /**
     * The share label shows only for organizations where isCalvoVikOrganization is true and only
     * when the message's share state is ON; INVISIBLE rather than GONE keeps the label's space in
     * the layout.
     */
    public void updateShareIcon() {
        if (mMessageHeaderItem != null && mMessageHeaderItem.getMessage() != null
                && mDefaultSharedPreferences.isCalvoVikOrganization()) {
            SharingMarkerState messageShareState =
                    SharingStatus.getMessageShareState(mMessageHeaderItem.getMessage());
            if (messageShareState == SharingMarkerState.ON) {
                mShareText.setVisibility(View.VISIBLE);
            } else {
                mShareText.setVisibility(View.INVISIBLE);
            }
        } else {
            mShareText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isBoundTo(RIQConversationOverlayItem item) {
        return item == mMessageHeaderItem;
    }

    /**
     * Re-renders only when this header is still bound to the same item and its activated state
     * differs from the item's expanded flag, as after the item was expanded elsewhere; otherwise
     * nothing changes.
     */
    public void rebind(RIQConversationViewAdapter.MessageHeaderItem item) {
        if (mMessageHeaderItem == null || mMessageHeaderItem != item
                || (isActivated() == isExpanded())) {
            return;
        }
        updateShareIcon();
        render(false);
    }

    @Override
    public void refresh() {
        updateShareIcon();
        render(false /*measureOnly*/);
    }

    public Address getAddress(String addressString) {
        return Utils.getAddress(mAddressCache, addressString);
    }

    /**
     * The adapter's formatter is preferred so headers of one adapter share it; the global instance
     * is used only when no adapter is reachable at the first call.
     */
    private BidiFormatter getBidiFormatter() {
        if (mBidiFormatter == null) {
            RIQConversationViewAdapter adapter =
                    mMessageHeaderItem == null ? null : mMessageHeaderItem.getAdapter();
            if (adapter == null) {
                // Last resort.
                mBidiFormatter = BidiFormatter.getInstance();
            } else {
                mBidiFormatter = adapter.getBidiFormatter();
            }
        }
        return mBidiFormatter;
    }


    /**
     * Update the spacer height if needed and display the view.
     *
     * @param measureOnly only update the spacer, assume the view is already valid
     */
    private void render(boolean measureOnly) {
        // Without a bound item there is nothing to draw; refresh and rebind rely on this guard.
        if (mMessageHeaderItem == null) {
            return;
        }

        final Timer headerTimer = new Timer();
        headerTimer.start("message header render");

        // Invalidating both caches here forces the summary line and the expanded recipient
        // sections to be rebuilt for the new message.
        mRecipientSummaryValid = false;
        mExpandedDetailsValid = false;

        mMessage = mMessageHeaderItem.getMessage();

        // Insights are keyed by ewsMessageId when the message has one, otherwise by its server id.
        mInsightMessageServerId = mMessage.ewsMessageId != null ?
                mMessage.ewsMessageId : mMessage.serverId;

        final Account account = getAccount();
        // A showImages setting of 0 means images are always shown; a missing account counts as not
        // always.
        final boolean alwaysShowImages = account != null && account.settings.showImages == 0;
        // Order of the decision: no prompt when the message does not ask for one; a secure owner
        // always prompts; otherwise the account setting suppresses it. Example: prompt wanted, not
        // secure, showImages 0 gives no prompt; with showImages 1 it gives a prompt.
        if (!mMessage.shouldShowImagePrompt()) {
            mShowImagePrompt = false;
        } else if (mCallbacks.isSecure()) {
            mShowImagePrompt = true;
        } else {
            mShowImagePrompt = !alwaysShowImages;
        }

        // Must come before updateChildVisibility, which chooses the layout from isExpanded.
        setExpanded(mMessageHeaderItem.isExpanded());

        mMessage.getFromAddresses();
        mTo = mMessage.getToAddresses();
        mCc = mMessage.getCcAddresses();
        mBcc = mMessage.getBccAddresses();
        mReplyTo = mMessage.getReplyToAddresses();

        // Any nonzero draftType counts as a draft; drafts show a draft icon instead of the avatar
        // and hide the reply actions.
        mIsDraft = mMessage.draftType != 0;

        mSendingState = mMessage.sendingState;

        // A message without a from value is attributed to the account itself, or to an empty
        // address string when there is no account.
        String fromString = mMessage.getFrom();
        if (TextUtils.isEmpty(fromString)) {
            fromString = account != null ? account.getEmailAddress() : "";
        }
        mSender = getAddress(fromString);
        updateChildVisibility();

        // Drafts and messages with a nonzero sending state have their raw snippet flattened by
        // makeSnippet first; other snippets are used as stored. The result is then bidi-wrapped
        // for mixed-direction text.
        if (mIsDraft || mSendingState != 0) {
            mSnippet = makeSnippet(mMessage.snippet);
        } else {
            mSnippet = mMessage.snippet;
        }
        mSnippet = mSnippet == null ? null : getBidiFormatter().unicodeWrap(mSnippet);

        setSenderName();
        setRecipientSummary();
        setDateText();
        mSnippetView.setText(mSnippet);
        setAddressOnContextMenu();
        if (mUpperDateView != null) {
            mUpperDateView.setText(mMessageHeaderItem.getTimestampShort());
        }

        // A measure-only pass drops the binding right away, so no observers stay registered for a
        // header that was only sized.
        if (measureOnly) {
            unbind();
        } else {
            // Otherwise the avatar is updated now and the same observer is registered once on all
            // four contact-related sources, so a change in any of them redraws the avatar. These
            // four sources must be non-null here.
            updateContactInfo();
            if (!mObservingContactInfo) {
                mContactInfoSource.registerObserver(mContactInfoObserver);
                mContactIQImageSource.registerObserver(mContactInfoObserver);
                mCrmInfoSource.registerObserver(mContactInfoObserver);
                mSalesforceSharingSettingsSource.registerObserver(mContactInfoObserver);

                mObservingContactInfo = true;
            }

            // The insights source is optional; without it no insight observer is registered.
            if (mInsightsInfoSource != null && !mObservingInsightInfo) {
                mInsightsInfoSource.registerObserver(mInsightsInfoObserver);

                mObservingInsightInfo = true;
            }
        }

        headerTimer.pause("message header render");
    }

    /**
     * The long-press copy menu on the upper header copies the sender's address; it keeps its
     * previous address when there is no sender.
     */
    private void setAddressOnContextMenu() {
        if (mSender != null) {
            mEmailCopyMenu.setAddress(mSender.getAddress());
        }
    }

    /**
     * Measures the header, stores the height on the item and tells the owner; the item must be
     * bound or this throws.
     */
    private void updateSpacerHeight() {
        final int messageHeaderHeight = measureHeight();
        mMessageHeaderItem.setHeight(messageHeaderHeight);
        if (mCallbacks != null) {
            mCallbacks.setMessageSpacerHeight(mMessageHeaderItem, messageHeaderHeight);
        }
    }

    /**
     * Measuring needs the parent's constraints; a detached header logs an error with a stack trace
     * and reports its last laid-out height instead.
     */
    private int measureHeight() {
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            LogUtils.e(LOG_TAG, new Error(), "Unable to measure height of detached header");
            return getHeight();
        }

        // Delegates to Utils.measureViewHeight with the parent.
        return Utils.measureViewHeight(this, parent);
    }

    /**
     * Copied from the message in render; getHeaderTitle maps -1 to the failed text, 4 to the
     * retrying text, 1 or 2 to the sending text, and every other value to the draft text or the
     * sender name.
     */
    private int mSendingState;
    /**
     * Indicator shown only in the collapsed layout, when insights exist for this message and the
     * AI-powered inbox setting is on.
     */
    private View mInsightIndicator;

    /**
     * Sending state wins over draft state: a draft whose state is -1 shows the failed text. For
     * other messages the sender is compared against the message account's address, so the user's
     * own messages get the you-sent text.
     */
    private CharSequence getHeaderTitle() {
        CharSequence senderInfo;
        switch (mSendingState) {
            case -1:
                senderInfo = getResources().getString(R.string.message_failed);
                break;
            case 4:
                senderInfo = getResources().getString(R.string.message_retrying);
                break;
            case 1:
            case 2:
                senderInfo = getResources().getString(R.string.sending);
                break;
            default:
                if (mIsDraft) {
                    senderInfo = SendersView.getSingularDraftString(getContext());
                } else {
                    final Account account = mMessage.getAccount();
                    String accountEmail = account != null ? account.getEmailAddress() : null;
                    senderInfo = getBidiFormatter().unicodeWrap(
                            getSenderName(getContext(), mSender, accountEmail));
                }
        }
        return senderInfo;
    }

    /**
     * When the title equals the you-sent string, a reply icon is drawn at the start of the name
     * with the shared padding; otherwise any icon and padding are cleared.
     */
    private void setSenderName() {
        CharSequence title = getHeaderTitle();
        mSenderNameView.setText(getHeaderTitle());

        if (TextUtils.equals(title, getContext().getString(R.string.you_sent))) {
            mSenderNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_reply_16_kasmir, 0, 0, 0);
            mSenderNameView.setCompoundDrawablePadding(sDrawablePadding);
        } else {
            mSenderNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0);
            mSenderNameView.setCompoundDrawablePadding(0);
        }
    }

    /**
     * The summary text is built once per item and cached on it, so a re-render of the same item
     * reuses it; the account address is used to recognise the user among the recipients.
     */
    private void setRecipientSummary() {
        if (!mRecipientSummaryValid) {
            final String meUserString;
            if (mMessageHeaderItem.recipientSummaryText == null) {
                final Account account = getAccount();
                meUserString = account != null ? account.getEmailAddress() : "";
                mMessageHeaderItem.recipientSummaryText = getRecipientSummaryText(getContext(),
                        meUserString, mMyName, mTo, mCc, mBcc, mAddressCache, mVeiledMatcher,
                        getBidiFormatter());
            }
            mRecipientSummary.setText(mMessageHeaderItem.recipientSummaryText);
            mRecipientSummaryValid = true;
        }
    }

    /**
     * Snappy headers show a plain long timestamp and drop the date's click listener; otherwise the
     * date is HTML with a view-details link, made tappable by LinkMovementMethod, with underlines
     * and URLs stripped. The hide-details and full-date texts are set in both cases.
     */
    private void setDateText() {
        if (mIsSnappy) {
            mDateView.setText(mMessageHeaderItem.getTimestampLong());
            mDateView.setOnClickListener(null);
        } else {
            mDateView.setMovementMethod(LinkMovementMethod.getInstance());
            mDateView.setText(Html.fromHtml(getResources().getString(
                    R.string.date_and_view_details, mMessageHeaderItem.getTimestampLong())));
            StyleUtils.stripUnderlinesAndUrl(getContext(), mDateView);
        }

        mHideDetailsView.setMovementMethod(LinkMovementMethod.getInstance());
        mHideDetailsView.setText(Html.fromHtml(getResources().getString(
                R.string.time_and_hide_details, mMessageHeaderItem.getTimestampFullTime())));
        StyleUtils.stripUnderlinesAndUrl(getContext(), mHideDetailsView);

        mFullDateView.setText(getContext().getString(
                R.string.conversation_view_message_date_in_expanded_mode,
                mMessageHeaderItem.getTimestampFullDate()));
    }

    /**
     * Clean up the sender name.
     */
    private static String getSenderName(Context context, Address sender, String account) {
        // A missing sender yields an empty name.
        if (sender == null) {
            return "";
        }
        // Both addresses are upper-cased, so the match ignores case and the you-sent text is
        // returned for the user's own address in any capitalisation. Otherwise the personal name
        // is returned, or the bare address when that name is empty.
        if (account != null &&
                TextUtils.equals(account.toUpperCase(), sender.getAddress().toUpperCase())) {
            return context.getString(R.string.you_sent);
        }
        return TextUtils.isEmpty(sender.getPersonal()) ? sender.getAddress() : sender.getPersonal();
    }

    /**
     * Null views are skipped so layouts lacking an optional child do not throw.
     */
    private static void setChildVisibility(int visibility, View... children) {
        for (View v : children) {
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Keeps the view's activated state and the item's expanded flag equal; rebind compares the two
     * to detect a change made elsewhere.
     */
    private void setExpanded(boolean expanded) {
        setActivated(expanded);
        if (mMessageHeaderItem != null) {
            mMessageHeaderItem.setExpanded(expanded);
        }
    }

    /**
     * Picks one of three layouts: view-only, expanded or super-collapsed. Overflow and share start
     * hidden, and only the expanded layout can show share again through updateSharingLayout. The
     * message's account and its AccountManager account must both be non-null, since the account
     * type is read first.
     */
    private void updateChildVisibility() {
        setChildVisibility(View.GONE, mOverflowButton, mShareButton);
        final Account account = mMessage.getAccount();
        final String mimeType = account.getAccountManagerAccount().type;

        if (mIsViewOnlyMode) {
            // VIEW ONLY MODE
            // SHOW:
            // -PHOTO
            // -SENDER NAME
            // -VIEW PROFILE
            // HIDE:
            // -SNIPPET
            // -TOP DATE
            // -ATTACHMENT ICON
            // -REPLY
            // -REPLY ALL
            // -FORWARD
            // -OVERFLOW
            setMessageDetailsVisibility(View.VISIBLE);
            setChildVisibility(View.GONE, mSnapHeaderBottomBorder);

            setChildVisibility(View.GONE, mReplyButton, mReplyAllButton, mForwardButton,
                    mOverflowButton, mDraftIcon, mEditDraftButton, mAttachmentIcon,
                    mUpperDateView, mSnippetView, mInsightIndicator
            );
            setChildVisibility(View.VISIBLE, mPhotoView, mVerticalDivider, mProfileView);
            setChildMarginEnd(mTitleContainer, 0);

        } else if (isExpanded()) {

            // Snappy expanded headers hide the details block and show the bottom border;
            // non-snappy ones show details and hide the border.
            boolean snappy = isSnappy();
            setMessageDetailsVisibility(snappy ? View.GONE : View.VISIBLE);
            setChildVisibility(snappy ? View.VISIBLE : View.GONE, mSnapHeaderBottomBorder);
            int photoVisibility = View.VISIBLE;
            int draftIconVis = View.GONE;
            // Drafts trade the avatar and forward button for the draft icon and edit button.
            if (mIsDraft) {
                photoVisibility = View.GONE;
                draftIconVis = View.VISIBLE;
            }
            // EXPANDED MODE
            // SHOW:
            // -PHOTO (depending on mIsDraft)
            // -SENDER NAME
            // -REPLY/-REPLY ALL
            // -FORWARD
            // -VIEW PROFILE
            // HIDE:
            // -SNIPPET
            // -TOP DATE
            // -ATTACHMENT ICON
            setReplyOrReplyAllVisible();
            setChildVisibility(photoVisibility, mPhotoView, mForwardButton);
            setChildVisibility(draftIconVis, mDraftIcon, mEditDraftButton);
            setChildVisibility(View.VISIBLE, mVerticalDivider, mProfileView);
            setChildVisibility(View.GONE, mAttachmentIcon, mUpperDateView, mSnippetView,
                    mInsightIndicator);

            // Recomputes share visibility from organization and account type, undoing the GONE set
            // at the top.
            updateSharingLayout(mimeType);

            setChildMarginEnd(mTitleContainer, 0);

        } else {
            setMessageDetailsVisibility(View.GONE);
            setChildVisibility(View.GONE, mSnapHeaderBottomBorder);

            // Super-collapsed mode
            // SHOW:
            // -SENDER NAME
            // -SNIPPET
            // -TOP DATE
            // MAYBE SHOW :
            // -ATTACHMENT ICON (if the message has an attachment)
            // -PHOTO (depending on mIsDraft)
            // HIDE:
            // -REPLY/-REPLY ALL
            // -FORWARD
            // -OVERFLOW
            // -VIEW PROFILE

            setChildVisibility(View.VISIBLE, mSnippetView, mUpperDateView);

            // Show the insights indicator when this message has insights
            if (mInsightsInfoSource != null &&
                    mInsightsInfoSource.getInsightsByMessageId(mInsightMessageServerId) != null &&
                    InsightSyncPreferences.isAiPoweredInboxEnabled(getContext())) {
                setChildVisibility(View.VISIBLE, mInsightIndicator);
            } else {
                setChildVisibility(View.GONE, mInsightIndicator);
            }

            setChildVisibility(View.GONE, mEditDraftButton, mReplyButton, mReplyAllButton,
                    mForwardButton, mOverflowButton, mRecipientSummary,
                    mDateView, mHideDetailsView, mVerticalDivider, mProfileView, mFullDateView);
            // The attachment icon appears only in this layout, and only when the message has
            // attachments.
            setChildVisibility(mMessage.hasAttachments ? View.VISIBLE : View.GONE,
                    mAttachmentIcon);

            if (mIsDraft) {
                setChildVisibility(View.VISIBLE, mDraftIcon);
                setChildVisibility(View.GONE, mPhotoView);
            } else {
                setChildVisibility(View.GONE, mDraftIcon);
                setChildVisibility(View.VISIBLE, mPhotoView);
            }

            setChildMarginEnd(mTitleContainer, mTitleContainerMarginEnd);
        }

        // The top border is hidden when the item above is super-collapsed; without an adapter it
        // stays visible.
        RIQConversationViewAdapter adapter = mMessageHeaderItem.getAdapter();
        if (adapter != null) {
            mBorderView.setVisibility(adapter.isPreviousItemSuperCollapsed(mMessageHeaderItem) ?
                    View.GONE : View.VISIBLE);
        } else {
            mBorderView.setVisibility(View.VISIBLE);
        }

        requestLayout();
    }

    /**
     * Determine which of the reply/reply all options we should show based
     * on the user preference.
     */
    private void setReplyOrReplyAllVisible() {
        if (mIsDraft) {
            // there's no option on drafts
            setChildVisibility(View.GONE, mReplyButton);
            setChildVisibility(View.GONE, mReplyAllButton);

        } else if (mOverflowButton == null) {
            // show both
            setChildVisibility(View.VISIBLE, mReplyButton);
            setChildVisibility(View.VISIBLE, mReplyAllButton);

        } else {
            final Account account = getAccount();

            boolean showReplyAll = false;
            if (account != null) {
                // A reply behavior of 1 selects reply all; any other value or a missing account
                // selects plain reply, so exactly one of the two shows.
                final int savedBehavior = account.settings.replyBehavior;
                showReplyAll = (savedBehavior == 1);
            }

            setChildVisibility(showReplyAll ? View.GONE : View.VISIBLE, mReplyButton);
            setChildVisibility(showReplyAll ? View.VISIBLE : View.GONE, mReplyAllButton);
        }
    }


    /**
     * The child's layout params must be MarginLayoutParams or the cast throws; setting them back
     * makes the new margin take effect.
     */
    private static void setChildMarginEnd(View child, int end) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        p.setMarginEnd(end);
        child.setLayoutParams(p);
    }

    /**
     * Names are added in to, cc, bcc order and share a single limit of 50 names across all three
     * lists.
     */
    static CharSequence getRecipientSummaryText(Context context, String meUserText,
                                                String myNameText,
                                                String[] to, String[] cc, String[] bcc,
                                                Map<String, Address> addressCache,
                                                VeiledAddressMatcher matcher,
                                                BidiFormatter bidiFormatter) {
        // Show names for TO, CC and BCC recipients.
        final RecipientListsBuilder recipients = new RecipientListsBuilder(
                context, meUserText, myNameText, addressCache, matcher, bidiFormatter);

        recipients.append(to);
        recipients.append(cc);
        recipients.append(bcc);

        return recipients.build();
    }

    /**
     * Updates contact image display.
     * <p>
     * Must only be executed on the main thread.
     */
    private void updateContactInfo() {
        // Runs only when a contact source exists, a Salesforce organization also has an image
        // source, and a sender is known; otherwise the default avatar and description are shown.
        if (mContactInfoSource != null
                && (!mIsSalesforceOrg || mContactIQImageSource != null) && mSender != null) {
            String photoDesc =
                    getResources().getString(R.string.contact_info_string,
                            !TextUtils.isEmpty(mSender.getPersonal()) ?
                                    mSender.getPersonal() : mSender.getAddress());
            mPhotoView.setContentDescription(photoDesc);

            final String senderEmail = mSender.getAddress();
            // The contact URI is preferred for the badge; without one, or without contact info,
            // the badge resolves the sender by email.
            mContactInfo = mContactInfoSource.getContactInfo(senderEmail);
            if (mContactInfo != null) {
                // A contact was found for the sender.
                if (mContactInfo.contactUri != null) {
                    mPhotoView.assignContactUri(mContactInfo.contactUri);
                } else {
                    mPhotoView.assignContactFromEmail(senderEmail, true);
                }
            } else {
                mPhotoView.assignContactFromEmail(senderEmail, true);
            }

            // Load the avatar image if necessary.
            if (mIsSalesforceOrg) {
                // Salesforce organizations take the avatar from the image source: the returned
                // path gets a leading slash, is turned into a web URL by NetworkUtil.getWebUrl,
                // and Picasso loads it at the avatar size into this view, which then gets
                // onBitmapLoaded or onBitmapFailed. Example: a path p/1.png becomes /p/1.png
                // before getWebUrl. A null URL gives a letter avatar at once.
                String url = mContactIQImageSource.getContactIQImageUrl(senderEmail);
                if (url != null) {
                    // Ensure that the address is absolute or Picasso will not load the image
                    if (!url.startsWith("/")) {
                        url = "/" + url;
                    }
                    url = NetworkUtil.getWebUrl(url);

                    final int width = getContext().getResources().getDimensionPixelSize(
                            R.dimen.contact_image_width);
                    final int height = getContext().getResources().getDimensionPixelSize(
                            R.dimen.contact_image_height);
                    Picasso.with(getContext()).load(url).resize(width, height)
                            .into(this);
                } else {
                    mPhotoView.setImageBitmap(ImageUtil.getLetterAvatarBitmap(getContext(),
                            mSender.getPersonal(), senderEmail, mContactPhotoWidth,
                            mContactPhotoHeight, R.dimen.tile_letter_font_size,
                            R.dimen.avatar_border_width,
                            R.color.contact_drawable_border_color, 0, 0));
                }
            } else {
                // Other organizations use the contact's cached photo in a bordered circle, or a
                // letter avatar from the sender's name and address.
                if (mContactInfo != null && mContactInfo.photo != null) {
                    mPhotoView.setImageBitmap(ImageUtil.frameBitmapInCircle(getContext(),
                            mContactInfo.photo, R.dimen.avatar_border_width,
                            R.color.contact_drawable_border_color, 0, 0));
                } else {
                    mPhotoView.setImageBitmap(ImageUtil.getLetterAvatarBitmap(getContext(),
                            mSender.getPersonal(), senderEmail, mContactPhotoWidth,
                            mContactPhotoHeight, R.dimen.tile_letter_font_size,
                            R.dimen.avatar_border_width,
                            R.color.contact_drawable_border_color, 0, 0));
                }
            }

            // The share layout is refreshed on every contact data change, but only while expanded,
            // since the other layouts keep the share button hidden.
            final Account account = mMessage.getAccount();
            String mimeType = account != null ? account.getAccountManagerAccount().type : null;

            if (isExpanded()) {
                updateSharingLayout(mimeType);
            }

            requestLayout();
        } else {
            // Fallback to default avatar.
            mPhotoView.setImageToDefault();
            mPhotoView.setContentDescription(
                    getResources().getString(R.string.contact_info_string_default));
        }
    }

    /**
     * Owner hooks run before visibility changes. Salesforce organizations show share for
     * non-drafts; with email capture they also log and load the sharing status icon. Drafts hide
     * it, and organizations of neither checked type never show it.
     */
    private void updateSharingLayout(String mimeType) {
        if (mCallbacks != null) {
            mCallbacks.onBeforeShareButtonReady(mShareButton);
            if (mDefaultSharedPreferences.isSalesforceOrganization()) {
                mCallbacks.onBeforeProfilePhotoReady(mPhotoView);
            }
        }

        if (mDefaultSharedPreferences.isSalesforceOrganization()) {
            if (!mIsDraft && SalesforceMetadata.isEmailCaptureEnabled(this.getContext())) {
                setChildVisibility(View.VISIBLE, mShareButton);
                TrackingClient.logEvent("salesforce_activity_iq_is_enabled", "message_header");
                updateSalesforceSharingSettingsView();
            } else if (!mIsDraft) {
                setChildVisibility(View.VISIBLE, mShareButton);
                TrackingClient.logEvent("salesforce_can_share", "message_header");
            } else {
                setChildVisibility(View.GONE, mShareButton);
            }

        } else if (mDefaultSharedPreferences.isCalvoVikOrganization()) {
            // In CalvoVik orgs, accounts of type com.calvovik.exchange never show share. Other
            // accounts show it only when sharing is enabled.
            if (TextUtils.equals("com.calvovik.exchange", mimeType)) {
                // For other accounts share follows mSharingEnabled, and its analytics event is
                // logged only when shown.
                setChildVisibility(View.GONE, mShareButton);
            } else {
                setChildVisibility(mSharingEnabled ? View.VISIBLE : View.GONE, mShareButton);
                if (mSharingEnabled) {
                    TrackingClient.logEvent("riq_can_share", "message_header");
                }
            }
        } else {
            setChildVisibility(View.GONE, mShareButton);
        }
    }

    /**
     * Gmail accounts are looked up by server id and others by message id, matching the id type
     * sent to the settings dialog. No source, no account, a missing result or an HTTP code other
     * than 200 leaves the icon and tag untouched.
     */
    private void updateSalesforceSharingSettingsView() {
        String messageId;
        Account account = getAccount();
        if (mSalesforceSharingSettingsSource == null || account == null) {
            return;
        }

        messageId = (mAccountTypeUtil.isGmailAccount(account)) ? mMessage.serverId
                : mMessage.messageId;

        mSalesforceEventSharingResult =
                mSalesforceSharingSettingsSource.getEventSharingResultByMessageId(messageId);
        if (mSalesforceEventSharingResult == null
                || mSalesforceEventSharingResult.getHttpResponseCode() != 200) {
            return;
        }

        // The unknown icon remains for a supported status outside the three handled values. An
        // unsupported status leaves both icon and tag as they were.
        int sharingStatusRes = R.drawable.sfdc_sharing_status_unknown;
        if (mSalesforceSharingSettingsSource
                .isSharingStatusSupported(mSalesforceEventSharingResult.getCurrentStatus())) {
            switch (mSalesforceEventSharingResult.getCurrentStatus()) {
                case "EVERYONE":
                    sharingStatusRes = R.drawable.ic_activity_iq_everyone_28;
                    break;
                case "MY_GROUPS":
                    sharingStatusRes = R.drawable.ic_activity_iq_groups_28;
                    break;
                case "ONLY_ME":
                    sharingStatusRes = R.drawable.ic_activity_iq_onlyme_28;
                    break;
            }


            ((ImageView) mShareButton
                    .findViewById(R.id.share))
                    .setImageResource(sharingStatusRes);

            // The tag stores the raw status so onClick can tell whether a status has loaded; an
            // empty or null tag means it is still being fetched.
            mShareButton.setTag(mSalesforceEventSharingResult.getCurrentStatus());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The popup menu doesn't overlay this view, so we must manually dismiss
        mPopup.dismiss();

        // Routes the menu item's id through the same dispatch as view taps, with no view.
        return onClick(null /* view */, item.getItemId());
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id.
        onClick(v, v.getId());
    }

    /**
     * Returns false when nothing is bound or the id is not recognised. Each handled tap also sends
     * one analytics menu-item event.
     */
    public boolean onClick(View v, int id) {
        if (mMessage == null) {
            // ignore
            LogUtils.i(LOG_TAG, "ignoring message header tap on unbound view");
            return false;
        }

        boolean handled = true;
        switch (id) {
            case R.id.upper_header:
                toggleExpanded();
                break;
            case R.id.share_container:
                // Share taps branch by organization: isCalvoVikOrganization opens share settings
                // only when sharing is enabled; Salesforce with email capture opens the sharing
                // dialog once a status tag exists, or else shows a fetching message; Salesforce
                // without it opens record logging when activity logging is allowed, or an access
                // dialog otherwise.
                if (mDefaultSharedPreferences.isCalvoVikOrganization()) {
                    // RIQ
                    if (mSharingEnabled) {
                        TrackingClient.logClick("riq_share", "message_header");
                        ShareSettingsActivity.start(getContext(), mMessage.uri);
                    }
                } else if (mDefaultSharedPreferences.isSalesforceOrganization()) {
                    if (SalesforceMetadata.isEmailCaptureEnabled(this.getContext())) {
                        if (TextUtils.isEmpty((String) mShareButton.getTag())) {
                            TrackingClient.logClick("salesforce_sharing_status_fetching",
                                    "message_header");
                            if (mCallbacks != null) {
                                String message = getContext()
                                        .getString(R.string.salesforce_sharing_status_fetching);
                                mCallbacks.onShowSalesforceSharingSettingsMessage(message);
                            }
                        } else {
                            TrackingClient.logClick("salesforce_sharing_settings_dialog",
                                    "message_header");
                            // The dialog needs a fragment manager, the sharing source and a loaded
                            // result; if any is missing the tap is consumed without opening
                            // anything.
                            if (mCallbacks != null && mCallbacks.getFragmentManager() != null &&
                                    mSalesforceSharingSettingsSource != null &&
                                    mSalesforceEventSharingResult != null) {
                                Account account = getAccount();

                                String dataSourceId = DataSourceManager
                                        .getDataSourceIdForAccount(getContext(), account);
                                // The id type matches updateSalesforceSharingSettingsView's choice
                                // of server id for Gmail and message id otherwise.
                                String messageIdType = mAccountTypeUtil.isGmailAccount(account)
                                        ? "GMAIL_MESSAGE_ID"
                                        : "MIME_MESSAGE_ID";

                                // we want a copy
                                final HashMap<String, Boolean> availableSharingOptions =
                                        new HashMap<>();
                                if (mSalesforceSharingSettingsSource.getSharingAvailableOptions() !=
                                        null) {
                                    availableSharingOptions.putAll(
                                            mSalesforceSharingSettingsSource
                                                    .getSharingAvailableOptions());
                                }

                                // we want a copy
                                ArrayList<SalesforceCrmCollaborationGroup> activityCollaborationGroups =
                                        null;
                                // Groups stay null when the source has none, so the fragment
                                // receives null rather than an empty list.
                                if (mSalesforceSharingSettingsSource.getActivityGroups() != null &&
                                        !mSalesforceSharingSettingsSource.getActivityGroups()
                                                .isEmpty()) {
                                    activityCollaborationGroups =
                                            SalesforceCrmCollaborationGroup
                                                    .convertCrmCollaborationGroupList(
                                                            mSalesforceSharingSettingsSource
                                                                    .getActivityGroups().values());
                                }

                                // The sharing result is wrapped in a new
                                // SalesforceCrmEventSharingResult, and this header is set as the
                                // fragment's host view.
                                SalesforceSharingSettingsFragment fragment =
                                        SalesforceSharingSettingsFragment
                                                .newInstance(mDefaultSharedPreferences
                                                                .getOrganizationId(),
                                                        dataSourceId,
                                                        messageIdType,
                                                        availableSharingOptions,
                                                        activityCollaborationGroups,
                                                        new SalesforceCrmEventSharingResult(
                                                                mSalesforceEventSharingResult));
                                fragment.setHostView(this);
                                fragment.show(mCallbacks.getFragmentManager(),
                                        "salesforce-sharing-settings-fragment");

                            }
                        }
                    } else {
                        TrackingClient.logClick("salesforce_share", "message_header");
                        if (mCallbacks != null
                                && SalesforceMetadata.canLogActivity(this.getContext())) {
                            mCallbacks.onShowSalesforceRecordsPressed(mMessage);
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.access_to_salesforce_data_not_available)
                                    .setMessage(R.string.salesforce_unable_to_read_write_fields)
                                    .setPositiveButton(R.string.close, null)
                                    .show();
                        }
                    }
                }
                break;
            // Tapping the date, the hide link or the expanded details block toggles the details.
            case R.id.details_expanded_content:
            case R.id.hide_details:
            case R.id.send_date:
                toggleMessageDetails();
                break;
            // menu_reply starts a reply directly, while the reply button hands the message to the
            // owner.
            case R.id.menu_reply:
                TrackingClient.logEvent("btn_reply", "message_header");
                RIQComposeActivity.reply(getContext(), getAccount(), mMessage, 0, 0L);
                break;
            case R.id.reply:
                TrackingClient.logEvent("btn_reply_menu", "message_header");
                mCallbacks.onButtonEmailReplyClick(mMessage);
                break;
            case R.id.reply_all:
                TrackingClient.logEvent("btn_reply_all", "message_header");
                RIQComposeActivity.replyAll(getContext(), getAccount(), mMessage, 0, 0L);
                break;
            case R.id.forward:
                TrackingClient.logEvent("btn_forward", "message_header");
                RIQComposeActivity.forward(getContext(), getAccount(), mMessage);
                break;
            case R.id.msg_more:
                TrackingClient.logEvent("btn_msg_more", "message_header");
                mCallbacks.onButtonMessageMoreActionClick(mMessage);
                break;
            case R.id.edit_draft:
                RIQComposeActivity.editDraft(getContext(), getAccount(), mMessage);
                break;
            case R.id.profile:
            // Profile and photo taps report the sender with the CRM id from the last contact
            // lookup, or null when there was none.
            case R.id.photo:
                TrackingClient.logClick("person_icon", "message_header");

                final String senderName = mSender.getPersonal();
                final String senderEmail = mSender.getAddress();
                String contactId = null;
                if (mContactInfo != null) {
                    contactId = mContactInfo.getCrmId();
                }
                mCallbacks.onAvatarImageClick(senderName, senderEmail, contactId,
                        mDefaultSharedPreferences.isSalesforceOrganization());
                break;
            case R.id.show_pictures_text:
                handleShowImagePromptClick(v);
                break;
            // Feedback reports carry the description string, a blank line and the owner's
            // transforms for this message.
            case R.id.report_rendering_problem: {
                String prefix =
                        getContext().getString(R.string.report_rendering_problem_desc);

                RIQComposeActivity.reportRenderingFeedback(
                        getContext(), getAccount(), mMessage,
                        prefix + "\n\n" + mCallbacks.getMessageTransforms(mMessage));
                break;
            }
            case R.id.report_rendering_improvement: {
                String prefix =
                        getContext().getString(R.string.report_rendering_improvement_desc);
                RIQComposeActivity.reportRenderingFeedback(
                        getContext(), getAccount(), mMessage,
                        prefix + "\n\n" + mCallbacks.getMessageTransforms(mMessage));
                break;
            }
            default:
                LogUtils.i(LOG_TAG, "unrecognized header tap: %d", id);
                handled = false;
                break;
        }
        // Analytics fires only for handled taps.
        if (handled && id != R.id.overflow) {
            Analytics.getInstance()
                    .sendMenuItemEvent("menu_item", "message_header", 0L);
        }
        return handled;
    }

    /**
     * Writes a new status into the cached sharing result, if any, and redraws the share icon and
     * tag from it.
     */
    public void updateSalesforceSharingSettings(String currentStatus) {
        if (mSalesforceEventSharingResult != null) {
            mSalesforceEventSharingResult.setCurrentStatus(currentStatus);
        }
        updateSalesforceSharingSettingsView();
    }

    /**
     * Order matters: the expanded flag flips first so updateChildVisibility and measureHeight see
     * the new layout. Snappy headers skip the text refresh. The measured height is stored on the
     * item, which must be bound, and sent to the owner.
     */
    public void toggleExpanded() {
        setExpanded(!isExpanded());
        if (!isSnappy()) {
            setSenderName();
            setRecipientSummary();
            setDateText();
            mSnippetView.setText(mSnippet);
        }
        updateChildVisibility();
        final int measuredHeaderHeight = measureHeight();
        mMessageHeaderItem.setHeight(measuredHeaderHeight);
        if (mCallbacks != null) {
            mCallbacks.setMessageExpanded(mMessageHeaderItem, measuredHeaderHeight);
        }
    }

    /**
     * Marks the header snappy and hides every details panel immediately.
     */
    @Override
    public void setSnappy() {
        mIsSnappy = true;
        hideMessageDetails();
    }

    private boolean isSnappy() {
        return mIsSnappy;
    }

    /**
     * The old height is measured before the change; details expand when the container has never
     * been created or is gone, and collapse otherwise.
     */
    private void toggleMessageDetails() {
        final int oldHeight = measureHeight();
        final boolean newDetailsExpanded =
                mExpandedDetailsContainer == null
                        || mExpandedDetailsContainer.getVisibility() == View.GONE;
        setMessageDetailsExpanded(newDetailsExpanded);
        updateSpacerHeight();
        if (mCallbacks != null) {
            mCallbacks.setMessageDetailsExpanded(mMessageHeaderItem, newDetailsExpanded, oldHeight);
        }
    }

    /**
     * The state is also stored on the item, which setMessageDetailsVisibility reads to restore it
     * after a re-render.
     */
    private void setMessageDetailsExpanded(boolean expand) {
        if (expand) {
            showExpandedDetails();
        } else {
            hideExpandedDetails();
        }
        if (mMessageHeaderItem != null) {
            mMessageHeaderItem.detailsExpanded = expand;
        }
    }

    /**
     * Show or hide the message date and security details and warnings that are associated with the
     * message details when it is fully expanded.
     */
    public void setMessageDetailsVisibility(int visibility) {
        // GONE hides every extra panel and disables the copy menu. Any other value needs a bound
        // item and message: it restores the details state saved on the item, then shows each panel
        // only when its condition holds.
        if (visibility == View.GONE) {
            hideExpandedDetails();
            hideSpamWarning();
            hideShowImagePrompt();
            hideInvite();
            hideInsights();
            mUpperHeader.setOnCreateContextMenuListener(null);
        } else {
            setMessageDetailsExpanded(mMessageHeaderItem.detailsExpanded);
            if (mMessage.spamWarningString == null) {
                hideSpamWarning();
            } else {
                showSpamWarning();
            }
            // If the user already chose to show images once for this item, the prompt switches to
            // the always option; otherwise it offers a one-time show.
            if (mShowImagePrompt) {
                final boolean alreadyShowingImages = mMessageHeaderItem.getShowImages();
                if (alreadyShowingImages) {
                    showImagePromptAlways(true);
                } else {
                    showImagePromptOnce();
                }
            } else {
                hideShowImagePrompt();
            }

            // Insights show only with a source, insights for this message and the AI-powered inbox
            // setting on.
            if (mInsightsInfoSource != null &&
                    mInsightsInfoSource.getInsightsByMessageId(mInsightMessageServerId) != null &&
                    InsightSyncPreferences.isAiPoweredInboxEnabled(getContext())) {
                showInsights();
            } else {
                hideInsights();
            }
            if (mMessage.isFlaggedCalendarInvite()) {
                showInvite();
            } else {
                hideInvite();
            }
            mUpperHeader.setOnCreateContextMenuListener(mEmailCopyMenu);
        }
    }

    /**
     * The insights view is inflated once and appended to the extra-content container; it is
     * rebound on every show with the current insights, listener, message and address cache.
     */
    private void showInsights() {
        if (mInsightsInfoSource == null) {
            return;
        }
        if (mInsightsView == null) {
            mInsightsView = (InsightsView) mInflater.inflate(R.layout.insights_view,
                    this,
                    false /* attachToRoot */);
            mExtraContentView.addView(mInsightsView);
        }
        mInsightsView.bind(
                mInsightsInfoSource.getInsightsByMessageId(mInsightMessageServerId),
                mInsightsViewListener,
                mMessage,
                mAddressCache);

        mInsightsView.setVisibility(View.VISIBLE);
    }

    private void hideInsights() {
        if (mInsightsView != null) {
            mInsightsView.setVisibility(View.GONE);
        }
    }

    private void hideMessageDetails() {
        setMessageDetailsVisibility(View.GONE);
    }

    /**
     * Reverts to the compact state: summary line and short date visible, full date and hide link
     * gone.
     */
    private void hideExpandedDetails() {
        if (mExpandedDetailsContainer != null) {
            mExpandedDetailsContainer.setVisibility(View.GONE);
        }
        // show the summary recipients and hide the full recipients
        mRecipientSummary.setVisibility(View.VISIBLE);

        mFullDateView.setVisibility(View.GONE);
        mDateView.setVisibility(View.VISIBLE);

        mHideDetailsView.setVisibility(View.GONE);
    }

    private void hideInvite() {
        if (mInviteContainer != null) {
            mInviteContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The invite view is inflated once and gets the calendar-conflict and event sources only at
     * that moment. Each show reloads the stored message by id for its meeting info; if none is
     * found the view is neither bound nor made visible.
     */
    private void showInvite() {
        if (mInviteContainer == null) {
            mInviteContainer = (RIQConversationMessageInvite)
                    mInflater.inflate(R.layout.riq_conversation_message_invite,
                            this, false /* attachToParent */);

            mInviteContainer.setRIQCalendarConflictsInfoSource(mRIQCalendarConflictsInfoSource);
            mInviteContainer.setEventInfoSource(mEventInfoSource);

            mExtraContentView.addView(mInviteContainer);
        }
        final EmailContent.Message emailMsg =
                EmailContent.Message.restoreMessageWithId(getContext(), mMessage.getId());
        if (emailMsg != null) {
            mInviteContainer.bind(mMessage, emailMsg.mMeetingInfo, this);
            mInviteContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideShowImagePrompt() {
        if (mImagePromptView != null) {
            mImagePromptView.setVisibility(View.GONE);
        }
    }

    private void showImagePromptOnce() {
        if (mImagePromptView == null) {
            mImagePromptView = (TextView)
                    mInflater.inflate(R.layout.conversation_message_show_pics,
                            this, false);
            mExtraContentView.addView(mImagePromptView);
            mImagePromptView.setOnClickListener(this);
        }
        mImagePromptView.setVisibility(View.VISIBLE);
        mImagePromptView.setText(R.string.show_images);
        // Tag 1 marks the one-time prompt; handleShowImagePromptClick reads it.
        mImagePromptView.setTag(Integer.valueOf(1));
    }

    /**
     * Tag 2 marks the always prompt. With byUser true the prompt view is created and shown first;
     * with false it must already exist, and because its text changed the spacer height is updated.
     */
    private void showImagePromptAlways(boolean byUser) {
        if (byUser) {
            showImagePromptOnce();
        }
        mImagePromptView.setText(R.string.always_show_images);
        mImagePromptView.setTag(Integer.valueOf(2));
        if (!byUser) {
            updateSpacerHeight();
        }

    }

    private void hideSpamWarning() {
        if (mSpamWarningView != null) {
            mSpamWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * The spam view is inflated once and appended; each call fills it from the current message and
     * sender.
     */
    private void showSpamWarning() {
        if (mSpamWarningView == null) {
            mSpamWarningView =
                    (SpamWarningView) mInflater.inflate(
                            R.layout.conversation_message_spam_warning, this, false);
            mExtraContentView.addView(mSpamWarningView);
        }
        mSpamWarningView.showSpamWarning(mMessage, mSender);
    }

    /**
     * Tag 2 stores always-show for the sender through an async query, shows the sender's images,
     * removes the prompt and reports the new height. Tag 1 shows this message's images, records
     * that on the item, then offers always show, or hides the prompt in view-only mode. A null tag
     * does nothing.
     */
    private void handleShowImagePromptClick(View v) {
        final Integer which = ((Integer) v.getTag());
        if (which == null) {
            return;
        }
        switch (which) {
            case 2:
                mMessage.markAlwaysShowImages(getQueryHandler(), 0, null);
                if (mCallbacks != null) {
                    mCallbacks.showExternalResources(mMessage.getFrom());
                }

                mShowImagePrompt = false;
                v.setTag(null);
                v.setVisibility(View.GONE);
                updateSpacerHeight();
                if (mCallbacks != null) {
                    mCallbacks.onShowImagePromptMessage(R.string.always_show_images_toast);
                }

                break;

            case 1:
                if (mCallbacks != null) {
                    mCallbacks.showExternalResources(mMessage);
                }
                if (mMessageHeaderItem != null) {
                    mMessageHeaderItem.setShowImages(true);
                }
                if (mIsViewOnlyMode) {
                    // Don't offer the 'always show images' option in view only mode.
                    hideShowImagePrompt();
                } else {
                    showImagePromptAlways(false);
                }
                break;

        }
    }

    /**
     * Created lazily and reused for later always-show updates.
     */
    private AsyncQueryHandler getQueryHandler() {
        if (mQueryHandler == null) {
            mQueryHandler = new SimpleAsyncQueryHandler(getContext().getContentResolver());
        }
        return mQueryHandler;
    }


    /**
     * The container is added only on first creation, at index 0 so it sits above any spam, image,
     * invite or insights panels already present.
     */
    private void showExpandedDetails() {
        if (ensureExpandedDetailsView()) {
            mExtraContentView.addView(mExpandedDetailsContainer, 0);
        }
        mExpandedDetailsContainer.setVisibility(View.VISIBLE);
        mRecipientSummary.setVisibility(View.GONE);

        mDateView.setVisibility(View.GONE);
        mFullDateView.setVisibility(View.VISIBLE);

        mHideDetailsView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when the container was just inflated, telling the caller to add it.
     * Recipient sections are redrawn whenever render has cleared the valid flag.
     */
    private boolean ensureExpandedDetailsView() {
        final boolean created = (mExpandedDetailsContainer == null);
        if (created) {
            final View v = inflateExpandedDetails(mInflater);
            v.setOnClickListener(this);
            mExpandedDetailsContainer = (ViewGroup) v;
        }
        if (!mExpandedDetailsValid) {

            final Account account = mMessage.getAccount();
            String userAccount = account != null ? account.getEmailAddress() : null;

            renderExpandedDetails(getResources(),
                    mExpandedDetailsContainer, mAddressCache,
                    mVeiledMatcher, mReplyTo, mTo, mCc, mBcc, getBidiFormatter(), this,
                    userAccount);
            mExpandedDetailsValid = true;
        }
        return created;
    }

    /**
     * No parent is given, so the layout's root layout attributes are not applied until the view is
     * added to a container.
     */
    public static View inflateExpandedDetails(LayoutInflater inflater) {
        return inflater.inflate(R.layout.riq_conversation_message_header_details, null, false);
    }

    /**
     * Fills the reply-to, to, cc and bcc sections in that order; each section is hidden when its
     * list is null or empty. The user's address is passed through to each section's bind.
     */
    public static void renderExpandedDetails(Resources res,
                                             View headerView,
                                             Map<String, Address> addressCache,
                                             VeiledAddressMatcher matcher, String[] replyToAddresses,
                                             String[] toAddresses,
                                             String[] ccAddresses, String[] bccAddresses,
                                             BidiFormatter bidiFormatter,
                                             RIQEmailParticipantsView.Listener listener,
                                             String meUserText) {
        renderEmailList(R.id.reply_to_section, res.getString(R.string.replyto_heading),
                replyToAddresses, headerView, addressCache, matcher, bidiFormatter, listener,
                meUserText);
        renderEmailList(R.id.to_section, res.getString(R.string.to_heading_no_space), toAddresses,
                headerView, addressCache, matcher, bidiFormatter, listener,
                meUserText);
        renderEmailList(R.id.cc_section, res.getString(R.string.cc_heading), ccAddresses,
                headerView, addressCache, matcher, bidiFormatter, listener,
                meUserText);
        renderEmailList(R.id.bcc_section, res.getString(R.string.bcc_heading), bccAddresses,
                headerView, addressCache, matcher, bidiFormatter, listener,
                meUserText);
    }

    private static void renderEmailList(int id, String recipientType, String[] addresses,
                                        View headerView, Map<String, Address> addressCache,
                                        VeiledAddressMatcher matcher, BidiFormatter bidiFormatter,
                                        RIQEmailParticipantsView.Listener listener,
                                        String meUserText) {

        final RIQEmailParticipantsView participantsView =
                (RIQEmailParticipantsView) headerView.findViewById(id);

        if (addresses == null || addresses.length == 0) {
            participantsView.setVisibility(View.GONE);
        } else {
            participantsView.setVisibility(View.VISIBLE);
            participantsView.bind(recipientType, addresses, addressCache, matcher, bidiFormatter,
                    listener, meUserText);
        }
    }

    /**
     * Flattens HTML-ish text into a plain one-line snippet of about 100 characters. Each run of
     * whitespace becomes one space, tags are skipped, and a few named entities are decoded. Empty
     * or null input gives null. For example, "Hi&nbsp;<b>there</b>\n\n  you &copy; x" gives "Hi
     * there you &copy; x".
     */
    static String makeSnippet(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        final int maxSnippetLength = 100;
        final StringBuilder snippet = new StringBuilder(maxSnippetLength);
        final StringReader reader = new StringReader(text);
        try {
            int content;
            // The length is checked after each read, so the loop stops once 100 characters are
            // built; an unknown entity written back verbatim can push the total a little past
            // that.
            while ((content = reader.read()) != -1 && snippet.length() < maxSnippetLength) {
                // A run of whitespace becomes one space; the first non-space character after it
                // falls through to the tag and entity checks instead of being lost. Trailing
                // whitespace leaves a trailing space.
                if (Character.isWhitespace(content)) {
                    snippet.append(' ');
                    while (true) {
                        if ((content = reader.read()) == -1) {
                            break;
                        }
                        if (!Character.isWhitespace(content)) {
                            break;
                        }
                    }
                    if (content == -1) {
                        break;
                    }
                }
                if (content == '<') {
                    // Skip html tags.
                    do {
                    } while ((content = reader.read()) != -1 && content != '>');
                    // An unclosed tag ends the snippet where the tag began.
                    if (content == -1) {
                        break;
                    }
                    continue;
                }

                if (content == '&') {
                    // Read html entities.
                    final StringBuilder encoded = new StringBuilder();
                    // Characters up to the semicolon form the entity name. Example: "a & b" has no
                    // semicolon, so " b" is read as the name and written back as "& b".
                    while ((content = reader.read()) != -1 && content != ';') {
                        encoded.append((char) content);
                    }
                    final String encodedStr = encoded.toString();

                    // Example: &amp; gives &, &#39; gives an apostrophe, and &copy; is written
                    // back unchanged.
                    if ("nbsp".equals(encodedStr)) {
                        snippet.append(' ');
                    } else if ("lt".equals(encodedStr)) {
                        snippet.append('<');
                    } else if ("gt".equals(encodedStr)) {
                        snippet.append('>');
                    } else if ("amp".equals(encodedStr)) {
                        snippet.append('&');
                    } else if ("quot".equals(encodedStr)) {
                        snippet.append('"');
                    } else if ("apos".equals(encodedStr) || "#39".equals(encodedStr)) {
                        // Apostrophes seem to be a common convention (like
                        // &nbsp;), though
                        // they aren't valid XML or HTML.
                        snippet.append('\'');
                    } else {
                        // Output the &foo; string verbatim.
                        snippet.append('&');
                        snippet.append(encodedStr);
                        if (content == ';') {
                            snippet.append(';');
                        }
                    }
                    if (content == -1) {
                        break;
                    }
                    continue;
                }
                snippet.append((char)content);
            }
        } catch (IOException e) {
            LogUtils.wtf(LOG_TAG, e, "Really? IOException while reading a freaking string?!? ");
        }

        return snippet.toString();
    }

    /**
     * Joins recipient display names with the localised comma across several append calls and wraps
     * the result in the to-header string.
     */
    private static class RecipientListsBuilder {
        private final Context mContext;
        private final StringBuilder mBuilder = new StringBuilder();
        private final CharSequence mComma;
        private final String mMeEmailAddress;
        private final String mMyName;
        private final Map<String, Address> mAddressCache;
        private final VeiledAddressMatcher mMatcher;
        private final BidiFormatter mBidiFormatter;
        /**
         * Names written so far across all lists, held at or below MAX_RECIPIENT_COUNT. mFirst
         * stays true until the first name is written, so commas go only between names, even across
         * lists.
         */
        int mRecipientCount = 0;
        boolean mFirst = true;

        /** Maximum number of recipients to append to a summary */
        private static final int MAX_RECIPIENT_COUNT = 50;

        public RecipientListsBuilder(Context context, String meUserText, String myNameText,
                                     Map<String, Address> addressCache, VeiledAddressMatcher matcher,
                                     BidiFormatter bidiFormatter) {
            mContext = context;
            mMeEmailAddress = meUserText;
            mMyName = myNameText;
            mComma = context.getText(R.string.enumeration_comma);
            mAddressCache = addressCache;
            mMatcher = matcher;
            mBidiFormatter = bidiFormatter;
        }

        /**
         * Adds up to the remaining allowance. Example: 45 to and 10 cc names add 45, then 5; bcc
         * then has no room and adds none. A null or empty list leaves the count unchanged.
         */
        public void append(String[] senders) {
            final int availableRecipients = MAX_RECIPIENT_COUNT - mRecipientCount;
            final boolean appended = appendRecipients(senders, availableRecipients);
            if (appended) {
                mRecipientCount += Math.min(availableRecipients, senders.length);
            }
        }

        /**
         * @return true if at least one sender was appended
         */
        private boolean appendRecipients(String[] recipients, int availableRecipients) {
            if (recipients != null && recipients.length != 0 && availableRecipients != 0) {
                final int recipientsToAdd = Math.min(availableRecipients, recipients.length);
                for (int i = 0; i < recipientsToAdd; i++) {
                    // Veiled addresses show the personal name, or a generic unknown label when
                    // there is none; the user's own address, matched exactly and case-sensitively,
                    // shows the me label; others show the simplified name.
                    final Address address = Utils.getAddress(mAddressCache, recipients[i]);
                    final String emailAddress = address.getAddress();
                    final String recipientName;
                    // If this address matches the veiled address pattern, show
                    // "known sender" for the address
                    final boolean isVeiled =
                            mMatcher != null && mMatcher.isVeiledAddress(emailAddress);
                    if (isVeiled) {
                        recipientName =
                                TextUtils.isEmpty(address.getPersonal()) ?
                                        mContext.getString(
                                                VeiledAddressMatcher.VEILED_SUMMARY_UNKNOWN) :
                                        address.getSimplifiedName();
                    } else {
                        recipientName = mMeEmailAddress.equals(emailAddress) ?
                                mMyName : address.getSimplifiedName();
                    }
                    if (mFirst) {
                        mFirst = false;
                    } else {
                        mBuilder.append(mComma);
                    }
                    mBuilder.append(mBidiFormatter.unicodeWrap(recipientName));
                }
                return true;
            }
            return false;
        }

        /**
         * The builder is passed as the format argument to the to-header string resource.
         */
        public CharSequence build() {
            return mContext.getString(R.string.to_message_header, mBuilder);
        }
    }

    @Override
    public void launchEventInfoActivity(String eventId, String[] attendees) {
        // Invite listener events are forwarded to the owner; callbacks must already be set.
        mCallbacks.launchEventInfoActivity(eventId, attendees);
    }

    @Override
    public void launchResponseOptionBottomSheet(Uri eventUri, boolean responseOptionIndicated) {
        mCallbacks.launchResponseOptionBottomSheet(eventUri, responseOptionIndicated);
    }
}
