/*
 * Draws a pinned copy of the current section header over a RecyclerView. On each frame, onDrawOver
 * finds the adapter position of the top child and asks the adapter for that item's header
 * position. It binds that header into one cached ViewHolder and measures and lays it out by hand.
 * It then draws the header at the top or, when the child under the header's bottom edge is itself
 * a header, shifts it up so the next header pushes it off. The StickyHeaderAdapter interface
 * supplies header lookup, creation and binding.
 */
package com.calvovik.android.salesforce;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private StickyHeaderAdapter mAdapter;
    /**
     * Created on first use and rebound every frame, so one header view serves every section.
     */
    private RecyclerView.ViewHolder mViewHolder;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        mAdapter = adapter;
    }

    @Override public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        View topView = parent.getChildAt(0);
        if (topView == null) {
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topView);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        View currentHeader = getHeaderViewForItem(topChildPosition, parent);
        if (currentHeader == null) {
            return;
        }
        // The header view is never attached to the list, so it must be measured and laid out here
        // before getBottom and draw return real values.
        fixLayoutSize(parent, currentHeader);

        int contactPoint = currentHeader.getBottom();
        View childInContact = getChildInContact(parent, contactPoint);
        if (childInContact == null) {
            return;
        }

        if (mAdapter.isHeader(parent.getChildAdapterPosition(childInContact))) {
            moveHeader(c, currentHeader, childInContact);
            return;
        }

        drawHeader(c, currentHeader);
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    private void moveHeader(Canvas c, View currentHeader, View nextHeader) {
        c.save();
        // Shifts the header so its bottom meets the next header's top. With a next-header top of
        // 30 and a height of 48, it is drawn at -18 and slides off as the next header rises.
        c.translate(0, nextHeader.getTop() - currentHeader.getHeight());
        currentHeader.draw(c);
        c.restore();
    }

    private View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
        int headerPosition = mAdapter.getHeaderPositionForItem(itemPosition);
        if (headerPosition == RecyclerView.NO_POSITION) {
            return null;
        }

        if (mViewHolder == null) {
            mViewHolder = mAdapter.createHeaderViewHolder(parent);
        }
        mAdapter.bindHeaderData(mViewHolder, headerPosition);
        return mViewHolder.itemView;
    }

    /**
     * Returns the first child whose vertical span covers contactPoint, with the top inclusive and
     * the bottom exclusive, or null if no child does.
     */
    private View getChildInContact(RecyclerView parent, int contactPoint) {
        View childInContact = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getBottom() > contactPoint &&
                child.getTop() <= contactPoint) {
                childInContact = child;
                break;
            }
        }
        return childInContact;
    }

    /**
     * Width is forced to the parent's width and height is left unspecified, so the header takes
     * its natural height; the parent's padding is subtracted from both. The view must already
     * carry LayoutParams.
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                                                           parent.getPaddingLeft() + parent.getPaddingRight(),
                                                           view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                                                            parent.getPaddingTop() + parent.getPaddingBottom(),
                                                            view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Positions passed to these methods are adapter positions. Returning NO_POSITION from
     * getHeaderPositionForItem means no header is drawn for that item.
     */
    public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
        int getHeaderPositionForItem(int itemPosition);

        T createHeaderViewHolder(ViewGroup parent);

        void bindHeaderData(T holder, int headerPosition);

        boolean isHeader(int itemPosition);
    }
}
