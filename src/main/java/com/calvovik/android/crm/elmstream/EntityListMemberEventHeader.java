/*
 * Header row of the event screen. It extends the regular event item with an HTML body view, a
 * comment-count divider and a listener the fragment uses to fetch the full body. For email events,
 * a tap on the short body text calls onFullBodyRequested; the fragment loads the body and returns
 * it through setEventBody, which swaps the text view for the web view. increaseCommentCount adds
 * locally posted comments, held in mThreadCountOffset, to the count the base class computes.
 */
package com.calvovik.android.crm.elmstream;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.RemoteImageDTO;
import com.calvovik.dto.client.StreamViewDTO;

public class EntityListMemberEventHeader extends EntityListMemberEventItem {
	
	private WebView mBodyWebView;
	private EntityListMemberEventHeaderListener mListener;
	/**
	 * Sum of all increments so far; for example, a computed count of 4 after two increments of 1
	 * displays 6.
	 */
	private int mThreadCountOffset = 0;
	private TextView mCommentCountDivider;
	
	public EntityListMemberEventHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCommentCountDivider = (TextView) findViewById(R.id.comment_divider_text);
		mBodyWebView = (WebView) findViewById(R.id.event_item_body_web);
	}
	
	@Override
	protected String getAuthorImageUrl(PersonDTO author) {
		String resourceaddress = null;
		// Only the first remote image is used; an empty source address is returned as is, without
		// going through getWebUrl.
		if (author.getRemoteImages() != null && author.getRemoteImages().size() >=1 && author.getRemoteImages().get(0)!=null) {
			resourceaddress = ((RemoteImageDTO) author.getRemoteImages().get(0)).getSourceUrl();
			if (!TextUtils.isEmpty(resourceaddress)) {
				resourceaddress = NetworkUtil.getWebUrl(resourceaddress);
			}
		}
		return resourceaddress;
	}
	
	@Override
	protected void updateCommentView() {
		super.updateCommentView();
		int threadCount = (int) computeThreadCount();
		mCommentCountDivider.setText(getResources().getQuantityString(R.plurals.comments_count, (int)threadCount, (int)threadCount));
	}
	
	public void increaseCommentCount(int increment) {
		mThreadCountOffset += increment;
		int threadCount = (int) computeThreadCount() + mThreadCountOffset;
		mCommentCountDivider.setText(getResources().getQuantityString(R.plurals.comments_count, (int)threadCount, (int)threadCount));
	}
	
	@Override
	public void readEventFromStream(EventStubDTO event, StreamViewDTO stream) {
		super.readEventFromStream(event, stream);
		if ("email".equals(event.getType())) {
			mBodyTextView.setOnClickListener(this);
		}
	}
	
	public void setEventBody(String body) {
		// An empty or null body leaves the short text visible and the web view hidden.
		if (!TextUtils.isEmpty(body)) {
			mBodyWebView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
			mBodyWebView.setVisibility(View.VISIBLE);
			mBodyTextView.setVisibility(View.GONE);
		}
	}
	
	public interface EntityListMemberEventHeaderListener {
		void onFullBodyRequested(EntityListMemberEventHeader entityListMemberEventHeader);
	}
	
	public void setListener(EntityListMemberEventHeaderListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.event_item_body_text:
			if (mListener != null) {
				mListener.onFullBodyRequested(EntityListMemberEventHeader.this);
			}
			break;
		}
	}
	
	@Override
	protected boolean showCommentCount() {
		return false;
	}
}
