package com.android.mail.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.text.BidiFormatter;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.RIQMessageAttachmentTile;
import com.android.mail.compose.RIQComposeAttachmentTile;
import com.android.mail.photo.MailPhotoViewActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.android.mail.utils.ViewUtils;
import com.google.common.collect.Maps;
import com.calvovik.android.R;

import java.util.HashMap;
import java.util.List;

/**
 * The custom list view to display conversation attachments.
 *
 * <p>
 * The number of columns in the view is as many of the
 * {@code attachment_tile_min_size} wide tiles that can fit
 * within the horizontal space. A uniform padding spaces out the columns
 * within the view. The height of each row is the same as the width of a column;
 * different rows have a uniform padding.
 *
 *         <p>
 *         The following diagram illustrates how 3 attachments are laid out
 *         across 2 columns and 2 rows.
 *
 *         <pre>
 *         ------------------------------------------------------------------------
 *         <-- tile width --><-- padding --><-- tile width -->
 *         |                  |         |                  |   ^
 *         ^   attachment #1  |         |   attachment #2  | tile height
 *         |                  |         |                  |   v
 *         ------------------------------------------------------------------------
 *         |   tile height    |         |                  |
 *         ------------------------------------------------------------------------
 *         ^   attachment #3  |         |                  |
 *         |                  |         |                  |
 *         |                  |         |                  |
 *         ------------------------------------------------------------------------
 *         </pre>
 *
 */
