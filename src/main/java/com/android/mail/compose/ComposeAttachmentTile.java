/*
 * Attachment tile for the compose screen that always shows its info text, set once in the
 * constructor before inflation finishes.
 */
package com.android.mail.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.android.mail.ui.AttachmentTile;
import com.calvovik.android.R;

public class ComposeAttachmentTile extends AttachmentTile {
    
    public ComposeAttachmentTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlwaysShowInfoText(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageButton closeButton = (ImageButton)findViewById(R.id.attachment_tile_close_button);
    }
}
