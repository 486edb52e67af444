/*
 * A row view for one attachment in the compose screen, showing its name and, when known, a
 * human-readable size. Callers wire the remove button through addDeleteListener.
 */
package com.android.mail.compose;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.calvovik.android.R;

/**
 * Compose view for an attachment.
 */
class RIQAttachmentComposeView extends LinearLayout {
    private static final String LOG_TAG = LogTag.getLogTag();

    public RIQAttachmentComposeView(Context context, final String attachmentTitle, long sizeInBytes) {
        super(context);
        // The check skips building the debug message when debug logging is off.
        if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogUtils.d(LOG_TAG, "attachment view: %s %d", attachmentTitle, sizeInBytes);
        }
        // Inflating with this view as root attaches the layout's children directly, which
        // populateAttachmentData needs for its findViewById calls.
        LayoutInflater.from(getContext()).inflate(R.layout.attachment, this);
        populateAttachmentData(context, attachmentTitle, sizeInBytes);
    }

    public void addDeleteListener(OnClickListener listener) {
        // Works only because the constructor has already inflated the layout holding the remove
        // button.
        ImageButton cancelbtn = (ImageButton) findViewById(R.id.remove_attachment);
        cancelbtn.setOnClickListener(listener);
    }

    private void populateAttachmentData(Context context, String name, long sizeInBytes) {
        ((TextView) findViewById(R.id.attachment_name)).setText(name);
        // A size of zero or less, such as an unknown size of 0, hides the size view instead of
        // showing "0".
        if (sizeInBytes > 0) {
            ((TextView) findViewById(R.id.attachment_size)).setText(
                    AttachmentUtils.convertToHumanReadableSize(context, sizeInBytes));
        } else {
            findViewById(R.id.attachment_size).setVisibility(View.GONE);
        }
    }
}
