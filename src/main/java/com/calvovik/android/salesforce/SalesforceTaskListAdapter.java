/*
 * Feeds a RecyclerView with one scrolling list: an optional suggestion header and suggested
 * follow-up cards, an optional Salesforce header with a filter arrow, the Salesforce task rows,
 * and one card at the end. getItemViewType maps each position onto those sections from the sizes
 * of the lists, and onBindViewHolder subtracts the same offsets to index into them, so
 * getItemCount, getHeaderCount and getItemViewType must stay in step. The owning fragment supplies
 * data through the setters and acts as the Listener, hearing about bound views, count changes and
 * filter clicks. Accepting or dismissing a suggestion removes its card at once and posts the
 * change on an AsyncTask, while checking a task's box records it in a shared set of closed tasks
 * that the fragment reads back.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.TasksNetworkUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.TaskDTO;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Positions run in this order: the suggestion header at 0 and follow-ups at 1..n when there are
 * suggestions, then the Salesforce header when any open task exists, then task rows, then the
 * final card. With 3 follow-ups, open tasks and 2 filtered tasks, the headers sit at 0 and 4,
 * follow-ups at 1 to 3, tasks at 5 and 6, and the final card at 7, matching getItemCount of 2 + 3
 * + 2 + 1 = 8.
 */
class SalesforceTaskListAdapter extends RecyclerView.Adapter<SalesforceTaskListAdapter.SalesforceTaskListViewHolder> {
    /**
     * Type 0 inflates and binds a suggested follow-up card, type 3 the deep link card at the end
     * of the list, and type 4 the suggestion header at position 0, which onBindViewHolder leaves
     * as inflated.
     */
    private static final int DEEP_LINK_VIEW_TYPE = 0;
    private static final int TASK_VIEW_TYPE = 1;
    private static final int SALESFORCE_HEADER_VIEW_TYPE = 2;
    private static final int NO_TASK_CARD_VIEW_TYPE = 3;
    private static final int NO_SUGGESTED_FUPS_VIEW_TYPE = 4;

    private Context mContext;
    /**
     * Only its emptiness is read here: a non-empty list adds the Salesforce header row, while the
     * rows themselves and the count in the header come from mSalesforceTasks.
     */
    private List<CrmTaskDTO> mSalesforceAllOpenTasks = Collections.emptyList();
    private List<CrmTaskDTO> mSalesforceTasks = Collections.emptyList();
    /**
     * Backs positions 1..size; removeSuggestedFollowUp removes from this object, which is the list
     * the caller passed to setSuggestedFollowUps.
     */
    private List<TaskDTO> mSuggestedFollowUps = Collections.emptyList();
    /**
     * Keyed by person id; getPersonForTask looks up the first id of a suggestion here.
     */
    private Map<String, PersonDTO> mPersons = Collections.emptyMap();
    /**
     * Tasks whose box is checked, filled by onCheckedChanged and read on each bind to restore the
     * tick and strike-through; it outlives rebinds until resetSalesforceClosedTasks clears it, and
     * membership follows CrmTaskDTO equality.
     */
    private final Set<CrmTaskDTO> mSalesforceClosedTasks = new HashSet();
    /**
     * Selects the task header title in bindHeader: 0 and any unlisted value give the general
     * title, 1 the today title and 2 the overdue title.
     */
    private int mSalesforceTaskHeader = 0;
    /**
     * Maps a person's email to a server image path used for the follow-up avatar.
     */
    private Map<String, String> mImageUrlsMap = Collections.EMPTY_MAP;

    private SalesforceTaskListFragment mFragment;

    /**
     * Avatar size in pixels, shared by all adapters and read from resources only by a constructor
     * that finds it still 0.
     */
    private static int sContactPhotoSize;

    /**
     * Callbacks to the fragment: each on...Created call hands over a view from a freshly bound
     * row, and onAdapterItemCountChange follows every data change or removal.
     */
    public interface Listener {
        void onTaskCreated(View taskItemView, CrmTaskDTO taskDTO);
        void onSuggestedFollowUpCreated(View suggestedFollowUpView, TaskDTO taskDTO);
        void onDeepLinkCreated(View deepLinkView);
        void onAdapterItemCountChange(int itemCount);
        void onTaskFiltersIconClicked();
    }

