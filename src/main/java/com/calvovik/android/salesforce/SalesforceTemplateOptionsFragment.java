/*
 * Shows a chosen Salesforce email template's name, description, subject and body, and lets the
 * user pick a recipient and a related-to record before the template is rendered with merged
 * fields. Two loaders drive it: loader 0 fetches the template details into mTemplateDetails, and
 * loader 1 asks the server to render the template against the current picks. The host context
 * keeps the picks behind SalesforceTemplateOptionsListener and must also be an RIQFragmentHost for
 * the toolbar. When rendering is not possible or fails, the body is drawn locally from
 * mTemplateDetails with merge fields highlighted rather than filled.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.mail.RIQWebView;
import com.android.mail.RIQWebViewUtil;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.SalesforceRenderTemplateLoader;
import com.calvovik.android.data.loader.SalesforceTemplateDetailsLoader;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmEmailTemplate;
import com.calvovik.android.salesforce.records.form.SalesforcePillView;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmOrderDTO;
import com.calvovik.crmprovider.dto.client.CrmRenderEmailTemplateOptionsDTO;
import com.calvovik.crmprovider.dto.client.CrmSolutionDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own click listener for the picker buttons and pill remove icons, and its own
 * loader callback for both loader ids; each loader result is a Resource whose mStatus selects the
 * branch taken.
 */
