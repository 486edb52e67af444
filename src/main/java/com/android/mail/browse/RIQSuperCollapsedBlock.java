/*
 * A frame layout that stands for a run of hidden messages in a conversation. bind stores an
 * adapter item and builds a styled summary of how many non-draft and draft messages that item
 * covers. A click clears the summary and, on a later pass of the view's handler, hands the item to
 * the listener given to initialize. onFinishInflate must run before bind, because setText writes
 * into the child text view looked up there.
 */
package com.android.mail.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvovik.android.R;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.TypefaceUtil;

public class RIQSuperCollapsedBlock extends FrameLayout implements
		View.OnClickListener {

	/**
	 * Item whose inclusive start and end range and draft count drive the summary; it stays null
	 * until bind is called.
	 */
	private RIQConversationViewAdapter.SuperCollapsedBlockItem mSuperCollapsedItem;
    private TextView mSuperCollapsedText;
    private OnClickListener mClick;

    public RIQSuperCollapsedBlock(Context context, AttributeSet atts) {
        super(context, atts);
        setActivated(false);
        // The view handles its own clicks and forwards them to mClick.
        setOnClickListener(this);
    }

    /**
     * Sets the listener notified when this collapsed block is clicked.
     */
    public void initialize(OnClickListener clickListener) {
        mClick = clickListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cached child that setText fills; bind before inflation finishes would hit a null here.
        mSuperCollapsedText = (TextView) findViewById(R.id.super_collapsed_text);
    }

    public void bind(final RIQConversationViewAdapter.SuperCollapsedBlockItem superCollapsedBlockItem) {
    	this.mSuperCollapsedItem = superCollapsedBlockItem;
        setText();
    }

    private void setText() {
    	final SpannableStringBuilder ssb = new SpannableStringBuilder();
    	// Hidden messages that are not drafts
    	int threadCount = (mSuperCollapsedItem.getEnd() - mSuperCollapsedItem.getStart() + 1) - mSuperCollapsedItem.getDraftMessagesCount();
    	    	
        // Start and end are inclusive, so start 3, end 7 and 2 drafts give 5 - 2 = 3 non-draft
        // messages. Only a positive count adds bold primary-font text in the kasmir color.
        if (threadCount > 0) {
            SpannableString spannableString = new SpannableString(getResources()
                    .getQuantityString(R.plurals.conversation_view_collapsed_view_thread_count,
                    threadCount, threadCount));
            Typeface tface = TypefaceUtil.getInstance(getContext()).getTypeface(getContext().getString(R.string.font_primary_bold));
            spannableString.setSpan(new CustomTypefaceSpan(tface), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.kasmir)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(spannableString);
        }
        
    	if (mSuperCollapsedItem.hasDraft()) {
    		int draftMessagesCount = mSuperCollapsedItem.getDraftMessagesCount();
    		SpannableString spannableString;
    		
    		// With non-draft text already present, the draft-count plural follows it; with no
    		// non-draft messages, the draft-only plural is used instead.
    		if (threadCount > 0) {
    			spannableString = new SpannableString(getResources()
    					.getQuantityString(R.plurals.conversation_view_collapsed_view_draft_count, 
    	                draftMessagesCount, draftMessagesCount));
    		}
    		else {
    			spannableString = new SpannableString(getResources()
    					.getQuantityString(R.plurals.conversation_view_collapsed_view_draft_only, 
    	                draftMessagesCount, draftMessagesCount));
    		}
    		
    		Typeface tface = TypefaceUtil.getInstance(getContext()).getTypeface(getContext().getString(R.string.font_primary_regular));
    		spannableString.setSpan(new CustomTypefaceSpan(tface), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.valencia)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    		// The space is appended whenever drafts exist, including when it is the first thing in
    		// the builder.
    		ssb.append(" ");
    		ssb.append(spannableString);
    	}

        mSuperCollapsedText.setText(ssb);
        // The spoken description counts only non-draft messages and uses threadCount even when it
        // is zero.
        String description = getResources().getQuantityString(
        		R.plurals.show_messages_read, threadCount,
        		threadCount);
        setContentDescription(description);
    }
        
	@Override
	public void onClick(View v) {
        TextView superCollapsedText = (TextView) findViewById(R.id.super_collapsed_text);
        // The summary is emptied right away, while the listener call is posted and runs after this
        // click handler returns.
        superCollapsedText.setText("");
        if (mClick != null) {
        	getHandler().post(new Runnable() {
                @Override
                public void run() {
                	mClick.onSuperCollapsedClick(mSuperCollapsedItem);
                }
            });
            
        }
	}

    // Callback used when this collapsed block is clicked.
	public interface OnClickListener {
	    /**
	     * Receives the item most recently passed to bind.
	     */
	    void onSuperCollapsedClick(RIQConversationViewAdapter.SuperCollapsedBlockItem superCollapsedBlockItem);
	}
	
    
}
