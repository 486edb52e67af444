/*
 * Turns a fetched SalesforceCrmResponse and a set of user-selected records into a flat list of
 * rows for a RecyclerView, with one section per object type in the order of the display-type list.
 * Each call to setSalesforceRecords or setShouldShowQueryFilterAndListener runs update, which
 * clears and rebuilds mItems and mRenderedObjects and then signals a full data change. Each
 * section is a heading row, then the fetched records, then any selected records whose ids were not
 * already rendered, so a record appears only once. EntityItem works out its view type from
 * whichever record field or flag is set, and onCreateViewHolder and onBindViewHolder branch on
 * that type. ViewHolder copies the listeners and mode when it is created and sends clicks to them,
 * so listeners should be set before rows are first created.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.model.SalesforceSelectedRecords;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.crmprovider.dto.client.CrmAccountDTO;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmOpportunityDTO;
import com.calvovik.crmprovider.dto.client.CrmOrderDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmSolutionDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.calvovik.tracking.TrackingClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every row is an EntityItem held in mItems, and the RecyclerView's questions about count, type
 * and binding by position are all answered straight from that list.
 */
public class SalesforceEntitiesAdapter extends
        RecyclerView.Adapter<SalesforceEntitiesAdapter.ViewHolder> {
    /**
     * View type ids returned by EntityItem.getType and read by getItemViewType, onCreateViewHolder
     * and onBindViewHolder; every comparison is by equality, so the values only need to differ
     * from one another.
     */
    private static final int ENTITY_TYPE_HEADER = 1;
    private static final int ENTITY_TYPE_CONTACT = 4;
    private static final int ENTITY_TYPE_LEAD = 5;
    private static final int ENTITY_TYPE_OPPORTUNITY = 6;
    private static final int ENTITY_TYPE_CASE = 7;
    private static final int ENTITY_TYPE_CUSTOM = 8;
    private static final int ENTITY_TYPE_ACCOUNT = 9;
    private static final int ENTITY_TYPE_TASK = 10;
    private static final int ENTITY_TYPE_ORDER = 11;
    private static final int ENTITY_TYPE_SOLUTION = 12;
    /**
     * Row types for the create buttons, the query filter footer, the no-results message and the
     * inline filter settings; these rows carry no record and are built by the flag-only EntityItem
     * factories.
     */
    private static final int ENTITY_TYPE_SALESFORCE_CREATE_HEADER = 13;
    private static final int ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_FOOTER = 14;
    private static final int ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_NO_RESULTS = 15;
    private static final int ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_INLINE_SETTINGS = 16;
    /**
     * User rows get their own type so that binding can hide an empty second subtitle, which
     * contact and lead rows never do.
     */
    private static final int ENTITY_TYPE_USER = 17;

    /**
     * One empty selection shared by every adapter instance and used whenever null is passed to
     * setSalesforceRecords, so update and the per-type methods can query selections without null
     * checks.
     */
    private static final SalesforceSelectedRecords NO_SELECTED_OBJECTS = new SalesforceSelectedRecords();

    /**
     * Used for string resources in headings and for the metadata and organization id lookups
     * during update.
     */
    Context mContext;
    /**
     * This adapter's own copy of the app date format, set to UTC; every ViewHolder gets this same
     * instance for opportunity close dates and task due dates.
     */
    private DateFormat mDateFormat;
    /**
     * Row interaction mode passed to every ViewHolder: 0 sends clicks to the item click listener,
     * any other value toggles the row checkbox, and only 1 makes the checkbox visible when a row
     * is bound.
     */
    private int mMode;
    private OnQueryFilterClickListener mOnQueryFilterClickListener;
    private OnItemClickListener mOnItemClickListener;
    private OnItemSelectedListener mOnItemSelectedListener;
    private OnCreateRecordListener mOnCreateRecordListener;
    /**
     * Rebuilt from scratch by every update; positions in this list are the adapter positions, and
     * getItems returns this same list object.
     */
    final List<EntityItem> mItems = new ArrayList<>();
    /**
     * Last fetched response; while it is null, update adds rows only if counted selections exist.
     */
    private SalesforceCrmResponse mSalesforceRecords = null;
    private SalesforceSelectedRecords mSelectedRecords = NO_SELECTED_OBJECTS;
    /**
     * When true, update adds the inline filter settings row (only together with the create header)
     * and ends the list with either the filter footer or the no-results row.
     */
    private boolean mShouldShowQueryFilter = false;
    /**
     * Read only inside update, and setHasCreateHeader does not rebuild, so a change shows after
     * the next setSalesforceRecords or setShouldShowQueryFilterAndListener call.
     */
    private boolean mHasCreateHeader = false;
    /**
     * In search mode selected records are neither counted nor appended, so sections hold fetched
     * records only.
     */
    private boolean mIsForSearch;
    /**
     * The order of this list is the order of sections on screen; each entry's mId picks the method
     * that renders it, and update iterates it without a null check whenever there is something to
     * show.
     */
    private List<SalesforceCrmObject> mDisplayObjectTypes;
    /**
     * Object type ids whose rows are drawn at full opacity; a null list makes every type active,
     * while types missing from a non-null list are drawn at 0.4 alpha.
     */
    private final List<String> mEnabledObjectTypes;
    /**
     * Record ids already added during the current update, across all sections;
     * addSelectedRecordsForType skips any id found here, so a record that is both fetched and
     * selected appears only once.
     */
    final Set<String> mRenderedObjects = new HashSet<>();

    /**
     * Builds an adapter without a create-record listener by passing null to the full constructor.
     */
    public SalesforceEntitiesAdapter(Context context, OnItemClickListener listener, int mode,
            List<SalesforceCrmObject> displayObjectTypes,
            List<String> enabledObjectTypes) {
        this(context, listener, null, mode, displayObjectTypes, enabledObjectTypes);
    }

    public SalesforceEntitiesAdapter(Context context, OnItemClickListener listener,
            OnCreateRecordListener createRecordListener, int mode,
            List<SalesforceCrmObject> displayObjectTypes,
            List<String> enabledObjectTypes) {
        mContext = context;
        // clone gives this adapter its own formatter, so the time zone set below does not change
        // the one StringUtil returned; the cast requires that formatter to be a SimpleDateFormat.
        mDateFormat = (SimpleDateFormat) StringUtil.getDateFormat(context).clone();
        // With UTC formatting, a timestamp at UTC midnight shows as that same calendar day
        // whatever the device time zone is.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mOnItemClickListener = listener;
        mOnCreateRecordListener = createRecordListener;
        mMode = mode;
        mDisplayObjectTypes = displayObjectTypes;
        mEnabledObjectTypes = enabledObjectTypes;
    }

    /**
     * Only ViewHolders created after this call get the listener, because each holder copies it in
     * its constructor; rows already created keep the earlier value.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Picks a layout by view type; every record type, and any type not listed here, shares the
     * single record item layout, and each holder gets the adapter's current listeners, mode and
     * date format.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view;
        if (viewType == ENTITY_TYPE_HEADER) {
            view = inflater.inflate(R.layout.entities_salesforce_header_item, parent, false);
        } else if (viewType == ENTITY_TYPE_SALESFORCE_CREATE_HEADER) {
            view = inflater.inflate(R.layout.entities_salesforce_create_item, parent, false);
        } else if (viewType == ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_FOOTER) {
            view = inflater.
                    inflate(R.layout.entities_salesforce_record_query_filter_footer, parent, false);
        } else if (viewType == ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_NO_RESULTS) {
            view = inflater.inflate(
                    R.layout.entities_salesforce_record_query_filter_no_results, parent, false);
        } else if (viewType == ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_INLINE_SETTINGS) {
            view = inflater.
                    inflate(R.layout.salesforce_record_query_filter_embedded_settings,
                            parent, false);
        } else {
            view = inflater.inflate(R.layout.salesforce_record_item, parent, false);
        }

        // The listeners passed here are fixed for the life of the holder, which is why later
        // setter calls do not reach holders that already exist.
        return new ViewHolder(
                view, mOnItemClickListener, mOnItemSelectedListener, mOnCreateRecordListener,
                mOnQueryFilterClickListener, mMode, mDateFormat);
    }

    /**
     * Heading rows get text, icon and spacer visibility; record rows go to the holder for binding
     * by type; the create, footer, no-results and inline settings rows need no data for their
     * position.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EntityItem item = mItems.get(position);

        if (item.getType() == ENTITY_TYPE_HEADER) {
            holder.setHeading(item.getHeading());
            holder.setHeaderIcon(item.getHeaderIcon());
            // update sets this on the first section that adds rows, so the first heading in the
            // list is drawn without the gap above it.
            if (item.mHideHeaderSpacer) {
                holder.mHeadingSpacer.setVisibility(View.GONE);
            } else {
                holder.mHeadingSpacer.setVisibility(View.VISIBLE);

            }
        } else if (item.getType() == ENTITY_TYPE_CONTACT ||
                    item.getType() == ENTITY_TYPE_LEAD ||
                    item.getType() == ENTITY_TYPE_OPPORTUNITY ||
                    item.getType() == ENTITY_TYPE_CASE ||
                    item.getType() == ENTITY_TYPE_CUSTOM ||
                    item.getType() == ENTITY_TYPE_ACCOUNT ||
                    item.getType() == ENTITY_TYPE_TASK ||
                    item.getType() == ENTITY_TYPE_ORDER ||
                    item.getType() == ENTITY_TYPE_USER ||
                    item.getType() == ENTITY_TYPE_SOLUTION) {
            holder.setSalesforceRecord(item, mContext);
        }

        // Sections for object types missing from the enabled list are dimmed, heading and rows
        // alike; special rows keep the default active flag and stay fully opaque.
        if (item.mActive) {
            holder.itemView.setAlpha(1.0F);
        } else {
            holder.itemView.setAlpha(0.4F);
        }
    }

    /**
     * RecyclerView passes this value to onCreateViewHolder and reuses holders only for positions
     * of the same type, so a heading holder is never bound to a record.
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Stores the listener and flag and rebuilds at once, so the footer or no-results row appears
     * or disappears right away; the listener still reaches only holders created afterwards.
     */
    public void setShouldShowQueryFilterAndListener(boolean shouldShow,
            OnQueryFilterClickListener listener) {
        mOnQueryFilterClickListener = listener;
        mShouldShowQueryFilter = shouldShow;
        update();
    }

    /**
     * Replaces the response and the selection together and rebuilds; a null selection falls back
     * to the shared empty one.
     */
    public void setSalesforceRecords(SalesforceCrmResponse records, boolean isForSearch,
            SalesforceSelectedRecords selectedRecords) {
        mSalesforceRecords = records;
        mSelectedRecords = selectedRecords != null ? selectedRecords : NO_SELECTED_OBJECTS;
        mIsForSearch = isForSearch;
        update();
    }

    /**
     * Rebuilds in this order: optional create header and inline settings, then one section per
     * display type in list order, then an optional footer or no-results row, then a full change
     * notification.
     */
    private void update() {
        mItems.clear();
        mRenderedObjects.clear();
        // If the user is in search mode, we don't display selected records
        int selectedRecordsCount = mIsForSearch ? 0 : mSelectedRecords.getSelectedRecordsCount();

        // With no response and no counted selections the list stays empty, and even the footer and
        // no-results rows are skipped because they are added inside this branch.
        if (mSalesforceRecords != null || selectedRecordsCount > 0) {
            if (mHasCreateHeader) {
                mItems.add(EntityItem.forCreateHeader());
                // The inline settings row is tied to the create header and never appears without
                // it.
                if (mShouldShowQueryFilter) {
                    mItems.add(EntityItem.forSalesforceRecordQueryFilterInlineSettings());
                }
            }
            // Metadata lookup used only by the custom-object branch, to turn an object id into its
            // display name.
            Map<String, SalesforceCrmObject> allItems =
                    SalesforceMetadata.getAllObjectsById(mContext,
                            RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId());

            SalesforceCrmObject object;

            // Captured once before the loop, so once any section has added rows the size differs
            // on every later pass. Example: with a create header the size is 1; an empty Account
            // section adds nothing and the flag stays true; a Contact section then adds a heading
            // and three rows, giving size 5 and hiding the Contact spacer, and every later heading
            // shows its spacer.
            int oldItemsSize = mItems.size();
            boolean hideHeaderSpacer = true;
            // For each object to be rendered, find the corresponding method to render them
            for (int i = 0; i < mDisplayObjectTypes.size(); i++) {
                object = mDisplayObjectTypes.get(i);
                // Standard object ids pick a dedicated method; any other id is treated as a custom
                // object and rendered with a name looked up in the metadata.
                switch (object.mId) {
                    case "Account":
                        updateAddSalesforceAccounts(hideHeaderSpacer);
                        break;
                    case "Asset":
                        updateAddSalesforceAssets(hideHeaderSpacer);
                        break;
                    case "Campaign":
                        updateAddSalesforceCampaigns(hideHeaderSpacer);
                        break;
                    case "Case":
                        updateAddSalesforceCases(hideHeaderSpacer);
                        break;
                    case "Contact":
                        updateAddSalesforceContacts(hideHeaderSpacer);
                        break;
                    case "Lead":
                        updateAddSalesforceLeads(hideHeaderSpacer);
                        break;
                    case "Opportunity":
                        updateAddSalesforceOpportunities(hideHeaderSpacer);
                        break;
                    case "Order":
                        updateAddSalesforceOrder(hideHeaderSpacer);
                        break;
                    case "Product2":
                        updateAddSalesforceProduct(hideHeaderSpacer);
                        break;
                    case "Solution":
                        updateAddSalesforceSolution(hideHeaderSpacer);
                        break;
                    case "Task":
                        updateAddSalesforceTasks(hideHeaderSpacer);
                        break;
                    case "User":
                        updateAddSalesforceUsers(hideHeaderSpacer);
                        break;
                    default:
                        updateAddSalesforceCustomObjects(allItems, object, hideHeaderSpacer);
                }
                // If we added at least one record, we don't need to hide the spacer for the
                // rest of the object types
                if (mItems.size() != oldItemsSize) {
                    hideHeaderSpacer = false;
                }
            }

            // The emptiness check counts every row added so far, including the create header, so
            // when the create header is on the footer is added and the no-results row never
            // appears.
            if (mShouldShowQueryFilter) {
                if (!mItems.isEmpty()) {
                    mItems.add(EntityItem.forSalesforceRecordQueryFilterFooter());
                } else {
                    mItems.add(EntityItem.forSalesforceRecordQueryFilterNoResults());
                }
            }
        }

        // Signals a full change because the list is rebuilt without tracking which positions
        // moved.
        notifyDataSetChanged();
    }

    /**
     * Every updateAdd method follows this pattern. Example: outside search mode, with no fetched
     * solutions and two selected ones, the section is a heading plus two selected rows; in search
     * mode the same input gives no section; with three fetched solutions, one of them selected,
     * the heading is followed by the three fetched rows with that one checked, and it is not
     * repeated.
     */
    private void updateAddSalesforceSolution(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> solutionRecords = mSelectedRecords.
                getSelectedRecordsOfType("Solution");
        // The section is skipped only when no records of this type were fetched and selections
        // either do not count (search mode) or are empty.
        if ((mSalesforceRecords == null ||
                mSalesforceRecords.mSolutions == null ||
                mSalesforceRecords.mSolutions.isEmpty()) &&
                (mIsForSearch || solutionRecords.isEmpty())) {
            return;
        }

        // Computed once and applied to the heading and to every row, so the whole section shares
        // one opacity.
        boolean isActive = mEnabledObjectTypes == null || mEnabledObjectTypes.
                contains("Solution");

        EntityItem heading = new EntityItem(mContext.getString(R.string.solutions),
                R.drawable.ic_sfdc_solution_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        // Checked again because the section may exist only for selected records while the response
        // or its list is null.
        if (mSalesforceRecords != null && mSalesforceRecords.mSolutions != null) {
            for (CrmSolutionDTO solution : mSalesforceRecords.mSolutions) {
                EntityItem item = EntityItem.forSalesforceSolution(solution);
                // mEnabled marks a fetched row as selected, so in checkbox mode it is shown
                // checked when bound.
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Solution", solution);
                item.mActive = isActive;
                // Recording the id lets addSelectedRecordsForType skip this record when it is also
                // in the selection.
                mRenderedObjects.add(solution.getId());
                mItems.add(item);
            }
        }

        // Added after the fetched rows, so selected records that were not part of this response
        // come last in the section.
        addSelectedRecordsForType("Solution", isActive, solutionRecords);
    }

    /**
     * Same pattern for orders; rows use the order factory, so they bind with the order number as
     * title.
     */
    private void updateAddSalesforceOrder(boolean hideHeaderSpacer) {
        Collection <CrmDataDTO> orderRecords = mSelectedRecords.
                getSelectedRecordsOfType("Order");
        if ((mSalesforceRecords == null ||
                mSalesforceRecords.mOrders == null ||
                mSalesforceRecords.mOrders.isEmpty()) &&
                (mIsForSearch || orderRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null || mEnabledObjectTypes.
                contains("Order");

        EntityItem heading = new EntityItem(mContext.getString(R.string.orders),
                R.drawable.ic_sfdc_order_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mOrders != null) {
            for (CrmOrderDTO order : mSalesforceRecords.mOrders) {
                EntityItem item = EntityItem.forSalesforceOrder(order);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Order", order);
                item.mActive = isActive;
                mRenderedObjects.add(order.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Order", isActive, orderRecords);
    }

    /**
     * Products have no row type of their own: they are stored as custom records tagged "Product2",
     * so they bind with the name only and getCrmType reports "Product2".
     */
    private void updateAddSalesforceProduct(boolean hideHeaderSpacer) {
        Collection <CrmDataDTO> productRecords = mSelectedRecords.
                getSelectedRecordsOfType("Product2");
        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mProducts == null ||
            mSalesforceRecords.mProducts.isEmpty()) &&
            (mIsForSearch || productRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null || mEnabledObjectTypes.
                contains("Product2");

        EntityItem heading = new EntityItem(mContext.getString(R.string.products),
                R.drawable.ic_sfdc_product_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mProducts != null) {
            for (CrmDataDTO product : mSalesforceRecords.mProducts) {
                EntityItem item = EntityItem.forSalesforceCustom("Product2", product);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Product2", product);
                item.mActive = isActive;
                mRenderedObjects.add(product.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Product2", isActive, productRecords);
    }


    /**
     * Assets are rendered as custom rows tagged "Asset", showing the title only.
     */
    private void updateAddSalesforceAssets(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> assetRecords = mSelectedRecords.
                getSelectedRecordsOfType("Asset");
        if ((mSalesforceRecords == null ||
                mSalesforceRecords.mAssets == null ||
                mSalesforceRecords.mAssets.isEmpty()) &&
                (mIsForSearch || assetRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Asset");

        EntityItem heading = new EntityItem(mContext.getString(
                R.string.assets), R.drawable.ic_sfdc_asset_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mAssets != null) {
            for (CrmDataDTO asset : mSalesforceRecords.mAssets) {
                EntityItem item = EntityItem.forSalesforceCustom("Asset", asset);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Asset", asset);
                item.mActive = isActive;
                mRenderedObjects.add(asset.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Asset", isActive, assetRecords);
    }

    /**
     * Users get the user factory, so binding shows the name and person subtitles and removes the
     * second subtitle when it is empty.
     */
    private void updateAddSalesforceUsers(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> userRecords = mSelectedRecords.
                getSelectedRecordsOfType("User");
        if ((mSalesforceRecords == null ||
                mSalesforceRecords.mUsers == null ||
                mSalesforceRecords.mUsers.isEmpty()) &&
                (mIsForSearch || userRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null || mEnabledObjectTypes.
                contains("User");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.users), R.drawable.ic_sfdc_user_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mUsers != null) {
            for (CrmPersonDTO user : mSalesforceRecords.mUsers) {
                EntityItem item = EntityItem.forSalesforceUser(user);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("User", user);
                item.mActive = isActive;
                mRenderedObjects.add(user.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("User", isActive, userRecords);
    }

    /**
     * Campaigns are custom rows tagged "Campaign"; adding the row before recording its id makes no
     * difference, since the set is only read afterwards by addSelectedRecordsForType.
     */
    private void updateAddSalesforceCampaigns(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> campaignRecords = mSelectedRecords.
                getSelectedRecordsOfType("Campaign");
        if ((mSalesforceRecords == null ||
                mSalesforceRecords.mCampaigns == null ||
                mSalesforceRecords.mCampaigns.isEmpty()) &&
                (mIsForSearch || campaignRecords.isEmpty())) {
            return;
        }

        boolean isActive =  mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Campaign");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.campaigns), R.drawable.ic_sfdc_campaign_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mCampaigns != null) {
            for (CrmDataDTO campaign : mSalesforceRecords.mCampaigns) {
                EntityItem item = EntityItem.forSalesforceCustom(
                        "Campaign", campaign);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Campaign", campaign);
                item.mActive = isActive;
                mItems.add(item);
                mRenderedObjects.add(campaign.getId());
            }
        }
        addSelectedRecordsForType("Campaign", isActive, campaignRecords);
    }

    /**
     * Tasks bind with subject, priority and status, plus a line with either the due date or the
     * related record.
     */
    private void updateAddSalesforceTasks(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> taskRecords = mSelectedRecords.
                getSelectedRecordsOfType("Task");
        if ((mSalesforceRecords == null ||
                mSalesforceRecords.mTasks == null ||
                mSalesforceRecords.mTasks.isEmpty()) &&
                (mIsForSearch || taskRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Task");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.tasks), R.drawable.ic_sfdc_tasks_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mTasks != null) {
            for (CrmTaskDTO task : mSalesforceRecords.mTasks) {
                EntityItem item = EntityItem.forSalesforceTask(task);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Task",
                                task);
                item.mActive = isActive;
                mRenderedObjects.add(task.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Task", isActive, taskRecords);
    }

    /**
     * Handles every display type without a standard id; records come from the response's custom
     * object map keyed by object id, and a missing map entry counts the same as an empty list.
     */
    private void updateAddSalesforceCustomObjects(Map<String, SalesforceCrmObject> allItems,
            SalesforceCrmObject object, boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> customRecords = mSelectedRecords.
                getSelectedRecordsOfType(object.mId);
        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mCustomObjects == null ||
            mSalesforceRecords.mCustomObjects.get(object.mId) == null ||
            mSalesforceRecords.mCustomObjects.get(object.mId).isEmpty()) &&
            (mIsForSearch || customRecords.isEmpty())) {
            return;
        }

        // Falls back to the raw object id as heading text when the metadata map has no entry for
        // it.
        String objectName = object.mId;
        if (allItems.get(object.mId) != null) {
            objectName = allItems.get(object.mId).mName;
        }
        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains(object.mId);
        // Every custom object section uses the same generic icon, whatever the object.
        EntityItem heading = new EntityItem(objectName,
                R.drawable.sfdc_custom_round);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;

        mItems.add(heading);
        if (mSalesforceRecords != null && mSalesforceRecords.mCustomObjects != null) {
            // Looked up again because the early-return check does not guarantee a list exists when
            // the section is there only for selected records.
            List<CrmDataDTO> records = mSalesforceRecords.mCustomObjects.get(object.mId);
            if (records != null) {
                for (CrmDataDTO record : records) {
                    EntityItem item = EntityItem.forSalesforceCustom(object.mId, record);
                    item.mEnabled = mSelectedRecords.
                            isRecordSelected(object.mId, record);
                    item.mActive = isActive;
                    mRenderedObjects.add(record.getId());
                    mItems.add(item);
                }
            }
        }

        addSelectedRecordsForType(object.mId, isActive, customRecords);
    }

    /**
     * Cases bind with the subject as title and priority and status as the two subtitles.
     */
    private void updateAddSalesforceCases(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> caseRecords = mSelectedRecords.
                getSelectedRecordsOfType("Case");
        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mCases == null ||
            mSalesforceRecords.mCases.isEmpty()) &&
            (mIsForSearch || caseRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Case");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.cases), R.drawable.ic_sfdc_case_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mCases != null) {
            for (CrmCaseDTO crmCase : mSalesforceRecords.mCases) {
                EntityItem item = EntityItem.forSalesforceCase(crmCase);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Case",
                                crmCase);
                item.mActive = isActive;
                mRenderedObjects.add(crmCase.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Case", isActive, caseRecords);
    }

    /**
     * Accounts bind with the name and the two account subtitles from SalesforceUtil.
     */
    private void updateAddSalesforceAccounts(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> accountRecords = mSelectedRecords.
                getSelectedRecordsOfType("Account");
        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mAccounts == null ||
            mSalesforceRecords.mAccounts.isEmpty()) &&
                (mIsForSearch || accountRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Account");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.accounts), R.drawable.ic_sfdc_account_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;

        mItems.add(heading);
        if (mSalesforceRecords != null && mSalesforceRecords.mAccounts != null) {
            for (CrmAccountDTO account : mSalesforceRecords.mAccounts) {
                EntityItem item = EntityItem.forSalesforceAccount(account);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Account",
                                account);
                item.mActive = isActive;
                mRenderedObjects.add(account.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Account", isActive, accountRecords);
    }

    /**
     * Leads use the lead factory and bind like contacts, with person subtitles 0 and 1.
     */
    private void updateAddSalesforceLeads(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> leadRecords = mSelectedRecords.
                getSelectedRecordsOfType("Lead");
        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mLeads == null ||
            mSalesforceRecords.mLeads.isEmpty()) &&
                (mIsForSearch || leadRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Lead");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.leads), R.drawable.ic_sfdc_lead_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mLeads != null) {
            for (CrmPersonDTO lead : mSalesforceRecords.mLeads) {
                EntityItem item = EntityItem.forSalesforceLead(lead);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Lead",
                                lead);
                item.mActive = isActive;
                mRenderedObjects.add(lead.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Lead", isActive, leadRecords);
    }

    /**
     * Opportunities are built with the public EntityItem constructor instead of a factory; binding
     * shows the amount with the stage, and the close date.
     */
    private void updateAddSalesforceOpportunities(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> opportunityRecords = mSelectedRecords.
                getSelectedRecordsOfType("Opportunity");

        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mOpportunities == null ||
            mSalesforceRecords.mOpportunities.isEmpty()) &&
                (mIsForSearch || opportunityRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Opportunity");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.opportunities), R.drawable.ic_sfdc_opportunity_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);

        if (mSalesforceRecords != null && mSalesforceRecords.mOpportunities != null) {
            for (CrmOpportunityDTO opportunity : mSalesforceRecords.mOpportunities) {
                EntityItem item = new EntityItem(opportunity);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Opportunity",
                                opportunity);
                item.mActive = isActive;
                mRenderedObjects.add(opportunity.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Opportunity", isActive,
                opportunityRecords);
    }

    /**
     * Contacts use the person factory, which getType maps to the contact row type.
     */
    private void updateAddSalesforceContacts(boolean hideHeaderSpacer) {
        Collection<CrmDataDTO> contactRecords = mSelectedRecords.
                getSelectedRecordsOfType("Contact");

        if ((mSalesforceRecords == null ||
            mSalesforceRecords.mContacts == null ||
            mSalesforceRecords.mContacts.isEmpty()) &&
                (mIsForSearch || contactRecords.isEmpty())) {
            return;
        }

        boolean isActive = mEnabledObjectTypes == null ||
                mEnabledObjectTypes.contains("Contact");
        EntityItem heading = new EntityItem(mContext.getString(
                R.string.contacts), R.drawable.ic_sfdc_contact_square_28);
        heading.mActive = isActive;
        heading.mHideHeaderSpacer = hideHeaderSpacer;
        mItems.add(heading);
        if (mSalesforceRecords != null && mSalesforceRecords.mContacts != null) {
            for (CrmPersonDTO contact : mSalesforceRecords.mContacts) {
                EntityItem item = EntityItem.forSalesforcePerson(contact);
                item.mEnabled = mSelectedRecords.
                        isRecordSelected("Contact", contact);
                item.mActive = isActive;
                mRenderedObjects.add(contact.getId());
                mItems.add(item);
            }
        }

        addSelectedRecordsForType("Contact",
                isActive, contactRecords);
    }

    /**
     * Adds the selected records of one type that the fetched rows did not already cover. The
     * search-mode check matters even though callers may return early, because a section with
     * fetched records still reaches this call in search mode. Each case casts the record to the
     * DTO class for its type, so selected records must be of that class or the cast throws
     * ClassCastException.
     */
    private void addSelectedRecordsForType(String type, boolean isActive,
        Collection<CrmDataDTO> selectedRecords) {
        if (!mIsForSearch && selectedRecords != null) {
            for (CrmDataDTO record : selectedRecords) {
                // Skips ids rendered earlier in this update in any section, and also a second copy
                // of the same id within this selection, because each id is added to the set below.
                if (!mRenderedObjects.contains(record.getId())) {
                    EntityItem item;
                    // Makes the same factory choice as the section methods, so a selected record
                    // renders exactly like the same record when fetched; unknown types fall back
                    // to a custom row tagged with the type id.
                    switch (type) {
                        case "Account":
                            item = EntityItem.forSalesforceAccount((CrmAccountDTO) record);
                            break;
                        case "Asset":
                            item = EntityItem.forSalesforceCustom(
                                    "Asset", record);
                            break;
                        case "Campaign":
                            item = EntityItem.forSalesforceCustom(
                                    "Campaign", record);
                            break;
                        case "Case":
                            item = EntityItem.forSalesforceCase((CrmCaseDTO) record);
                            break;
                        case "Contact":
                            item = EntityItem.forSalesforcePerson((CrmPersonDTO) record);
                            break;
                        case "Lead":
                            item = EntityItem.forSalesforceLead((CrmPersonDTO) record);
                            break;
                        case "Opportunity":
                            item = new EntityItem((CrmOpportunityDTO) record);
                            break;
                        case "Order":
                            item = EntityItem.forSalesforceOrder((CrmOrderDTO) record);
                            break;
                        case "Product2":
                            item = EntityItem.forSalesforceCustom(
                                    "Product2", record);
                            break;
                        case "Task":
                            item = EntityItem.forSalesforceTask((CrmTaskDTO) record);
                            break;
                        case "User":
                            item = EntityItem.forSalesforceUser((CrmPersonDTO) record);
                            break;
                        case "Solution":
                            item = EntityItem.forSalesforceSolution((CrmSolutionDTO) record);
                            break;
                        default:
                            item = EntityItem.forSalesforceCustom(type, record);
                            break;
                    }
                    // Read from the selection rather than set to true, so the checked state comes
                    // from the same source as for fetched rows.
                    item.mEnabled = mSelectedRecords.isRecordSelected(type, record);
                    item.mActive = isActive;
                    mRenderedObjects.add(record.getId());
                    mItems.add(item);
                }
            }
        }
    }

    /**
     * Returns the live list, which the next update clears and refills, so positions read from it
     * are valid only until the next rebuild.
     */
    public List<EntityItem> getItems() {
        return mItems;
    }

    /**
     * Does not rebuild; the header is added or removed on the next update.
     */
    public void setHasCreateHeader(boolean hasCreateHeader) {
        mHasCreateHeader = hasCreateHeader;
    }

    /**
     * One row of the list. Each factory sets a single record field or flag, plus the type name for
     * custom rows, and getType works out the row type from which one is set; a new kind of row
     * therefore needs a field, a factory, a getType branch and binding code.
     */
    public static class EntityItem {
        private String mHeading = null;
        private CrmPersonDTO mSalesforcePerson;
        private CrmPersonDTO mSalesforceLead;
        private CrmPersonDTO mSalesforceUser;
        private CrmAccountDTO mSalesforceAccount;
        private CrmOpportunityDTO mSalesforceOpportunity;
        private CrmCaseDTO mSalesforceCase;
        private String mSalesforceCustomType;
        private CrmDataDTO mSalesforceCustom;
        private CrmTaskDTO mSalesforceTask;
        CrmOrderDTO mSalesforceOrder;
        CrmSolutionDTO mSalesforceSolution;
        private boolean mIsCreateHeader;
        private boolean mIsSalesforceRecordQueryFilterFooter;
        private boolean mIsSalesforceRecordQueryFilterNoResults;
        private boolean mIsSalesforceRecordQueryFilterInlineSettings;
        /**
         * Controls opacity in onBindViewHolder; it defaults to true, so rows not tied to an object
         * type stay opaque.
         */
        boolean mActive = true;
        /**
         * Meaningful only on heading rows, where it hides the spacer view above the heading.
         */
        boolean mHideHeaderSpacer;
        /**
         * Drawable resource id for heading rows; it stays -1 unless the heading constructor sets
         * it.
         */
        private int mIcon = -1;
        /**
         * Selection state of a record row: update sets it from the selection, ViewHolder flips it
         * when the row is toggled, and binding reads it back.
         */
        private boolean mEnabled = false;

        /**
         * A non-null heading makes getType return the header type before any other check.
         */
        public EntityItem(String heading, int icon) {
            mHeading = heading;
            mIcon = icon;
        }

        /**
         * Contact rows are stored in mSalesforcePerson, which getType maps to the contact type.
         */
        public static EntityItem forSalesforcePerson(CrmPersonDTO contact) {
            EntityItem item = new EntityItem();
            item.mSalesforcePerson = contact;
            return item;
        }

        /**
         * Leads share the person DTO class with contacts but use their own field, so they get the
         * lead type.
         */
        public static EntityItem forSalesforceLead(CrmPersonDTO contact) {
            EntityItem item = new EntityItem();
            item.mSalesforceLead = contact;
            return item;
        }

        /**
         * Users also share the person DTO class; the user field is the last record field getType
         * checks.
         */
        public static EntityItem forSalesforceUser(CrmPersonDTO user) {
            EntityItem item = new EntityItem();
            item.mSalesforceUser = user;
            return item;
        }

        public static EntityItem forSalesforceCase(CrmCaseDTO crmCase) {
            EntityItem item = new EntityItem();
            item.mSalesforceCase = crmCase;
            return item;
        }

        public static EntityItem forSalesforceAccount(CrmAccountDTO account) {
            EntityItem item = new EntityItem();
            item.mSalesforceAccount = account;
            return item;
        }

        /**
         * Keeps the object type name beside the record, because every custom row shares one view
         * type and getCrmType needs the name.
         */
        public static EntityItem forSalesforceCustom(String objectName, CrmDataDTO custom) {
            EntityItem item = new EntityItem();
            item.mSalesforceCustomType = objectName;
            item.mSalesforceCustom = custom;
            return item;
        }

        public static EntityItem forSalesforceTask(CrmTaskDTO record) {
            EntityItem item = new EntityItem();
            item.mSalesforceTask = record;
            return item;
        }

        public static EntityItem forSalesforceOrder(CrmOrderDTO order) {
            EntityItem item = new EntityItem();
            item.mSalesforceOrder = order;
            return item;
        }

        public static EntityItem forSalesforceSolution(CrmSolutionDTO solution) {
            EntityItem item = new EntityItem();
            item.mSalesforceSolution = solution;
            return item;
        }

        /**
         * Flag-only items carry no record, so getSalesforceRecord returns null for them and clicks
         * on them never reach the item listeners.
         */
        public static EntityItem forCreateHeader() {
            EntityItem item = new EntityItem();
            item.mIsCreateHeader = true;
            return item;
        }

        public static EntityItem forSalesforceRecordQueryFilterFooter() {
            EntityItem item = new EntityItem();
            item.mIsSalesforceRecordQueryFilterFooter = true;
            return item;
        }

        public static EntityItem forSalesforceRecordQueryFilterNoResults() {
            EntityItem item = new EntityItem();
            item.mIsSalesforceRecordQueryFilterNoResults = true;
            return item;
        }

        public static EntityItem forSalesforceRecordQueryFilterInlineSettings() {
            EntityItem item = new EntityItem();
            item.mIsSalesforceRecordQueryFilterInlineSettings = true;
            return item;
        }

        /**
         * Leaves every field at its default for a factory to fill in.
         */
        private EntityItem() {
        }

        /**
         * Public counterpart to the factories, used for opportunity rows.
         */
        public EntityItem(CrmOpportunityDTO opportunity) {
            mSalesforceOpportunity = opportunity;
        }

        /**
         * Checks fields in a fixed order and returns the first match; since each factory sets one
         * field, the order does not change the result. An item with nothing set falls through to
         * the custom type.
         */
        public int getType() {
            if (mHeading != null) {
                return ENTITY_TYPE_HEADER;
            } else if (mSalesforcePerson != null) {
                return ENTITY_TYPE_CONTACT;
            } else if (mSalesforceLead != null) {
                return ENTITY_TYPE_LEAD;
            } else if (mSalesforceOpportunity != null) {
                return ENTITY_TYPE_OPPORTUNITY;
            } else if (mSalesforceCase != null) {
                return ENTITY_TYPE_CASE;
            } else if (mSalesforceCustom != null) {
                return ENTITY_TYPE_CUSTOM;
            } else if (mSalesforceAccount != null) {
                return ENTITY_TYPE_ACCOUNT;
            } else if (mSalesforceTask != null) {
                return ENTITY_TYPE_TASK;
            } else if (mSalesforceOrder != null) {
                return ENTITY_TYPE_ORDER;
            } else if (mSalesforceSolution != null) {
                return ENTITY_TYPE_SOLUTION;
            } else if (mIsCreateHeader) {
                return ENTITY_TYPE_SALESFORCE_CREATE_HEADER;
            } else if (mIsSalesforceRecordQueryFilterFooter) {
                return ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_FOOTER;
            } else if (mIsSalesforceRecordQueryFilterNoResults) {
                return ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_NO_RESULTS;
            } else if (mIsSalesforceRecordQueryFilterInlineSettings) {
                return ENTITY_TYPE_SALESFORCE_RECORD_QUERY_FILTER_INLINE_SETTINGS;
            } else if (mSalesforceUser != null) {
                return ENTITY_TYPE_USER;
            } else {
                return ENTITY_TYPE_CUSTOM;
            }
        }

        /**
         * Maps the row type back to a Salesforce object name; custom rows, including products,
         * assets and campaigns, return their stored type name, while headings and flag-only rows
         * reach the default and return null because they never set one.
         */
        public String getCrmType() {
            switch (getType()) {
                case ENTITY_TYPE_ACCOUNT:
                    return "Account";
                case ENTITY_TYPE_ORDER:
                    return "Order";
                case ENTITY_TYPE_CASE:
                    return "Case";
                case ENTITY_TYPE_CONTACT:
                    return "Contact";
                case ENTITY_TYPE_LEAD:
                    return "Lead";
                case ENTITY_TYPE_OPPORTUNITY:
                    return "Opportunity";
                case ENTITY_TYPE_TASK:
                    return "Task";
                case ENTITY_TYPE_USER:
                    return "User";
                case ENTITY_TYPE_SOLUTION:
                    return "Solution";
                default:
                    return getSalesforceCustomType();
            }
        }

        public boolean getEnabled() {
            return mEnabled;
        }

        public String getHeading() {
            return mHeading;
        }

        public int getHeaderIcon() {
            return mIcon;
        }

        public CrmPersonDTO getSalesforcePerson() {
            return mSalesforcePerson;
        }

        public CrmPersonDTO getSalesforceLead() {
            return mSalesforceLead;
        }

        public CrmOpportunityDTO getSalesforceOpportunity() {
            return mSalesforceOpportunity;
        }

        public CrmCaseDTO getSalesforceCase() {
            return mSalesforceCase;
        }

        public String getSalesforceCustomType() {
            return mSalesforceCustomType;
        }

        public CrmDataDTO getSalesforceCustom() {
            return mSalesforceCustom;
        }

        public CrmAccountDTO getSalesforceAccount() {
            return mSalesforceAccount;
        }

        public CrmTaskDTO getSalesforceTask() {
            return mSalesforceTask;
        }

        public CrmPersonDTO getSalesforceUser() {
            return mSalesforceUser;
        }

        /**
         * Returns whichever record is set; for headings and flag-only rows the last branch returns
         * the unset solution field, which is null, and onClick relies on that null to ignore
         * clicks on rows without a record.
         */
        public CrmDataDTO getSalesforceRecord() {
            if (mSalesforceLead != null) {
                return mSalesforceLead;
            } else if (mSalesforcePerson != null) {
                return mSalesforcePerson;
            } else if (mSalesforceOpportunity != null) {
                return mSalesforceOpportunity;
            } else if (mSalesforceCase != null) {
                return mSalesforceCase;
            } else if (mSalesforceCustom != null) {
                return mSalesforceCustom;
            } else if (mSalesforceAccount != null) {
                return mSalesforceAccount;
            } else if (mSalesforceTask != null) {
                return mSalesforceTask;
            } else if (mSalesforceOrder != null) {
                return mSalesforceOrder;
            } else if (mSalesforceUser != null) {
                return mSalesforceUser;
            } else {
                return mSalesforceSolution;
            }
        }
    }

    /**
     * One holder class serves every row layout; views looked up by id stay null in layouts that
     * lack them, so only the methods matching the row's layout may be called.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private Context mContext;
        private TextView mHeadingView;
        private View mHeadingSpacer;
        private TextView mTitleView;
        private TextView mSubtitle1View;
        private TextView mSubtitle2View;
        private CheckBox mCheckBox;
        private ImageView mHeaderIconView;
        private TextView mRecordQueryChangeSettings;
        private OnItemClickListener mOnItemClickListener;
        private OnItemSelectedListener mOnItemSelectedListener;
        private OnCreateRecordListener mOnCreateRecordListener;
        private OnQueryFilterClickListener mOnQueryFilterClickListener;
        /**
         * Set only by setSalesforceRecord, so it stays null on heading and special rows.
         */
        private EntityItem mItem;
        private int mMode;
        private DateFormat mDateFormat;

        public ViewHolder(View itemView, OnItemClickListener onItemClickListener,
                OnItemSelectedListener onItemSelectedListener,
                OnCreateRecordListener onCreateRecordListener,
                OnQueryFilterClickListener onQueryFilterClickListener, int mode,
                DateFormat dateFormat) {
            super(itemView);

            // Taken from the inflated view and used for resources when binding and when building
            // the settings text.
            mContext = itemView.getContext();
            mOnItemClickListener = onItemClickListener;
            mOnItemSelectedListener = onItemSelectedListener;
            mOnCreateRecordListener = onCreateRecordListener;
            mOnQueryFilterClickListener = onQueryFilterClickListener;
            mMode = mode;
            mDateFormat = dateFormat;

            // findViewById returns null when the inflated layout has no view with that id, which
            // is how one class covers all row layouts.
            mHeadingSpacer = itemView.findViewById(R.id.spacer);
            mHeadingView = (TextView) itemView.findViewById(R.id.entity_heading);
            mTitleView = (TextView) itemView.findViewById(R.id.create_record_title);
            mSubtitle1View = (TextView) itemView.findViewById(R.id.create_record_subtitle1);
            mSubtitle2View = (TextView) itemView.findViewById(R.id.create_record_subtitle2);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.record_checkbox);
            mHeaderIconView = (ImageView) itemView.findViewById(R.id.header_icon);

            // The settings text view exists only in some layouts; when it is present, the part of
            // the sentence that matches the settings string is drawn in the primary color. The
            // settings string must occur inside the sentence, because its index is used as the
            // span start.
            mRecordQueryChangeSettings = (TextView) itemView.findViewById(R.id.filter_settings);
            if (mRecordQueryChangeSettings != null) {
                String text = mContext.
                        getString(R.string.salesforce_record_query_filter_try_changing_settings);
                String settings = mContext.getString(R.string.salesforce_record_query_filter_teal_settings);
                int startIndex = text.indexOf(settings);
                SpannableString underlined = new SpannableString(text);
                underlined.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_primary)),
                        startIndex, startIndex + settings.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mRecordQueryChangeSettings.setText(underlined);
            }

            // When both create buttons exist, each gets its own click handler so onClick can tell
            // them apart by id; every other layout makes the whole row clickable, and onClick then
            // receives the row's root view.
            View sfdcTask = itemView.findViewById(R.id.sfdc_create_task);
            View sfdcRecord = itemView.findViewById(R.id.sfdc_create_record);
            if (sfdcTask != null && sfdcRecord != null) {
                sfdcTask.setOnClickListener(this);
                sfdcRecord.setOnClickListener(this);
            } else {
                itemView.setOnClickListener(this);
            }
        }

        /**
         * Dispatches on the id of the clicked view; the filter cases match only when that view
         * carries one of those ids, and record rows fall through to the default branch.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sfdc_create_task:
                    TrackingClient.logClick("btn_create_task",
                            "SalesforceRecordsByMailFragment");
                    // Passes a fixed action code with prefilledFromMail false to the create-record
                    // listener given to the adapter's constructor.
                    mOnCreateRecordListener.onCreateRecord(5, false);
                    break;
                case R.id.sfdc_create_record:
                    TrackingClient.logClick("btn_create_record",
                            "SalesforceRecordsByMailFragment");
                    // Same listener with a different fixed action code, for the generic
                    // create-record button.
                    mOnCreateRecordListener.onCreateRecord(-1, false);
                    break;
                case R.id.sfdc_suggested_records_query_filter:
                case R.id.salesforce_record_query_filter_footer:
                    TrackingClient.logClick("show_query_filter_settings",
                            "SalesforceRecordsByMailFragment");
                    // Filter clicks are dropped when no query filter listener had been set before
                    // this holder was created.
                    if (mOnQueryFilterClickListener != null) {
                        mOnQueryFilterClickListener.onQueryFiltersChange();
                    }
                    break;
                default:
                    // Ignores clicks on rows without a record, such as headings.
                    if (mItem != null && mItem.getSalesforceRecord() != null) {
                        // In mode 0 the item itself is reported; in other modes the checkbox is
                        // toggled and its new state written into mItem, so a later rebind shows
                        // the same state.
                        if (mMode == 0) {
                            mOnItemClickListener.onItemClick(mItem);
                        } else {
                            // toggle flips the checkbox even while it is hidden, which is the case
                            // for modes other than 0 and 1.
                            mCheckBox.toggle();
                            mItem.mEnabled = mCheckBox.isChecked();
                            // The selection listener is optional; the toggle and the stored state
                            // still change without it.
                            if (mOnItemSelectedListener != null) {
                                mOnItemSelectedListener.onItemSelected(mItem);
                            }
                        }
                    }
                    break;
            }
        }

        public void setHeading(String heading) {
            mHeadingView.setText(heading);
        }

        /**
         * Only valid on heading layouts, because the icon view is null in the others.
         */
        public void setHeaderIcon(int iconResId) {
            mHeaderIconView.setImageResource(iconResId);
        }

        /**
         * Remembers the item for onClick, fills the title and subtitles according to the row type,
         * then sets checkbox visibility and state from the mode. The context argument is used only
         * for the opportunity strings; the other branches use the holder's own context.
         */
        public void setSalesforceRecord(EntityItem entityItem, Context context) {
            mItem = entityItem;
            switch (entityItem.getType()) {
                case ENTITY_TYPE_CONTACT:
                    CrmPersonDTO crmPersonDTO = entityItem.getSalesforcePerson();
                    mTitleView.setText(crmPersonDTO.getName());
                    mSubtitle1View.setText(SalesforceUtil.getPersonSubtitle(0, crmPersonDTO));
                    mSubtitle2View.setText(SalesforceUtil.getPersonSubtitle(1, crmPersonDTO));
                    mSubtitle2View.setVisibility(View.VISIBLE);
                    break;
                case ENTITY_TYPE_ACCOUNT:
                    CrmAccountDTO crmAccount = entityItem.getSalesforceAccount();
                    mTitleView.setText(crmAccount.getName());
                    mSubtitle1View.setText(SalesforceUtil.getAccountSubtitle(0, crmAccount));
                    mSubtitle2View.setText(SalesforceUtil.getAccountSubtitle(1, crmAccount));
                    mSubtitle2View.setVisibility(View.VISIBLE);
                    break;
                case ENTITY_TYPE_LEAD:
                    CrmPersonDTO crmLead = entityItem.getSalesforceLead();
                    mTitleView.setText(crmLead.getName());
                    mSubtitle1View.setText(SalesforceUtil.getPersonSubtitle(0, crmLead));
                    mSubtitle2View.setText(SalesforceUtil.getPersonSubtitle(1, crmLead));
                    mSubtitle2View.setVisibility(View.VISIBLE);
                    break;
                case ENTITY_TYPE_CASE:
                    CrmCaseDTO crmCase = entityItem.getSalesforceCase();
                    mTitleView.setText(crmCase.getSubject());
                    mSubtitle1View.setText(crmCase.getPriority());
                    // Case rows always show both subtitle lines, priority above status.
                    mSubtitle2View.setText(crmCase.getStatus());
                    mSubtitle2View.setVisibility(View.VISIBLE);
                    break;
                case ENTITY_TYPE_CUSTOM:
                    CrmDataDTO crmRecord = entityItem.getSalesforceCustom();
                    mTitleView.setText(crmRecord.getName());
                    mSubtitle1View.setText(null);
                    mSubtitle2View.setText(null);
                    // Custom rows show the name only and remove the second subtitle line
                    // completely.
                    mSubtitle2View.setVisibility(View.GONE);
                    break;
                case ENTITY_TYPE_OPPORTUNITY:
                    CrmOpportunityDTO crmOpportunity = entityItem.getSalesforceOpportunity();
                    mTitleView.setText(crmOpportunity.getName());
                    // With an amount, the first subtitle joins amount and stage through a string
                    // resource; without one, it shows the stage alone.
                    if (crmOpportunity.getAmount() != null) {
                        String currency = StringUtil.getCurrencyPrefix(mContext, crmOpportunity.getCurrencyIsoCode());
                        String amount = StringUtil.getSalesforceNumberFormat(mContext)
                                .format(crmOpportunity.getAmount());
                        if (currency != null) {
                            // Example: if the prefix were "$" and the number formatted as "1,500",
                            // the amount would read "$1,500"; with no prefix returned, the number
                            // is shown bare.
                            amount = currency + amount;
                        }
                        String subTitle = context.getString(R.string.amount_and_stage,
                                amount, crmOpportunity.getStageName());
                        mSubtitle1View.setText(subTitle);
                    } else {
                        mSubtitle1View.setText(crmOpportunity.getStageName());
                    }
                    // A positive epoch millisecond close date is formatted in UTC by the adapter's
                    // shared formatter; a value of 0 or less hides the line with INVISIBLE, which
                    // keeps its space in the layout.
                    if (crmOpportunity.getCloseDate() > 0) {
                        // Calendar turns the millisecond value into the Date the formatter needs.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(crmOpportunity.getCloseDate());
                        String dateStr = mDateFormat.format(calendar.getTime());
                        mSubtitle2View.setText(context.getResources().getString(R.string.close_x, dateStr));
                        mSubtitle2View.setVisibility(View.VISIBLE);
                    } else {
                        mSubtitle2View.setVisibility(View.INVISIBLE);
                    }
                    break;
                case ENTITY_TYPE_TASK:
                    CrmTaskDTO task = entityItem.getSalesforceTask();
                    mTitleView.setText(task.getSubject());
                    mSubtitle1View.setText(mContext.getString(R.string.salesforce_task_priority_status,
                            task.getPriority(), task.getStatus()));
                    // A nonzero activity date takes precedence over the related record; only when
                    // both are missing is the line hidden, keeping its space.
                    if (task.getActivityDate() != 0) {
                        mSubtitle2View.setText(mContext.getString(R.string.due_on_date,
                                mDateFormat.format(new Date(task.getActivityDate()))));
                        mSubtitle2View.setVisibility(View.VISIBLE);
                    } else if (task.getWhat() != null) {
                        mSubtitle2View.setText(mContext.getString(R.string.related_to_record,
                                task.getWhat().getName()));
                        mSubtitle2View.setVisibility(View.VISIBLE);
                    } else {
                        mSubtitle2View.setVisibility(View.INVISIBLE);
                    }
                    break;
                case ENTITY_TYPE_ORDER:
                    // Order and solution rows clear both subtitles but leave their visibility as
                    // it was.
                    mTitleView.setText(mItem.mSalesforceOrder.getOrderNumber());
                    mSubtitle1View.setText(null);
                    mSubtitle2View.setText(null);
                    break;
                case ENTITY_TYPE_SOLUTION:
                    mTitleView.setText(mItem.mSalesforceSolution.getSolutionName());
                    mSubtitle1View.setText(null);
                    mSubtitle2View.setText(null);
                    break;
                case ENTITY_TYPE_USER:
                    mTitleView.setText(mItem.getSalesforceUser().getName());
                    mSubtitle1View.setText(SalesforceUtil.getPersonSubtitle(0, mItem.getSalesforceUser()));
                    String sub2 = SalesforceUtil.getPersonSubtitle(1, mItem.getSalesforceUser());
                    // Unlike contacts and leads, users remove the second line when it is empty.
                    if (!TextUtils.isEmpty(sub2)) {
                        mSubtitle2View.setText(sub2);
                        mSubtitle2View.setVisibility(View.VISIBLE);
                    } else {
                        mSubtitle2View.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            // Only mode 1 shows the checkbox, and it reflects mEnabled so the selection survives
            // rebinding after scrolling.
            if (mMode == 1) {
                mCheckBox.setVisibility(View.VISIBLE);
                mCheckBox.setChecked(mItem.mEnabled);
            } else {
                mCheckBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the clicked record row when the adapter is in mode 0.
     */
    public interface OnItemClickListener {
        void onItemClick(EntityItem item);
    }

    /**
     * Receives a record row after its checkbox was toggled, with mEnabled already updated.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(EntityItem item);
    }

    /**
     * Called from the create buttons with a fixed action code and prefilledFromMail false.
     */
    public interface OnCreateRecordListener {
        void onCreateRecord(int actionType, boolean prefilledFromMail);
    }

    /**
     * Called when a row carrying one of the query filter ids is clicked.
     */
    public interface OnQueryFilterClickListener {
        void onQueryFiltersChange();
    }
}
