/*
 * Renders one folder row. After inflation it caches its child views, and bind fills in the name
 * and either an unseen-count pill or an unread count from the Folder. During drag and drop it asks
 * the bound drop handler whether the drag fits this folder and passes drops to that handler. While
 * any drag is in progress it adds a custom drawable state so the background can show drag mode.
 * The pill corner radii are shared by all instances and loaded once.
 */
package com.android.mail.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mail.providers.Folder;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.Utils;
import com.calvovik.android.R;

public class RIQFolderItemView extends RelativeLayout {
    private TextView mFolderTextView;
    private Folder mFolder;
    private FolderItemView.DropHandler mDropHandler;
    private TextView mUnreadCountTextView;
    private TextView mUnseenCountTextView;
    private ImageView mFolderParentIcon;

    // A cache-only value, not set by drawable state. When true, the drawable state
    // includes STATE_DRAG_MODE.
    private boolean mIsDragMode;

    private static final int[] STATE_DRAG_MODE = {
        R.attr.state_drag_mode
    };

    // A float array for computing radii of unseen count pills
    private static float[] sUnseenCornerRadii;

    private final String LOG_TAG = LogTag.getLogTag();

    public RIQFolderItemView(Context c, AttributeSet attrs) {
        super(c, attrs);
        loadResources(c);
    }