public class RIQAttachmentTileGrid extends FrameLayout implements RIQAttachmentTile.AttachmentPreviewCache,
        RIQMessageAttachmentTile.PhotoViewHandler {


    /**
     * Tile previews are cached here per grid, keyed by the attachment's identifier URI string; a
     * second set() for the same URI replaces the earlier preview.
     */
    private final LayoutInflater mInflater;
    private Account mAccount;
    private final int mTileMinSize;
    private final int mTilePadding;
    private final HashMap<String, RIQAttachmentTile.AttachmentPreview> mAttachmentPreviews;
    private int mColumnCount;
    private ConversationMessage mMessage;
    private FragmentManager mFragmentManager;
    private List<Attachment> mAttachments;

    public RIQAttachmentTileGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        final Resources res = context.getResources();
        mTileMinSize = res.getDimensionPixelSize(R.dimen.attachment_tile_min_size);
        mTilePadding = res.getDimensionPixelSize(R.dimen.attachment_tile_padding);
        mAttachmentPreviews = Maps.newHashMap();
    }

    /**
     * Configure the grid with the given attachment models, reusing existing
     * tiles where possible.
     */
    public void configureGrid(FragmentManager fragmentManager, Account account, ConversationMessage message,
            List<Attachment> attachments, boolean allowSave, BidiFormatter bidiFormatter) {
        mFragmentManager = fragmentManager;
        mAccount = account;
        mMessage = message;
        mAttachments = attachments;
        int i = 0;
        for (final Attachment attachment : attachments) {
            addMessageTileFromAttachment(attachment, i++, allowSave, bidiFormatter);
        }
    }

    /**
     * Render an attachment at the given position of the grid.
     *
     * @param attachment       the attachment model to add
     * @param pos              the position to insert the attachment tile
     * @param allowSave        whether or not to allow the attachment to be
     *                         saved/downloaded
     */
    private void addMessageTileFromAttachment(Attachment attachment, int pos, boolean allowSave,
            BidiFormatter bidiFormatter) {

        RIQMessageAttachmentTile tile;
        // Children are reused by position. Any child already at this index must be a message tile,
        // or the cast below fails; compose tiles added before this would break that.
        if (getChildCount() <= pos) { // no view to reuse
            tile = RIQMessageAttachmentTile.inflate(mInflater, this);
            tile.initialize(mFragmentManager);
            tile.setPhotoViewHandler(this);
            addView(tile);
        } else {
            tile = (RIQMessageAttachmentTile) getChildAt(pos);
        }
        // render the attachment in this view
        tile.render(attachment, pos, this, allowSave, bidiFormatter);
    }

    /**
     * Compose tiles are always appended as a new child and never reuse an existing view.
     */
    public RIQComposeAttachmentTile addComposeTileFromAttachment(Attachment attachment) {
        RIQComposeAttachmentTile tile;
        tile = RIQComposeAttachmentTile.inflate(mInflater, this);
        addView(tile);
        tile.render(attachment, this, BidiFormatter.getInstance());
        return tile;
    }


    @Override
    public void viewPhoto(RIQMessageAttachmentTile messageAttachmentTile) {
        // The child index doubles as the attachment index, which holds because configureGrid
        // renders attachment i into child i.
        int index = indexOfChild(messageAttachmentTile);
        // Opening the viewer needs the message's attachment list URI; without it only a toast is
        // shown. mAccount is read only on this path, so configureGrid must have run first.
        if(mMessage!=null && mMessage.attachmentListUri!=null)
            MailPhotoViewActivity.startMailPhotoViewActivity(getContext(), mAccount.getEmailAddress(), mMessage,
                    index);
        else
            Toast.makeText(getContext(), R.string.photo_attachment_view_error_uri_not_available, Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * This view sends no accessibility events itself; every call is dropped.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        return;
    }

    /**
     * The height spec is ignored; height always comes from the row count.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onMeasureForTiles(widthMeasureSpec);
    }

    /**
     * Called during measurement. The tiles are measured equally up
     * to the given width. The height is determined by the number of rows that
     * create a packed grid. Tiles are square.
     *
     * @param widthMeasureSpec the horizontal space requirement as imposed by its
     *            parent view.
     */
    private void onMeasureForTiles(int widthMeasureSpec) {
        // the attachment tile grid has as much width as is allocated
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int childCount = getChildCount();
        if (childCount == 0) { // no tiles or height
            setMeasuredDimension(width, 0);
            return;
        }

        // the number of columns is the number of tiles can fit within the given width
        mColumnCount = width / mTileMinSize;
        // When the width is below one minimum tile there is still one column, and that tile is
        // narrower than the minimum.
        if (mColumnCount == 0) {
            mColumnCount = 1;
        }

        // leftover pixels are handed out one by one to the first tiles
        final int tilePaddingTotalWidth = (mColumnCount - 1) * mTilePadding;
        final int availableSpace = width - tilePaddingTotalWidth;
        final int tileWidth = availableSpace / mColumnCount;
        final int leftoverWidth = availableSpace - (tileWidth * mColumnCount);

        int i = 0;
        while (i < childCount) {
            final View child = getChildAt(i);
            // increase width of tiles as a leftover pixel are consumed
            int tileExtraWidth = i < leftoverWidth ? 1 : 0;
            // The height uses tileWidth without the extra pixel, so every row has the same height.
            child.measure(
                    MeasureSpec.makeMeasureSpec(tileWidth + tileExtraWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY));
            i++;
        }

        // height is determined by the number of rows and their height
        final int rowCount = (childCount - 1) / mColumnCount + 1;
        // Each row also adds the first child's bottom padding, which assumes all tiles share that
        // padding.
        final int gridHeight = (tileWidth + getChildAt(0).getPaddingBottom()) * rowCount + //
                (rowCount - 1) * mTilePadding;
        setMeasuredDimension(width, gridHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        onLayoutForTiles();
    }

    /**
     * Called during layout. The tiles are laid out in a grid
     * derived from the measurement phase.
     */
    private void onLayoutForTiles() {
        final int childCount = getChildCount();
        if (childCount == 0) { // no tiles to lay out
            return;
        }

        boolean isMirrored = ViewUtils.isViewRtl(this);

        // track position of new child to be added
        int childLeft = isMirrored ? getMeasuredWidth() - getChildAt(0).getMeasuredWidth() : 0;
        int childTop = 0;
        int column = 0;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            // A new row starts on each multiple of mColumnCount. The column check keeps child 0
            // from starting a new row.
            if (column != 0 && (i % mColumnCount == 0)) {
                // current view will go in new column and new row
                column = 0;
                // In RTL the row restarts at the right edge, measured with this child's own width,
                // which can differ by the leftover pixel.
                childLeft = isMirrored ? getMeasuredWidth() - childWidth : 0;
                childTop += childHeight + mTilePadding;
            }
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            // while RTL, decrement x location
            childLeft += isMirrored ? -(childWidth + mTilePadding) : childWidth + mTilePadding;
            column++;
        }
    }


    public List<Attachment> getAttachments() {
        return mAttachments;
    }


    @Override
    public void set(Attachment attachment, Bitmap bitmap) {
        final String key = attachment.getIdentifierUri().toString();
        if (key != null) {
            mAttachmentPreviews.put(key, new RIQAttachmentTile.AttachmentPreview(attachment, bitmap));
        }
    }

    @Override
    public Bitmap get(Attachment attachment) {
        final String key = attachment.getIdentifierUri().toString();
        if (key != null) {
            final RIQAttachmentTile.AttachmentPreview preview = mAttachmentPreviews.get(key);
            if (preview != null) {
                return preview.preview;
            }
        }
        return null;
    }
}
