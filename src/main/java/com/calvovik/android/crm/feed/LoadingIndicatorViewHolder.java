package com.calvovik.android.crm.feed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;

/**
 * A ViewHolder for showing a loading indicator or a load more button based on the state of the feed loading in the
 * feedfragment
 */
public class LoadingIndicatorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public static final String TAG = "LoadingIndicatorViewHol";
    private ProgressBar mProgressBar;
    private Button mLoadMoreButton;
    private MainActivity mContext;
    private ViewGroup mContent;

    private View mTearTop;
    private View mTearBottom;

    private int mEventId;

    private FeedDataProvider mDataProvider;

    /**
     * Constructs a new LoadingIndicatorViewHolder
     * @param context     Context to get resources and share with onclick listener
     * @param view        view to use as view
     * @param dataProvider The provider to use for data requests on click of load more
     */
    public LoadingIndicatorViewHolder(MainActivity context, View view, FeedDataProvider dataProvider) {
        super(view);
        mContext = context;
        // The content group is the view whose background setBackground changes, and it must exist
        // in the layout or setBackground throws.
        mContent = (ViewGroup) view.findViewById(android.R.id.content);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
        mLoadMoreButton = (Button) view.findViewById(android.R.id.button1);
        mTearBottom = view.findViewById(R.id.tear_bottom);
        mTearTop = view.findViewById(R.id.tear_top);
        mDataProvider = dataProvider;
        // The holder is its own click listener, so a click uses whichever event id the latest bind
        // or setEventId stored.
        mLoadMoreButton.setOnClickListener(this);
    }

    /**
     * setter for the event id to use for this holder
     * @param eventId the event id
     */
    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    /**
     * Shows the loading indicator and hides the button
     */
    public void showLoadingIndicator() {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadMoreButton.setVisibility(View.GONE);
    }

    /**
     * Shows the load more button and hide the loading indicator
     */
    public void showLoadMoreButton() {
        mProgressBar.setVisibility(View.GONE);
        mLoadMoreButton.setVisibility(View.VISIBLE);
    }

    /**
     * implements the button's click listener to easily request the data
     * @param v view clicked
     */
    @Override
    public void onClick(View v) {
        // Without a provider the click only logs a warning and requests nothing.
        if (mDataProvider != null) {
            mDataProvider.getDataForEvent(mEventId);
        } else {
            Log.w(TAG, "FeedDataProvider is null, cannot get data for event " + mEventId);
        }
    }

    /**
     * Binds the state to the view
     * @param eventId event id that is associated with this holder
     * @param state   state to put this in
     */
    public void bind(int eventId, int state) {
        setEventId(eventId);
        // State 2 shows the load more button and state 1 the progress bar; any other state leaves
        // both views as a previous bind set them, since this holder may be recycled.
        if (2 == state) {
            showLoadMoreButton();
            mLoadMoreButton.setText(getButtonString(eventId));
        } else if (1 == state) {
            showLoadingIndicator();
        }
        // Only event 3 in state 2 gets the white content with tear edges and a transparent button;
        // every other combination resets to the transparent content and default button, so a
        // recycled holder never keeps the event 3 look.
        if (eventId == 3 && state == 2) {
            setBackground(1);
            mLoadMoreButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        } else {
            setBackground(2);
            mLoadMoreButton.setBackgroundResource(android.R.drawable.btn_default);
        }
    }

    /**
     * Sets the background style tells the holder what kind of background to use
     * @param style the type of background
     */
    @SuppressWarnings("deprecation")
    public void setBackground(int style) {
        // Style 1 gives a white content with both tears shown, style 2 a transparent content with
        // both tears gone; any other value changes nothing.
        switch (style) {
            case 1:
                mContent.setBackgroundColor(Color.WHITE);
                setTearVisibility(View.VISIBLE);

                break;
            case 2:
                mContent.setBackgroundColor(Color.TRANSPARENT);
                setTearVisibility(View.GONE);

                break;
            default:
                break;
        }
    }

    /**
     * Sets the tear visibility
     * @param tearVisibility the visibility to use from view
     */
    public void setTearVisibility(int tearVisibility) {
        // Both tears always take the same visibility.
        mTearBottom.setVisibility(tearVisibility);
        mTearTop.setVisibility(tearVisibility);
    }

    /**
     * gets the string associated with the particular event type
     * @param eventId the event id to use to get the string relating to the event
     * @return string to use for the button
     */
    private String getButtonString(int eventId) {
        String buttonString;
        // Events 0, 1, 2 and 4 use the load more text and event 3 the view more text; an unknown
        // id logs a warning and falls back to load more instead of failing.
        switch (eventId) {
            case 0:
            case 1:
            case 2:
            case 4:
                buttonString = mContext.getString(R.string.load_more);
                break;
            case 3:
                buttonString = mContext.getString(R.string.view_more);
                break;
            default:
                Log.w(TAG, String.format("Unknown event id %d for button string, defaulting to LOAD MORE", eventId));
                buttonString = mContext.getString(R.string.load_more);
                break;
        }
        return buttonString;
    }
}
