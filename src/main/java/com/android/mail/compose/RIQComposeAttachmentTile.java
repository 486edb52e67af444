/*
 * Builds the attachment tile used while composing: inflating it from its layout runs the
 * constructor, then onFinishInflate finds the close button, and only after that can a caller
 * attach the delete listener.
 */
package com.android.mail.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.mail.ui.RIQAttachmentTile;
import com.calvovik.android.R;

/**
 * An attachment tile of the message being composed: always shows the name and size, and has a
 * close button that removes the attachment.
 */
public class RIQComposeAttachmentTile extends RIQAttachmentTile {

    private ImageButton mCloseButton;

    public RIQComposeAttachmentTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so the info text is already on before the first layout.
        setAlwaysShowInfoText(true);
    }

    public static RIQComposeAttachmentTile inflate(LayoutInflater inflater, ViewGroup parent) {
        // Passing false leaves adding the tile to parent to the caller; parent only supplies the
        // layout parameters.
        return (RIQComposeAttachmentTile) inflater.inflate(R.layout.riq_compose_attachment_tile,
                parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCloseButton = (ImageButton) findViewById(R.id.attachment_tile_close_button);
    }

    public void addDeleteListener(OnClickListener listener) {
        // mCloseButton is set only in onFinishInflate, so call this on a tile that came from
        // inflation.
        mCloseButton.setOnClickListener(listener);
    }
}
