package com.android.mail.browse;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.text.BidiFormatter;

import com.android.mail.providers.Attachment;
import com.android.mail.ui.RIQAttachmentTile;
import com.android.ex.photo.util.ImageUtils;
import com.calvovik.android.R;

/**
 * An attachment tile of a received message. A tap shows an image in the photo viewer and opens
 * any other file in an app that can show it.
 */
public class RIQMessageAttachmentTile extends RIQAttachmentTile implements View.OnClickListener {

    /** Shows the images of the message. */
    public interface PhotoViewHandler {
        void viewPhoto(RIQMessageAttachmentTile tile);
    }

    private PhotoViewHandler mPhotoViewHandler;
    private FragmentManager mFragmentManager;

    public RIQMessageAttachmentTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public static RIQMessageAttachmentTile inflate(LayoutInflater inflater, ViewGroup parent) {
        return (RIQMessageAttachmentTile) inflater.inflate(R.layout.riq_message_attachment_tile,
                parent, false);
    }

    public void initialize(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setPhotoViewHandler(PhotoViewHandler handler) {
        mPhotoViewHandler = handler;
    }

    /**
     * @param index the attachment's place among the message's attachments
     * @param allowSave whether the attachment may be saved
     */
    public void render(Attachment attachment, int index, AttachmentPreviewCache cache,
            boolean allowSave, BidiFormatter bidiFormatter) {
        render(attachment, cache, bidiFormatter);
    }

    @Override
    public void onClick(View v) {
        final Attachment attachment = getAttachment();
        if (attachment == null) {
            return;
        }
        if (ImageUtils.isImageMimeType(attachment.getContentType()) && mPhotoViewHandler != null) {
            mPhotoViewHandler.viewPhoto(this);
            return;
        }
        if (attachment.contentUri == null) {
            Toast.makeText(getContext(), R.string.attachment_not_found,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(attachment.contentUri, attachment.getContentType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }
}
