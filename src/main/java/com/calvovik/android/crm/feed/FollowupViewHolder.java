/*
 * Binds a suggested follow-up card: a heading from the person's name or email, person and company
 * thumbnails, a reason text and a due-time label. Its reply and task buttons switch the card to a
 * progress area and pass the follow-up and its adapter position to the callback supplied in bind,
 * so bind must run before any click. The inProgress flag lets the adapter keep that progress state
 * when the card is bound again.
 */
package com.calvovik.android.crm.feed;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.TaskDTO;
import com.calvovik.dto.client.feed.FeedSuggestedFollowupDTO;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.tracking.TrackingClient;

public class FollowupViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

    private TextView mAction;
    private TextView mReason;
    private TextView mAgo;
    private ImageView mAuthorImage;
    private ImageView mCompanyImage;
    private MainActivity mContext;
    private SuggestedFollowupCallback mFollowupCallback;
    private FeedSuggestedFollowupDTO mFollowup;
    private RelativeLayout mButtons;
    private RelativeLayout mProgress;

    /**
     * Runs once per inflated holder rather than per bound item, so the creation event counts views
     * created, and the click listeners are set only here.
     */
    public FollowupViewHolder(MainActivity context, View itemView) {
        super(itemView);
        TrackingClient.logEvent("suggested_fup_card_created", "Feed");

        mAuthorImage = (ImageView) itemView.findViewById(R.id.activity_author_image);
        mCompanyImage = (ImageView) itemView.findViewById(R.id.company_image);
        mAction = (TextView) itemView.findViewById(R.id.activity_action);
        mReason = (TextView) itemView.findViewById(R.id.activity_body);
        mAgo = (TextView) itemView.findViewById(R.id.activity_ago);
        TextView replyBtn = (TextView) itemView.findViewById(R.id.reply_btn);
        TextView taskBtn = (TextView) itemView.findViewById(R.id.task_btn);
        mButtons = (RelativeLayout) itemView.findViewById(R.id.buttons_container);
        mProgress = (RelativeLayout) itemView.findViewById(R.id.progress_container);

        ImageView topBg = (ImageView) itemView.findViewById(R.id.top_bg);
        ImageView bottomBg = (ImageView) itemView.findViewById(R.id.bottom_bg);

        // MULTIPLY tints both background drawables with the neutral colour.
        topBg.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.neutral_4),
                PorterDuff.Mode.MULTIPLY);
        bottomBg.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.neutral_4),
                PorterDuff.Mode.MULTIPLY);

        mContext = context;

        replyBtn.setOnClickListener(this);
        taskBtn.setOnClickListener(this);
    }

    public void bind(final FeedSuggestedFollowupDTO item, SuggestedFollowupCallback followupCallback,
                     boolean inProgress) {
        // Holders are recycled, so the callback and item are replaced on every bind.
        mFollowupCallback = followupCallback;
        mFollowup = item;
        TaskDTO task = item.getTaskDTO();
        PersonDTO person = item.getPersonDTO();

        // The heading falls back from the name field to the person's email, then to a generic
        // string.
        if (!TextUtils.isEmpty(mFollowup.getPersonName())) {
            mAction.setText(mContext.getString(R.string.follow_up_with_person, mFollowup.getPersonName()));
        } else if (person != null && !TextUtils.isEmpty(person.getEmail())) {
            mAction.setText(mContext.getString(R.string.follow_up_with_person, person.getEmail()));
        } else {
            mAction.setText(R.string.follow_up_with_someone);
        }

        String personThumbUrl = NetworkUtil.getWebUrl(item.getPersonImgUrl());
        int personDefaultResId = R.drawable.ic_contact_picture;
        PicassoHelper.loadRoundedCorner(mContext, personThumbUrl, personDefaultResId, mAuthorImage);

        String companyThumbUrl = NetworkUtil.getWebUrl(item.getCompanyImgUrl());
        int companyDefaultResId = R.drawable.ic_social_group;
        PicassoHelper.loadRoundedCorner(mContext, companyThumbUrl, companyDefaultResId, mCompanyImage);

        // Visibility follows the raw company URL being non-null, not the converted URL handed to
        // the loader.
        if (mFollowup.getCompanyImgUrl() != null) {
            mCompanyImage.setVisibility(View.VISIBLE);
        } else {
            mCompanyImage.setVisibility(View.GONE);
        }

        // Restores the progress state for a card whose action is still running.
        if (inProgress) {
            mButtons.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mButtons.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }

        SpannableStringBuilder text;

        // All three properties must be present. The first becomes the text, and the span between
        // the parsed second and third values is bolded, so "4" and "9" bold characters 4 to 8.
        if (task.getPropertyValue("rwc") != null && task.getPropertyValue("rcs") != null &&
                task.getPropertyValue("rce") != null) {
            text = new SpannableStringBuilder(task.getPropertyValue("rwc"));
            text.setSpan(new StyleSpan(Typeface.BOLD),
                    Integer.parseInt(task.getPropertyValue("rcs")),
                    Integer.parseInt(task.getPropertyValue("rce")),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else if (!TextUtils.isEmpty(task.getPropertyValue("srcmsg"))) {
            text = new SpannableStringBuilder(task.getPropertyValue("srcmsg"));
        } else {
            text = new SpannableStringBuilder("");
        }

        mReason.setText(text);

        // The due date of the task is shown as a relative time.
        setTime(mFollowup.getTaskDTO().getDateDue().getTime());

    }

    public void setTime(long time) {
        String timeAgo = DateTimeUtil.getPrettyAgo(time);
        mAgo.setText(mContext.getString(R.string.time_ago, timeAgo));
    }

    @Override
    public void onClick(View v) {
        // Both buttons hide the buttons and show progress before calling back; the position lets
        // the callback find the card, and the reply click is logged before the callback while the
        // task click is logged after it.
        switch (v.getId()) {
            case R.id.reply_btn:
                TrackingClient.logClick("btn_reply_fup", "Feed");
                mButtons.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mFollowupCallback.onCreateReply(mFollowup, getAdapterPosition());
                break;

            case R.id.task_btn:
                mButtons.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mFollowupCallback.onCreateTask(mFollowup, getAdapterPosition());
                TrackingClient.logClick("btn_accept_fup", "Feed");
                break;
        }
    }
}