    /**
     * Static cache: the first view built reads the radius, and later views reuse it even if they
     * get another context. The eight values are an x and a y radius for each of the four corners,
     * as RoundRectShape expects.
     */
    private void loadResources(Context context) {
        // Only load sUnseenCornerRadii if it isn't already loaded.
        if (sUnseenCornerRadii == null) {
            final float radius =
                    context.getResources().getDimension(R.dimen.folder_rounded_corner_radius);
            sUnseenCornerRadii = new float[] {
                    radius, radius, radius, radius, radius, radius, radius, radius
            };
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain views with these ids, because bind and the count setters use
        // these fields without null checks.
        mFolderTextView = (TextView) findViewById(R.id.name);
        mUnreadCountTextView = (TextView) findViewById(R.id.unread);
        mUnseenCountTextView = (TextView) findViewById(R.id.unseen);
        mFolderParentIcon = (ImageView) findViewById(R.id.folder_parent_icon);
    }

    /**
     * Check if the views for the given folders are the same. The parameter
     * objects are allowed to be null. If both are null, then they are
     * considered the same view.
     *
     * @return true if the views should be the same, false otherwise.
     */
    public static boolean areSameViews(Folder f1, Folder f2) {
        // Example: (null, null) gives true, (folder, null) gives false, and the same instance
        // gives true at once. Otherwise the uri, name, child flag and both counts must all match.
        if(f1 == null) {
            return f2 == null;
        } else if (f2 == null) {
            return false;
        }

        if (f1 == f2) {
            return true;
        }

        return f1.folderUri.equals(f2.folderUri)
                && f1.name.equals(f2.name)
                && f1.hasChildren == f2.hasChildren
                && f1.unseenCount == f2.unseenCount
                && f1.unreadCount == f2.unreadCount;
    }

    public void bind(Folder folder, FolderItemView.DropHandler dropHandler) {
        mFolder = folder;
        mDropHandler = dropHandler;

        // The folder counts as a leaf when its type shares any bit with this mask. A leaf, or a
        // type equal to the constant below, shows the plain name instead of the hierarchical
        // description.
        final boolean isLeaf = (folder.type & 0x2af6) != 0;
        // Show the hierarchical description of the folder, if it exists, unless the
        // folder type excludes it.
        if (!TextUtils.isEmpty(folder.hierarchicalDesc) && !isLeaf
                && mFolder.type != 16384) {
            mFolderTextView.setText(folder.hierarchicalDesc);
        } else {
            mFolderTextView.setText(folder.name);
        }

        mFolderParentIcon.setVisibility(View.GONE);

        // Unseen count only applies to inbox
        if (mFolder.isInbox() && mFolder.unseenCount > 0) {
            // An inbox with unseen mail shows the pill in place of the unread count. Any other
            // folder, or an inbox with zero unseen, hides the pill and shows the unread count.
            mUnreadCountTextView.setVisibility(View.GONE);
            setUnseenCount(mFolder.getBackgroundColor(Color.BLACK), mFolder.unseenCount);
        } else {
            mUnseenCountTextView.setVisibility(View.GONE);
            setUnreadCount(Utils.getFolderUnreadDisplayCount(mFolder));
        }
    }

    public void setTypeface(boolean bold) {
        // Only the fake-bold bit changes: OR sets it and AND with its complement clears it, and
        // the other paint flags stay as they were.
        if (bold) {
            mFolderTextView.setPaintFlags(mFolderTextView.getPaintFlags()
                    | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            mFolderTextView.setPaintFlags(mFolderTextView.getPaintFlags()
                    & (~Paint.FAKE_BOLD_TEXT_FLAG));
        }
    }

    public void setIcon(Folder folder) {
        ImageView imageView =  (ImageView) findViewById(R.id.folder_icon);
        Folder.setIcon(folder, imageView);
    }

    private void setUnreadCount(int unreadCount) {
        // Show the unread count.
        mUnreadCountTextView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        // A zero or negative count hides the view and leaves its old text unchanged.
        if (unreadCount > 0) {
            mUnreadCountTextView.setText(Utils.getUnreadCountString(getContext(), unreadCount));
        }
    }

    private void setUnseenCount(int unseenBackground, int unseenCount) {
        // show unseen count
        mUnseenCountTextView.setVisibility(unseenCount > 0 ? View.VISIBLE : View.GONE);
        if (unseenCount > 0) {
            // Each call builds a new shape and drawable, and all of them share the static radii
            // array.
            RoundRectShape rr = new RoundRectShape(sUnseenCornerRadii, null, null);
            ShapeDrawable background = new ShapeDrawable(rr);
            final Paint paint = background.getPaint();
            paint.setColor(unseenBackground);
            mUnseenCountTextView.setBackgroundDrawable(background);
            mUnseenCountTextView.setText(Utils.getUnseenCountString(getContext(),
                    unseenCount));
        }
    }

    public final void overrideUnreadCount(int unreadCount) {
        // Logs the text shown now beside the given count, then replaces the text.
        LogUtils.e(LOG_TAG,
                "FLF->FolderItem.getFolderView: unread count mismatch found (%s vs %d)",
                mUnreadCountTextView.getText(), unreadCount);
        setUnreadCount(unreadCount);
    }

    private boolean isDroppableTarget(final DragEvent event) {
        return mDropHandler != null && mDropHandler.supportsDrag(event, mFolder);
    }

    @Override
    public boolean onDragEvent(final DragEvent event) {
        switch (event.getAction()) {
            // Every row enters drag mode when a drag starts, whether it can take the drop or not.
            // The return value tells the framework whether this row wants more events for this
            // drag.
            case DragEvent.ACTION_DRAG_STARTED:
                setDragMode(true);
                return isDroppableTarget(event);
            case DragEvent.ACTION_DRAG_ENTERED:
                return isDroppableTarget(event);
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return isDroppableTarget(event);
            case DragEvent.ACTION_DROP:
                // With no handler the drop is refused. Otherwise the drop goes to the handler with
                // the bound folder and counts as handled.
                if (mDropHandler == null) {
                    return false;
                }
                mDropHandler.handleDrop(event, mFolder);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // The end of a drag always clears drag mode, so every row that entered it at the
                // start goes back to normal.
                setDragMode(false);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room for the drag-mode state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsDragMode) {
            RelativeLayout.mergeDrawableStates(drawableState, STATE_DRAG_MODE);
        }
        return drawableState;
    }

    private void setDragMode(final boolean isDragMode) {
        // refreshDrawableState makes the framework call onCreateDrawableState again, and that
        // method reads this flag.
        mIsDragMode = isDragMode;
        refreshDrawableState();
    }
}