    private Listener mListener;

    SalesforceTaskListAdapter(Context context, SalesforceTaskListFragment fragment) {
        mContext = context;
        mFragment = fragment;

        // mListener is still null on a new instance, so the fragment always becomes the listener
        // and must implement Listener.
        if(mListener == null)
            mListener = fragment;

        if(sContactPhotoSize == 0) {
            sContactPhotoSize = context.getResources().getDimensionPixelSize(R.dimen.suggested_fup_contact_image_size);
        }
    }

    @Override
    public SalesforceTaskListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Each type gets its own layout; the holder constructor looks up ids from all layouts, so
        // fields whose id is absent from this layout stay null and are only touched by the
        // matching bind method.
        switch(viewType) {
            case DEEP_LINK_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.salesforce_task_list_follow_up_card_item, parent, false);
                break;

            case TASK_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.salesforce_task_list_task_item, parent, false);
                break;

            case SALESFORCE_HEADER_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.salesforce_task_list_header_item, parent, false);
                break;

            case NO_TASK_CARD_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.salesforce_task_list_deep_link, parent, false);
                break;

            case NO_SUGGESTED_FUPS_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.salesforce_suggestion_header, parent, false);
                break;

            default:
                // Only the five constants above come from getItemViewType, so another value means
                // the two methods no longer agree.
                throw new AssertionError("Cannot create view holder for unknown type");
        }

        return new SalesforceTaskListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SalesforceTaskListViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case DEEP_LINK_VIEW_TYPE:
                // Minus 1 skips the suggestion header at position 0, so position 1 binds follow-up
                // 0.
                holder.bindSuggestedFollowUp(mSuggestedFollowUps.get(position - 1));
                break;

            case TASK_VIEW_TYPE:
                // Removes the follow-ups and headers in front of the tasks; with 3 follow-ups and
                // both headers, position 5 gives task 0, whose divider is hidden because it sits
                // right under the header.
                int tasksPosition = position - mSuggestedFollowUps.size() - getHeaderCount();
                boolean showDivider = tasksPosition != 0;
                CrmTaskDTO task = mSalesforceTasks.get(tasksPosition);
                holder.bindTask(task, showDivider);
                break;

            case SALESFORCE_HEADER_VIEW_TYPE:
                // The title count is the size of the filtered task list, not of all open tasks.
                holder.bindHeader(position, mSalesforceTasks.size());
                break;

            case NO_TASK_CARD_VIEW_TYPE:
                holder.bindSalesforceDeepLink();
                break;

            case NO_SUGGESTED_FUPS_VIEW_TYPE:
                // The suggestion header layout needs no data.
                break;

            default:
                throw new AssertionError("Cannot bind view holder for unknown type");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in list order and the first match wins, so each branch may assume the
        // sections before it have been passed.
        int viewType = DEEP_LINK_VIEW_TYPE;
        if(position == 0 && !mSuggestedFollowUps.isEmpty()) {
            viewType = NO_SUGGESTED_FUPS_VIEW_TYPE;
        }
        else if(!mSuggestedFollowUps.isEmpty() && position < mSuggestedFollowUps.size() + 1){
            viewType = DEEP_LINK_VIEW_TYPE;
        }
        else if(!mSalesforceAllOpenTasks.isEmpty() && position == mSuggestedFollowUps.size() + getHeaderCount() - 1) {
            viewType = SALESFORCE_HEADER_VIEW_TYPE;
        }
        else if(!mSalesforceTasks.isEmpty() && (position - mSuggestedFollowUps.size() - getHeaderCount() < mSalesforceTasks.size()))  {
            viewType = TASK_VIEW_TYPE;
        }
        else {
            // For positions below getItemCount this is reached only at the last one, the single
            // slot getItemCount adds after the tasks.
            viewType = NO_TASK_CARD_VIEW_TYPE;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        // the trailing deep link item is always shown
        return  mSalesforceTasks.size() +
                mSuggestedFollowUps.size() +
                getHeaderCount() +
                1;
    }

    int getSuggestedFollowUpsSize() {
        return mSuggestedFollowUps.size();
    }

    /**
     * Counts header rows, one for the suggestions when there are follow-ups and one for Salesforce
     * when there are open tasks, so the result is 0, 1 or 2.
     */
    int getHeaderCount() {
        if(mSuggestedFollowUps.isEmpty() && mSalesforceAllOpenTasks.isEmpty()) {
            return 0;
        }
        else if (!mSuggestedFollowUps.isEmpty() && !mSalesforceAllOpenTasks.isEmpty()) {
            return 2;
        }
        else {
            return 1;
        }
    }

    /**
     * Accepts a suggestion as a real task: the card leaves the list straight away and the accept
     * call runs in the background while the refresh spinner shows.
     */
    void onCreateTask(final TaskDTO suggestedFollowUp) {
        final String taskId = suggestedFollowUp.getId();
        // The organization id is sent as the data source only for a Salesforce organization;
        // otherwise the call gets null.
        final String dataSourceId = RIQDefaultSharedPreferences.getInstance(mContext).isSalesforceOrganization() ? RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId() : null;

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return TasksNetworkUtil.postAcceptTask(RIQAccount.getAuthToken(mContext),
                                                        dataSourceId,
                                                        taskId,
                                                        mContext);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread inside execute(), so the spinner starts before the card
                // is removed below.
                mFragment.getSwipeRefreshLayout().setRefreshing(true);
            }

            @Override
            protected void onCancelled() {
                mFragment.getSwipeRefreshLayout().setRefreshing(false);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The fragment may have been detached while the request ran; then its views are
                // not touched and no toast is shown.
                if(mFragment == null || mContext == null || !mFragment.isAdded()) return;

                if (success) {
                    // The card was already removed after execute(), so this call normally finds no
                    // index and does nothing.
                    removeSuggestedFollowUp(suggestedFollowUp);
                    mFragment.onRefresh();
                    Toast.makeText(mContext, R.string.fup_task_success, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Only the spinner and a message change on failure; the card removed earlier
                    // is not put back.
                    mFragment.getSwipeRefreshLayout().setRefreshing(false);
                    Toast.makeText(mContext, R.string.fup_task_failed, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();

        // Removes the card before the request returns, so the list updates at once.
        removeSuggestedFollowUp(suggestedFollowUp);
    }

    /**
     * Dismisses a suggestion the same way onCreateTask accepts one, removing the card at once and
     * posting in the background, but with no spinner and no check that the fragment is still
     * attached.
     */
    void onDismissSuggestedFollowUp(final TaskDTO suggestedFollowUp) {
        final String taskId = suggestedFollowUp.getId();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return TasksNetworkUtil.postDismissTask(RIQAccount.getAuthToken(mContext), taskId, mContext);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // Normally does nothing, as the card was removed right after execute().
                    removeSuggestedFollowUp(suggestedFollowUp);
                }
                else {
                    Toast.makeText(mContext, R.string.fup_dismissed_failed, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();

        removeSuggestedFollowUp(suggestedFollowUp);
    }

    /**
     * Replaces the task data and redraws the whole list; null open tasks also empties the filtered
     * tasks, so no Salesforce header or task rows remain, only the suggestions and the final card.
     */
    void setSalesforceTasks(List<CrmTaskDTO> salesforceTasks
                            ,List<CrmTaskDTO> salesforceAllOpenTasks
                            ,int salesforceDataSetting) {
        if (salesforceAllOpenTasks != null) {
            this.mSalesforceAllOpenTasks = salesforceAllOpenTasks;
            if (salesforceTasks != null) {
                this.mSalesforceTasks = salesforceTasks;
            } else {
                // Clears in place the list stored by an earlier call, so that caller's list object
                // is emptied as well.
                this.mSalesforceTasks.clear();
            }
        } else {
            this.mSalesforceAllOpenTasks.clear();
            this.mSalesforceTasks.clear();
        }
        // Stored for the title choice in bindHeader.
        this.mSalesforceTaskHeader = salesforceDataSetting;
        notifyDataSetChanged();
        // Reported after notifying so the fragment sees the new total, headers and the final card
        // included.
        mListener.onAdapterItemCountChange(getItemCount());
    }

    /**
     * Returns the live set, not a copy; later checkbox clicks show through it.
     */
    Set<CrmTaskDTO> getSalesforceClosedTasks() {
        return this.mSalesforceClosedTasks;
    }

    void resetSalesforceClosedTasks() {
        mSalesforceClosedTasks.clear();
    }

    void setSuggestedFollowUps(List<TaskDTO> suggestedFollowUps) {
        if (suggestedFollowUps != null) {
            mSuggestedFollowUps = suggestedFollowUps;
        }
        else {
            // Empties in place the list given by an earlier call.
            mSuggestedFollowUps.clear();
        }
        notifyDataSetChanged();
        mListener.onAdapterItemCountChange(getItemCount());
    }

    /**
     * Removes one suggestion and animates it out; a follow-up not in the list, such as one already
     * removed, leaves everything unchanged.
     */
    private void removeSuggestedFollowUp(TaskDTO t) {
        int index = mSuggestedFollowUps.indexOf(t);
        if (index >= 0) {
            // Removes by object, so with duplicates the first equal entry goes, matching the index
            // found above.
            mSuggestedFollowUps.remove(t);
            //Plus 1 for the suggestions header at position 0
            notifyItemRemoved(index + 1);
            // Once the last follow-up is gone getHeaderCount drops by one, so the suggestion
            // header at position 0 is removed too; removing the only follow-up notifies position 1
            // and then 0.
            if(mSuggestedFollowUps.isEmpty()) {
                notifyItemRemoved(0);
            }
            mListener.onAdapterItemCountChange(getItemCount());
        }
    }

    /**
     * One holder class serves all five layouts; it also listens to its own task checkbox, finding
     * the task through the checkbox tag set in bindTask.
     */
    class SalesforceTaskListViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private TextView mTaskHeaderView;
        private TextView mTaskDueDateLabel;
        private TextView mTaskContactsLabel;
        private TextView mTaskContactsMoreLabel;
        private View mTaskListDivider;

        private CheckBox mTaskCompletionCheckbox;

        private View mHeaderFilterArrow;

        private TextView mSuggestedFupTitle;
        private TextView mSuggestedFupNameLabel;
        private ImageView mSuggestedFupContactImage;

        private TextView mHeaderView;

        /**
         * Length of the ", " separator placed between names.
         */
        private final int CONTACT_LIST_DELIMITER_LENGTH = 2;
        private Typeface fontPrimaryLight;
        private Typeface fontPrimaryBold;

        /**
         * A clone of the shared format, so switching it to UTC below leaves the shared one
         * untouched.
         */
        private DateFormat mDueDateFormat = (SimpleDateFormat)StringUtil.getDateFormat(mContext).clone();
        /**
         * Today, yesterday and tomorrow are fixed when the holder is built, in the device time
         * zone, and are not refreshed on later binds.
         */
        private Calendar mTodayDate = Calendar.getInstance();
        private Calendar mYesterdayDate = Calendar.getInstance();
        private Calendar mTomorrowDate = Calendar.getInstance();

        SalesforceTaskListViewHolder(View v) {
            super(v);

            fontPrimaryLight = TypefaceUtil.getInstance(mContext).getTypeface(mContext.getString(R.string.font_primary_light));
            fontPrimaryBold = TypefaceUtil.getInstance(mContext).getTypeface(mContext.getString(R.string.font_primary_bold));
            // Due dates are formatted in UTC, matching how bindTask reads their calendar fields.
            mDueDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            mTaskHeaderView = (TextView) v.findViewById(R.id.salesforce_task_card_item_header);
            mTaskDueDateLabel = (TextView) v.findViewById(R.id.salesforce_task_card_item_due_date_label);
            mTaskContactsLabel = (TextView) v.findViewById(R.id.salesforce_task_card_item_contact_label);
            mTaskContactsMoreLabel = (TextView) v.findViewById(R.id.salesforce_task_card_item_contacts_more_label);
            RelativeLayout mTaskItemContainer = (RelativeLayout) v.findViewById(R.id.salesforce_task_card_item_info_container);
            mTaskListDivider = v.findViewById(R.id.task_list_item_divider);

            mTaskCompletionCheckbox = (CheckBox) v.findViewById(R.id.salesforce_task_mark_complete_check_box);

            mSuggestedFupTitle = (TextView) v.findViewById(R.id.suggested_fup_title);
            mSuggestedFupNameLabel = (TextView) v.findViewById(R.id.suggested_fup_item_name_label);
            mSuggestedFupContactImage = (ImageView) v.findViewById(R.id.suggested_fup_contact_image);

            mHeaderView = (TextView) v.findViewById(R.id.salesforce_task_list_header);
            mHeaderFilterArrow = v.findViewById(R.id.salesforce_task_filter_arrow);

            // Shifted by one day each way to compare against due dates in bindTask.
            mYesterdayDate.add(Calendar.DAY_OF_YEAR, -1);
            mTomorrowDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        void bindSuggestedFollowUp(final TaskDTO task) {
            // The title is read from the task property keyed "rwc".
            mSuggestedFupTitle.setText(task.getPropertyValue("rwc"));

            final PersonDTO person = getPersonForTask(task);
            if (person != null) {
                mSuggestedFupNameLabel.setText(person.getName());

                // try to get actual image first
                String serverImageUrl = mImageUrlsMap.get(person.getEmail());
                if (serverImageUrl != null) {
                    float lineWidth = mContext.getResources().getDimensionPixelSize(R.dimen.suggested_fup_avatar_ring_width);
                    int lineColor = ContextCompat.getColor(mContext, R.color.contact_drawable_border_color);
                    CircleWithRingsTransform circleWithRingsTransform = new CircleWithRingsTransform(lineWidth, lineColor, 0, 0);
                    // getWebUrl always gets a path that starts with a slash: "img/a.png" becomes
                    // "/img/a.png", while "/img/a.png" is kept.
                    String url = NetworkUtil.getWebUrl(serverImageUrl.startsWith("/") ? serverImageUrl : "/" + serverImageUrl);
                    // The image is fitted to the view and drawn as a circle with a ring; if
                    // loading fails, onError swaps in the same letter avatar used when no URL is
                    // known.
                    Picasso.with(mContext).load(url).fit().centerInside()
                            .transform(circleWithRingsTransform).noFade()
                            .into(mSuggestedFupContactImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    mSuggestedFupContactImage.setImageBitmap(
                                            ImageUtil.getLetterAvatarBitmap(mContext,
                                                    person.getName(),
                                                    person.getEmail(),
                                                    sContactPhotoSize,
                                                    sContactPhotoSize,
                                                    R.dimen.suggested_fup_avatar_letter_font_size,
                                                    R.dimen.suggested_fup_avatar_ring_width,
                                                    R.color.contact_drawable_border_color,
                                                    0,
                                                    0));
                                }
                            });
                } else {
                    mSuggestedFupContactImage.setImageBitmap(ImageUtil.getLetterAvatarBitmap(mContext,
                            person.getName(),
                            person.getEmail(),
                            sContactPhotoSize,
                            sContactPhotoSize,
                            R.dimen.suggested_fup_avatar_letter_font_size,
                            R.dimen.suggested_fup_avatar_ring_width,
                            R.color.contact_drawable_border_color,
                            0,
                            0));
                }
            }
            else {
                // With no matching person, the letter avatar is drawn from a null name and email.
                mSuggestedFupContactImage.setImageBitmap(ImageUtil.getLetterAvatarBitmap(mContext,
                        (String)null,
                        (String)null,
                        sContactPhotoSize,
                        sContactPhotoSize,
                        R.dimen.suggested_fup_avatar_letter_font_size,
                        R.dimen.suggested_fup_avatar_ring_width,
                        R.color.contact_drawable_border_color,
                        0,
                        0));
            }

            // Passes the card's info container and the suggestion to the fragment.
            mListener.onSuggestedFollowUpCreated(itemView.findViewById(R.id.suggested_fup_card_info_container)
                                                ,task);
        }

        void bindTask(CrmTaskDTO task, boolean showDivider) {
            mTaskHeaderView.setText(task.getSubject());

            // Color, typeface and visibility are set on every path because a recycled row keeps
            // the look of the task bound before.
            mTaskDueDateLabel.setTextColor(ContextCompat.getColor(mContext, R.color.salesforce_tasks_text_color_dark));
            // An activity date of 0 or less means no due date, and the label is hidden.
            if (task.getActivityDate() > 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(task.getActivityDate());
                // Switching the zone after setting the time keeps the instant but makes the fields
                // below read in UTC, so a date stored as UTC midnight keeps its calendar day.
                c.setTimeZone(TimeZone.getTimeZone("UTC"));

                String dueDate = null;
                // Compares year and day of year with today, yesterday and tomorrow; a match shows
                // a word instead of a date, with yesterday in the overdue color.
                if(c.get(Calendar.YEAR) == mTodayDate.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == mTodayDate.get(Calendar.DAY_OF_YEAR)) {
                    dueDate = mContext.getString(R.string.today);
                    mTaskDueDateLabel.setTextColor(ContextCompat.getColor(mContext, R.color.inbox_blue));
                    mTaskDueDateLabel.setTypeface(fontPrimaryBold);
                }
                else if (c.get(Calendar.YEAR) == mYesterdayDate.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == mYesterdayDate.get(Calendar.DAY_OF_YEAR)) {
                    dueDate = mContext.getString(R.string.yesterday);
                    mTaskDueDateLabel.setTextColor(ContextCompat.getColor(mContext, R.color.valencia));
                    mTaskDueDateLabel.setTypeface(fontPrimaryBold);
                }
                else if(c.get(Calendar.YEAR) == mTomorrowDate.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == mTomorrowDate.get(Calendar.DAY_OF_YEAR)) {
                    dueDate = mContext.getString(R.string.tomorrow);
                    mTaskDueDateLabel.setTextColor(ContextCompat.getColor(mContext, R.color.inbox_blue));
                    mTaskDueDateLabel.setTypeface(fontPrimaryBold);
                }
                else {
                    // Other dates are shown formatted: past ones in the overdue color and bold,
                    // later ones in the plain color and light font.
                    if(c.getTimeInMillis() < mTodayDate.getTimeInMillis()) {
                        mTaskDueDateLabel.setTextColor(ContextCompat.getColor(mContext, R.color.valencia));
                        mTaskDueDateLabel.setTypeface(fontPrimaryBold);
                    }
                    else {
                        mTaskDueDateLabel.setTextColor(ContextCompat.getColor(mContext, R.color.biscay));
                        mTaskDueDateLabel.setTypeface(fontPrimaryLight);
                    }
                    dueDate = mDueDateFormat.format(c.getTime());
                }
                mTaskDueDateLabel.setText(dueDate);
                mTaskDueDateLabel.setVisibility(View.VISIBLE);
            }
            else {
                mTaskDueDateLabel.setVisibility(View.GONE);
            }

            // Builds "A, B, C" from the names of the task's whos in the set's iteration order, and
            // keeps the names in a list to count how many fit.
            if(task.getWhoCount() > 0) {
                StringBuilder contacts = new StringBuilder();
                List<String> contactsList = new ArrayList<>();
                String delimiter = "";
                Set<CrmDataDTO> contactNames = task.getWhos();
                boolean isFirst = true;
                if(contactNames != null && !contactNames.isEmpty()) {
                    for(CrmDataDTO contactName : contactNames) {
                        if(!isFirst) {
                            delimiter = ", ";
                        }
                        else {
                            isFirst = false;
                        }
                        contactsList.add(contactName.getName());
                        contacts.append(delimiter).append(contactName.getName());
                    }

                    mTaskContactsLabel.setText(mContext.getString(R.string.salesforce_task_card_item_contacts_label, contacts.toString()));
                    mTaskContactsLabel.setVisibility(View.VISIBLE);
                }

                // Works out how many names will not fit on the label's line so a "more" count can
                // be shown beside it.
                int moreContactsCount = getMoreContactsCount(contactsList, contacts.toString(), mTaskContactsLabel);
                if(moreContactsCount > 0) {
                    mTaskContactsMoreLabel.setText(mContext.getString(R.string.salesforce_task_card_item_contacts_more_label, moreContactsCount));
                    mTaskContactsMoreLabel.setVisibility(View.VISIBLE);
                }
                else {
                    mTaskContactsMoreLabel.setVisibility(View.GONE);
                }
            }
            else {
                mTaskContactsLabel.setVisibility(View.GONE);
                mTaskContactsMoreLabel.setVisibility(View.GONE);
            }

            if(showDivider) {
                mTaskListDivider.setVisibility(View.VISIBLE);
            }
            else {
                mTaskListDivider.setVisibility(View.GONE);
            }

            // The listener is removed before setChecked so restoring the state of a recycled row
            // does not reach onCheckedChanged and change mSalesforceClosedTasks; it is set again
            // below.
            mTaskCompletionCheckbox.setOnCheckedChangeListener(null);
            // The tag tells onCheckedChanged which task this row shows now.
            mTaskCompletionCheckbox.setTag(task);

            if(mSalesforceClosedTasks.contains(task)) {
                mTaskCompletionCheckbox.setChecked(true);
                // The strike-through flag is ORed in or masked out so other paint flags on the
                // header stay as they are.
                mTaskHeaderView.setPaintFlags(mTaskHeaderView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mTaskHeaderView.setTextColor(ContextCompat.getColor(mContext, R.color.kasmir));
            }
            else {
                mTaskCompletionCheckbox.setChecked(false);
                mTaskHeaderView.setPaintFlags(mTaskHeaderView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                mTaskHeaderView.setTextColor(ContextCompat.getColor(mContext, R.color.biscay));
            }
            mTaskCompletionCheckbox.setOnCheckedChangeListener(this);

            mListener.onTaskCreated(itemView.findViewById(R.id.salesforce_task_card_item_container)
                                    ,task);
        }

        /**
         * Sets the title from the filter setting and the filtered task count, and wires the filter
         * arrow to the listener.
         */
        void bindHeader(int position, int salesforceTasksSize) {
            if(position == 0 && getSuggestedFollowUpsSize() > 0) {
                mHeaderView.setText(mContext.getString(R.string.salesforce_task_list_header_suggested_fups_title));
            }
            else {
                switch (mSalesforceTaskHeader) {
                    case 0:
                        mHeaderView.setText(mContext.getString(R.string.salesforce_task_list_header_tasks_title,
                                salesforceTasksSize));
                        break;

                    case 1:
                        mHeaderView.setText(mContext.getString(R.string.salesforce_today_task_list_header_title,
                                salesforceTasksSize));
                        break;

                    case 2:
                        mHeaderView.setText(mContext.getString(R.string.salesforce_overdue_task_list_header_title,
                                salesforceTasksSize));
                        break;

                    default:
                        mHeaderView.setText(mContext.getString(R.string.salesforce_task_list_header_tasks_title,
                                salesforceTasksSize));
                        break;
                }
                // Arrow clicks are only forwarded to the listener.
                mHeaderFilterArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onTaskFiltersIconClicked();
                    }
                });
            }
        }

        /**
         * The final card only reports its view to the listener; it shows no adapter data.
         */
        void bindSalesforceDeepLink() {
            mListener.onDeepLinkCreated(itemView.findViewById(R.id.salesforce_task_deep_link_item));
        }

        /**
         * Counts names hidden past the allowed width: name lengths plus two for each separator are
         * summed until they reach the limit, and the names after that one are hidden. For "Ann,
         * Bob, Carol, Dave" (21 chars) and a limit of 10, the sums are 3, 8 and 15, so three names
         * count as shown and 1 is hidden.
         */
        private int getMoreContactsCount(final List<String> contactList, String contactListString, final TextView textView) {
            int moreContactsCount = 0;
            final int contactsLabelWidth = getAllowedWidth(contactListString, textView);
            // A limit of 0 or less, or one the whole text already fits in, reports no hidden
            // names.
            if(contactsLabelWidth > 0 && contactsLabelWidth < contactListString.length()) {
                int shownContactsLength = 0;
                int contactCount = 0;
                boolean isFirst = true;
                for (String contactStr : contactList) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        shownContactsLength += CONTACT_LIST_DELIMITER_LENGTH;
                    }
                    shownContactsLength += contactStr.length();
                    contactCount++;
                    if (shownContactsLength >= contactsLabelWidth) {
                        moreContactsCount = contactList.size() - contactCount;
                        break;
                    }
                }
            }

            return moreContactsCount;
        }

        // number of characters that fit on one line, minus room for the ellipsis, the count and the label text
        private int getAllowedWidth(String text, final TextView textView) {
            final int textLength = text.length();
            // measure(0, 0) passes UNSPECIFIED specs, so the measured width is what the view wants
            // for its current content, and breakText counts how many characters of the text fit in
            // it.
            textView.measure(0 ,0);
            final int MAX_TASK_CARD_NEW_LINE_WIDTH = textView.getPaint().breakText(text, 0, textLength,
                    true, textView.getMeasuredWidth(), null);

            // Room for the hidden-names count, taken as the number of digits in the text length
            // plus one.
            final int CONTACTS_COUNT_OFFSET = String.valueOf(textLength).length() + 1;
            final int ELLIPSIS_LENGTH = 3;
            // For example, if 60 characters fit, the text has 120 characters and the label holds
            // 30 characters besides the names, the result is 60 - 3 - 4 - 30 = 23.
            final int widthOffset = MAX_TASK_CARD_NEW_LINE_WIDTH - ELLIPSIS_LENGTH - CONTACTS_COUNT_OFFSET - (mTaskContactsLabel.length() - textLength);
            return widthOffset;
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The task comes from the tag bindTask set, so the callback acts on whichever task the
            // row shows now.
            CrmTaskDTO task = (CrmTaskDTO) buttonView.getTag();
            if(isChecked) {
                //Strikethrough text
                mTaskHeaderView.setPaintFlags(mTaskHeaderView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mTaskHeaderView.setTextColor(ContextCompat.getColor(mContext, R.color.kasmir));
                // Adding to a set makes repeated checks harmless.
                mSalesforceClosedTasks.add(task);
            }
            else {
                //Un-strikethrough text
                mTaskHeaderView.setPaintFlags(mTaskHeaderView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                mTaskHeaderView.setTextColor(ContextCompat.getColor(mContext, R.color.biscay));
                if(mSalesforceClosedTasks.contains(task)) {
                    mSalesforceClosedTasks.remove(task);
                }
            }
        }
    }

    /**
     * A null map empties the current one in place, which is the map passed on an earlier call.
     */
    public void setPersons(Map<String, PersonDTO> persons) {
        if (persons != null) {
            mPersons = persons;
        }
        else {
            mPersons.clear();
        }
    }

    /**
     * Stored as given; bindSuggestedFollowUp looks up image paths here by email.
     */
    public void setImageUrlsMap(Map<String, String> imageUrlsMap) {
        mImageUrlsMap = imageUrlsMap;
    }

    /**
     * Uses the first person id in the collection's iteration order; returns null when the task has
     * no ids or the id is not in mPersons.
     */
    private PersonDTO getPersonForTask(TaskDTO task) {
        if (task != null && task.getPersonIds() != null && !task.getPersonIds().isEmpty()) {
            return mPersons.get(task.getPersonIds().iterator().next());
        }
        return null;
    }

}