public class SalesforceTemplateOptionsFragment extends Fragment
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Resource<CrmEmailTemplateDTO>> {

    /**
     * Captures what lies between a CDATA opening and closing marker; '.' is used without DOTALL,
     * so only sections with no line break inside match. Example: "<![CDATA[<p>Hi</p>]]>" becomes
     * "<p>Hi</p>" after replaceAll("$1").
     */
    private static final Pattern CDATA_PATTERN =
            Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>");
    /**
     * Matches a merge field: one or more '{', optional '!', a group that must contain a dot, then
     * one or more '}'. Group 1 is the field path, so "{!Contact.FirstName}" yields
     * "Contact.FirstName", which callers rewrite as "{Contact.FirstName}".
     */
    private static final Pattern MERGE_FIELD_PATTERN =
            Pattern.compile("\\{+!*([\\(a-zA-Z_.]*\\.[a-zA-Z_,\\)\" ]*)\\}+");

    /**
     * A single span instance reused for every merge field found by formatTemplateSubject.
     */
    private final StyleSpan mBoldItalicSpan = new StyleSpan(Typeface.BOLD_ITALIC);

    /**
     * Template summary passed in through the arguments; onCreate throws if it is absent, so later
     * code reads it without null checks.
     */
    private SalesforceCrmEmailTemplate mTemplate;
    /**
     * Set only when the attached context implements the listener; every use checks for null, and
     * with no listener the picks read as absent and no callbacks fire.
     */
    private SalesforceTemplateOptionsListener mListener;
    /**
     * Result of loader 0. It lives on the fragment, not the view, so a recreated view can redraw
     * from it without reloading; onClick ignores all clicks while it is null.
     */
    private CrmEmailTemplateDTO mTemplateDetails;

    private View mRootView;
    private TextView mTemplateName;
    private TextView mTemplateDescription;
    private TextView mTemplateSubject;
    private RIQWebView mTemplateBodyWebView;
    private TextView mTemplateRecipientLabel;
    private TextView mTemplateRelatedToLabel;

    private View mTemplatePreviewLabel;
    private View mTemplateSubjectLabel;
    private View mTemplateBodyLabel;
    private View mLoadingIndicator;
    private View mTemplateDetailHeader;

    /**
     * Each picker row has a button that opens the picker and a search icon that is made invisible
     * while a pill shows the picked record.
     */
    private View mTemplateRecipientButton;
    private View mRecipientSearch;

    private View mTemplateRelatedToButton;
    private View mRelatedToSearch;

    /**
     * Pills for the picked recipient and related-to record; their remove icons are wired to
     * onClick only in setTemplateDetailsView, once a pick is shown.
     */
    private SalesforcePillView mSalesforceRecipientPillView;
    private SalesforcePillView mSalesforceRelatedToPillView;

    /**
     * Stores the template as a parcelable argument under "template", the key onCreate reads back;
     * fragment arguments survive recreation of the fragment.
     */
    public static SalesforceTemplateOptionsFragment newInstance(
            SalesforceCrmEmailTemplate template) {
        SalesforceTemplateOptionsFragment fragment = new SalesforceTemplateOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("template", template);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is accepted; mListener then stays null and
        // the pick, render and not-found callbacks are skipped.
        if (context instanceof SalesforceTemplateOptionsListener) {
            mListener = (SalesforceTemplateOptionsListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTemplate = getArguments().getParcelable("template");
        }

        // Failing at creation lets onViewCreated, the loaders and onClick dereference mTemplate
        // without checks.
        if (mTemplate == null) {
            // we check if template is available just by being precautious
            throw new IllegalStateException("Template missing");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        TrackingClient.logPageView("SalesforceTemplateOptionsFragment");

        // Views are looked up once and kept in fields; the loader callbacks and the click handler
        // update them later.
        mRootView =
                inflater.inflate(R.layout.fragment_salesforce_template_options, container, false);
        mTemplateName = (TextView) mRootView.findViewById(R.id.sfdc_template_option_name);
        mTemplateDescription =
                (TextView) mRootView.findViewById(R.id.sfdc_template_option_description);
        mTemplateSubject = (TextView) mRootView.findViewById(R.id.sfdc_template_subject);
        mTemplateBodyWebView =
                (RIQWebView) mRootView.findViewById(R.id.sfdc_template_body_web_view);
        mTemplatePreviewLabel = mRootView.findViewById(R.id.sfdc_template_preview);
        mTemplateSubjectLabel = mRootView.findViewById(R.id.sfdc_template_subject_label);
        mTemplateBodyLabel = mRootView.findViewById(R.id.sfdc_template_body_label);
        mLoadingIndicator = mRootView.findViewById(R.id.loading_indicator);
        mTemplateDetailHeader = mRootView.findViewById(R.id.sfdc_template_detail_header);

        mTemplateRecipientButton =
                mRootView.findViewById(R.id.sfdc_template_option_recipient_button);
        mTemplateRecipientButton.setOnClickListener(this);
        mRecipientSearch = mRootView.findViewById(R.id.sfdc_search_icon_recipient);
        mTemplateRecipientLabel =
                (TextView) mRootView.findViewById(R.id.sfdc_template_option_recipient);
        mTemplateRelatedToLabel =
                (TextView) mRootView.findViewById(R.id.sfdc_template_option_related_to);

        mTemplateRelatedToButton =
                mRootView.findViewById(R.id.sfdc_template_option_related_to_button);
        mTemplateRelatedToButton.setOnClickListener(this);
        mRelatedToSearch = mRootView.findViewById(R.id.sfdc_search_icon_related_to);

        mSalesforceRecipientPillView =
                (SalesforcePillView) mRootView.findViewById(R.id.sfdc_template_option_recipient_value);
        mSalesforceRecipientPillView.mTextView
                .setTextColor(ContextCompat.getColor(getContext(), R.color.biscay));
        mSalesforceRelatedToPillView =
                (SalesforcePillView) mRootView.findViewById(R.id.sfdc_template_option_related_to_value);
        mSalesforceRelatedToPillView.mTextView
                .setTextColor(ContextCompat.getColor(getContext(), R.color.biscay));

        //Show the UI from cached data or load from server
        if (mTemplateDetails != null) {
            // A view recreated while mTemplateDetails is still set is refilled from it and the
            // listener's current picks; otherwise loader 0 starts and the spinner shows.
            setTemplateDetailsView(mRootView);
        } else {
            loadTemplateDetail();
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RIQFragmentHost mRiqFragmentHost;
        // The host context must be an RIQFragmentHost; any other host is rethrown as a
        // ClassCastException naming the context.
        try {
            mRiqFragmentHost = (RIQFragmentHost) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    getContext().toString() + "must implement RIQFragmentHost");
        }

        // Resets the host toolbar and shows the template name as title with the home button
        // enabled.
        RIQToolbarController toolbar = mRiqFragmentHost.getToolbarController();
        toolbar.resetToolbarView();
        toolbar.setTitle(mTemplate.getName());
        toolbar.setHomeButtonEnabled(true);
    }

    /**
     * Called only on the cached-details path. Restores both pills from the listener's picks, then
     * passes the same picks to setupTemplateDetailViews, which chooses between a merged render and
     * the local preview. With no listener nothing is updated, not even name and description.
     */
    private void setTemplateDetailsView(View rootView) {
        if (mListener != null) {
            CrmDataDTO relatedTo = mListener.getRelatedTo();
            if (relatedTo != null) {
                // The Salesforce object type derived from the record id chooses the pill text:
                // Case shows its subject, Solution its solution name, Order its order number, any
                // other type its name. The casts expect the DTO subclass to match that type.
                String relatedToId = SalesforceUtil.getTypeForObjectId(relatedTo.getId());
                switch (relatedToId) {
                    case "Case":
                        mSalesforceRelatedToPillView.mTextView
                                .setText(((CrmCaseDTO) relatedTo).getSubject());
                        break;
                    case "Solution":
                        mSalesforceRelatedToPillView.mTextView
                                .setText(((CrmSolutionDTO) relatedTo).getSolutionName());
                        break;
                    case "Order":
                        mSalesforceRelatedToPillView.mTextView
                                .setText(((CrmOrderDTO) relatedTo).getOrderNumber());
                        break;
                    default:
                        mSalesforceRelatedToPillView.mTextView.setText(relatedTo.getName());
                }
                // Remove icon clicks reach onClick, which tells the two pills apart by the icon's
                // parent.
                mSalesforceRelatedToPillView.mRemoveIcon.setOnClickListener(this);
                mSalesforceRelatedToPillView.mTypeIcon
                        .setImageResource(SalesforceUtil.getSquareDrawableForTypeId(relatedToId));
                mSalesforceRelatedToPillView.setVisibility(View.VISIBLE);
                mRelatedToSearch.setVisibility(View.INVISIBLE);
            }

            CrmDataDTO recipient = mListener.getRecipient();
            if (recipient != null) {
                mSalesforceRecipientPillView.mTextView.setText(recipient.getName());
                mSalesforceRecipientPillView.mRemoveIcon.setOnClickListener(this);
                mSalesforceRecipientPillView.mTypeIcon.setImageResource(
                        SalesforceUtil.getSquareDrawableForTypeId(
                                SalesforceUtil.getTypeForObjectId(recipient.getId())));
                mSalesforceRecipientPillView.setVisibility(View.VISIBLE);
                mRecipientSearch.setVisibility(View.INVISIBLE);
            }
            setupTemplateDetailViews(recipient, relatedTo);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both loaders are destroyed with the view, so no result is delivered to views of the old
        // layout; a new view redraws from mTemplateDetails or starts loader 0 again.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onClick(View view) {

        // Until loader 0 has delivered details every click is ignored, because the pick lists and
        // the preview both come from mTemplateDetails.
        if (mTemplateDetails == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.sfdc_template_option_recipient_button: {
                TrackingClient.logClick("recipient", "SalesforceTemplateOptionsFragment");
                // The listener gets a new list of the template's target object types, or an empty
                // list when there are none, so changing it leaves mTemplateDetails untouched.
                ArrayList<String> objects = mTemplateDetails.getTargetObjects() != null ?
                        new ArrayList<>(mTemplateDetails.getTargetObjects()) :
                        new ArrayList<String>();
                if (mListener != null) {
                    mListener.onPickRecipient(objects);
                }
                break;
            }
            case R.id.sfdc_template_option_related_to_button: {
                TrackingClient.logClick("related_to", "SalesforceTemplateOptionsFragment");
                // Same as the recipient case, using the template's what object types for the
                // related-to picker.
                ArrayList<String> objects = mTemplateDetails.getWhatObjects() != null ?
                        new ArrayList<>(mTemplateDetails.getWhatObjects()) :
                        new ArrayList<String>();
                if (mListener != null) {
                    mListener.pickRelated(objects);
                }
                break;
            }

            case R.id.sfdc_field_remove_icon: {
                // The shared remove-icon id is resolved by which pill is the icon's direct parent;
                // that pill is hidden, its search icon shown again and the listener told to drop
                // the pick.
                if (view.getParent() == mSalesforceRecipientPillView) {
                    mSalesforceRecipientPillView.setVisibility(View.GONE);
                    mRecipientSearch.setVisibility(View.VISIBLE);
                    if (mListener != null) {
                        mListener.onRecipientRemoved();
                    }
                } else if (view.getParent() == mSalesforceRelatedToPillView) {
                    mSalesforceRelatedToPillView.setVisibility(View.GONE);
                    mRelatedToSearch.setVisibility(View.VISIBLE);
                    if (mListener != null) {
                        mListener.onRelatedToRemoved();
                    }
                }

                // For either removal the listener's rendered template is cleared with null, and
                // the preview is redrawn unmerged from mTemplateDetails without another server
                // call.
                if (mListener != null) {
                    mListener.onTemplateRendered(null);
                }
                // can proceed to show template without merged fields
                setupTemplateSubjectAndBodyViews();
                break;
            }
        }
    }

    @Override
    public Loader<Resource<CrmEmailTemplateDTO>> onCreateLoader(int id, Bundle args) {

        String organizationId =
                RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId();
        switch (id) {
            case 0:
                // Loader 0 fetches the template details by the template's id and the organization
                // id from shared preferences.
                return new SalesforceTemplateDetailsLoader(getContext(), organizationId, mTemplate.getId());

            case 1:
                // Loader 1 builds render options from the template id plus whatever recipient and
                // related-to ids the listener holds when the loader is created; an absent pick
                // leaves its id unset. Because loadTemplateWithMergedFields uses restartLoader,
                // each render reads the current picks.
                CrmRenderEmailTemplateOptionsDTO dto = new CrmRenderEmailTemplateOptionsDTO();
                dto.setEmailTemplateId(mTemplate.getId());
                if (mListener != null && mListener.getRecipient() != null) {
                    dto.setTargetId(mListener.getRecipient().getId());
                }

                if (mListener != null && mListener.getRelatedTo() != null) {
                    dto.setWhatId(mListener.getRelatedTo().getId());
                }
                return new SalesforceRenderTemplateLoader(getContext(), organizationId, dto);

            default:
                throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Resource<CrmEmailTemplateDTO>> loader,
                               Resource<CrmEmailTemplateDTO> data) {
        // Every result, success or not, hides the spinner and shows the web view again.
        mLoadingIndicator.setVisibility(View.GONE);
        mTemplateBodyWebView.setVisibility(View.VISIBLE);
        switch (loader.getId()) {
            case 0: {
                // Only status 1 reads the data; 2 shows the no-internet message, 0 and 3 to 7 show
                // the generic details error, and any other status shows nothing.
                switch (data.mStatus) {
                    case 1: {
                        // The details are stored before they are checked, so a "Not Found"
                        // response still becomes mTemplateDetails and unblocks onClick.
                        mTemplateDetails = data.getData();
                        if (mTemplateDetails != null) {
                            // An error message of exactly "Not Found" reports the template to the
                            // listener and shows a snackbar; the preview is not drawn.
                            if (TextUtils.equals(mTemplateDetails.getErrorMessage(),
                                                 "Not Found")) {

                                if (mListener != null) {
                                    mListener.onTemplateNotFound(mTemplate);
                                }

                                SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mRootView,
                                                                       getString(R.string.template_not_found_error),
                                                                       R.color.coral_minus1,
                                                                       -1);
                            } else {
                                // With null picks a merged render starts here only when the
                                // template lists neither target nor what object types; otherwise
                                // the unmerged preview is drawn and the picker rows shown.
                                setupTemplateDetailViews(null, null);
                            }
                        } else {
                            // A success status with no data is treated as a failure.
                            SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mRootView,
                                                                   getString(
                                                                           R.string.get_template_details_api_error_string),
                                                                   R.color.coral_minus1,
                                                                   -1);
                        }
                    }
                    break;
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mRootView,
                                                               getString(
                                                                       R.string.get_template_details_api_error_string),
                                                               R.color.coral_minus1,
                                                               -1);
                        break;
                    case 2:
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mRootView,
                                                               getString(
                                                                       R.string.no_internet_connection_warning_msg),
                                                               R.color.coral_minus1,
                                                               -1);
                }
            }
            break;

            case 1: {
                switch (data.mStatus) {
                    case 1: {
                        // A render counts as successful only with data and a null error message.
                        CrmEmailTemplateDTO template = data.getData();
                        if (template != null && template.getErrorMessage() == null) {
                            mTemplatePreviewLabel.setVisibility(View.VISIBLE);
                            mTemplateSubjectLabel.setVisibility(View.VISIBLE);

                            // Subject and body are shown as the server returned them, with no
                            // merge-field styling; the body is the HTML body when non-empty, else
                            // the plain text body.
                            mTemplateSubject.setText(template.getSubject());
                            String body =
                                    !TextUtils.isEmpty(template.getHtmlBody()) ? template.getHtmlBody() :
                                            template.getPlainTextBody();
                            if (!RIQWebViewUtil.validateHtmlTag(body)) {
                                body = RIQWebViewUtil.generatePreformattedTextElement(body);
                            }
                            mTemplateBodyLabel.setVisibility(View.VISIBLE);
                            mTemplateBodyWebView
                                    .loadDetails(body, mTemplateBodyWebView.getWidth(),
                                                 "salesforce_templates.css");

                            if (mListener != null) {
                                // Before the listener receives the rendered DTO, its id and folder
                                // are copied from mTemplate and its name and description from
                                // mTemplateDetails.
                                template.setId(mTemplate.getId());
                                template.setName(mTemplateDetails.getName());
                                template.setDescription(mTemplateDetails.getDescription());
                                template.setFolderId(mTemplate.getFolderId());

                                mListener.onTemplateRendered(template);
                            }
                        } else {
                            // A failed render falls back to the unmerged local preview plus a
                            // non-cancelable error dialog.
                            setupTemplateSubjectAndBodyViews();
                            showErrorDialog();
                        }
                    }
                    break;

                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Other failures also fall back to the unmerged preview, with a snackbar
                        // instead of the dialog.
                        setupTemplateSubjectAndBodyViews();
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mRootView,
                                                               getString(R.string.render_template_api_error_string),
                                                               R.color.coral_minus1,
                                                               -1);
                        break;
                    case 2:
                        setupTemplateSubjectAndBodyViews();
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mRootView,
                                                               getString(
                                                                       R.string.no_internet_connection_warning_msg),
                                                               R.color.coral_minus1,
                                                               -1);
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Resource<CrmEmailTemplateDTO>> loader) {

    }

    /**
     * Needs mTemplateDetails to be non-null. Fills name and description, shows each picker row
     * whose object type list is non-empty, and shows the header only when at least one row is
     * shown.
     */
    private void setupTemplateDetailViews(CrmDataDTO recipient, CrmDataDTO relatedTo) {
        mTemplateName.setText(mTemplateDetails.getName());
        mTemplateDescription.setText(mTemplateDetails.getDescription());

        boolean showHeader = false;
        if (mTemplateDetails.getTargetObjects() != null && !mTemplateDetails.getTargetObjects()
                .isEmpty()) {
            String recipientLabel = getRelatedToFieldLabel(mTemplateDetails.getTargetObjects());
            mTemplateRecipientLabel.setText(recipientLabel);
            mTemplateRecipientButton.setVisibility(View.VISIBLE);
            showHeader = true;
        }

        if (mTemplateDetails.getWhatObjects() != null && !mTemplateDetails.getWhatObjects().isEmpty()) {
            String relatedToLabel = getRelatedToFieldLabel(mTemplateDetails.getWhatObjects());
            mTemplateRelatedToLabel.setText(relatedToLabel);
            mTemplateRelatedToButton.setVisibility(View.VISIBLE);
            showHeader = true;
        }

        if (showHeader) {
            mTemplateDetailHeader.setVisibility(View.VISIBLE);
        } else {
            mTemplateDetailHeader.setVisibility(View.GONE);
        }

        // Render with merged fields once every required record has been picked
        if (((mTemplateDetails.getTargetObjects() != null
                && !mTemplateDetails.getTargetObjects().isEmpty()
                && recipient != null)
                || mTemplateDetails.getTargetObjects() == null
                || mTemplateDetails.getTargetObjects().isEmpty())
                && ((mTemplateDetails.getWhatObjects() != null
                && !mTemplateDetails.getWhatObjects().isEmpty()
                && relatedTo != null)
                || mTemplateDetails.getWhatObjects() == null
                || mTemplateDetails.getWhatObjects().isEmpty())) {
            // The condition holds when each of the two lists is null, empty, or has its record
            // picked. Example: target objects ["Contact"], no what objects and a null recipient
            // fail the first half, so the unmerged preview is drawn.
            loadTemplateWithMergedFields();
        } else {
            // can proceed to show template without merged fields
            setupTemplateSubjectAndBodyViews();
        }
    }

    /**
     * initLoader reuses an existing loader 0 and its cached result instead of refetching; the web
     * view stays hidden behind the spinner until onLoadFinished.
     */
    private void loadTemplateDetail() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        mTemplateBodyWebView.setVisibility(View.GONE);
        getLoaderManager()
                .initLoader(0, null, this);
    }

    /**
     * restartLoader discards any earlier render, so onCreateLoader builds new options from the
     * current picks. Subject and body labels are hidden while rendering; each status branch
     * onLoadFinished handles shows them again.
     */
    private void loadTemplateWithMergedFields() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        mTemplateBodyWebView.setVisibility(View.GONE);
        mTemplateSubjectLabel.setVisibility(View.GONE);
        mTemplateBodyLabel.setVisibility(View.GONE);
        getLoaderManager()
                .restartLoader(1, null, this);
    }

    /**
     * Rebuilds the subject piece by piece: text between matches is copied as is, and each merge
     * field is rewritten to {path} in bold italic. Example: "Re: {!Case.CaseNumber} update" gives
     * "Re: ", a styled "{Case.CaseNumber}" and " update". A null subject gives an empty builder.
     */
    private SpannableStringBuilder formatTemplateSubject(String subject) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (subject != null) {
            Matcher matcher = MERGE_FIELD_PATTERN.matcher(subject);
            int currentIndex = 0;
            while (matcher.find()) {
                // currentIndex marks the end of the previous match, so each stretch of plain text
                // is appended once; the tail after the last match is appended after the loop.
                builder.append(subject.substring(currentIndex, matcher.start()));
                String mergeField = subject.substring(matcher.start(), matcher.end());
                mergeField = MERGE_FIELD_PATTERN.matcher(mergeField).replaceAll("{$1}");
                SpannableString spannableString = new SpannableString(mergeField);
                spannableString
                        .setSpan(mBoldItalicSpan, 0, spannableString.length(),
                                 SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannableString);
                currentIndex = matcher.end();
            }
            builder.append(subject.substring(currentIndex));
        }
        return builder;
    }

    /**
     * Draws the preview from mTemplateDetails alone, without server merging; needs
     * mTemplateDetails to be non-null and makes all three labels visible.
     */
    private void setupTemplateSubjectAndBodyViews() {
        mTemplatePreviewLabel.setVisibility(View.VISIBLE);
        mTemplateSubjectLabel.setVisibility(View.VISIBLE);
        mTemplateBodyLabel.setVisibility(View.VISIBLE);

        mTemplateSubject.setText(formatTemplateSubject(mTemplateDetails.getSubject()));
        String body = mTemplateDetails.getHtmlBody();
        if (!TextUtils.isEmpty(body)) {
            // CDATA markers are stripped before the emptiness check, so an HTML body holding only
            // an empty CDATA section falls back to the plain text body.
            body = CDATA_PATTERN.matcher(body).replaceAll("$1");
        }
        body = TextUtils.isEmpty(body) ? mTemplateDetails.getPlainTextBody() : body;
        // Text that is not valid HTML, including the plain text fallback, is wrapped in a
        // preformatted element.
        if (!RIQWebViewUtil.validateHtmlTag(body)) {
            body = RIQWebViewUtil.generatePreformattedTextElement(body);
        }

        if (!TextUtils.isEmpty(body)) {
            // Merge fields are marked after wrapping, so the spans land inside any preformatted
            // element; "{!Account.Name}" becomes <span class="mergeField">{Account.Name}</span>.
            body = MERGE_FIELD_PATTERN.matcher(body)
                    .replaceAll("<span class=\"mergeField\">{$1}</span>");
        }
        mTemplateBodyWebView.loadDetails(body, mTemplateBodyWebView.getWidth(),
                                         "salesforce_templates.css");
    }

    private String getRelatedToFieldLabel(List<String> relateToFields) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.related_to)).append(" ");

        //There is likely a better way to do this but this strikes me first
        char sobj = relateToFields.get(0).charAt(0);
        if (sobj == 'A' || sobj == 'E' || sobj == 'I' || sobj == 'O') {
            stringBuilder.append(getString(R.string.an)).append(" ");
        } else {
            stringBuilder.append(getString(R.string.a)).append(" ");
        }
        stringBuilder.append(relateToFields.get(0));

        // Entries after the first are preceded by ", " except the last, which gets " or "; a
        // one-entry list skips the loop.
        for (int i = 1; i < relateToFields.size(); i++) {
            if (i == relateToFields.size() - 1) {
                stringBuilder.append(" or ");
            } else {
                stringBuilder.append(", ");
            }
            stringBuilder.append(relateToFields.get(i));
        }
        return stringBuilder.toString();
    }

    /**
     * Shows a non-cancelable dialog with the render error; the OK button has no listener and only
     * closes it.
     */
    private void showErrorDialog() {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.DestructiveAlertDialogTheme);
        builder.setCancelable(false)
                .setMessage(R.string.render_template_api_error_string)
                .setPositiveButton(R.string.okay, null)
                .create()
                .show();
    }

}
