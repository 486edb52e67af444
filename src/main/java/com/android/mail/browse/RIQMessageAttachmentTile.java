package com.android.mail.browse;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.text.BidiFormatter;

import com.android.email.service.AttachmentService;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.RIQAttachmentTile;
import com.android.ex.photo.util.ImageUtils;
import com.calvovik.android.R;

/**
 * An attachment tile of a received message. A tap shows an image in the photo viewer and opens
 * any other file in an app that can show it, downloading it first when it is not saved yet.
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
            download(attachment);
            return;
        }
        open(attachment);
    }

    /** Asks AttachmentService for the attachment, and opens it once it is saved. */
    private void download(final Attachment attachment) {
        final Context context = getContext();
        final Uri row = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI,
                Long.parseLong(attachment.uri.getLastPathSegment()));
        context.getContentResolver().registerContentObserver(row, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        Attachment saved = null;
                        try (Cursor c = context.getContentResolver().query(attachment.uri,
                                UIProvider.ATTACHMENT_PROJECTION, null, null, null)) {
                            if (c != null && c.moveToFirst()) {
                                saved = new Attachment(c);
                            }
                        }
                        if (saved != null && saved.state == UIProvider.AttachmentState.SAVED) {
                            context.getContentResolver().unregisterContentObserver(this);
                            open(saved);
                        } else if (saved == null
                                || saved.state == UIProvider.AttachmentState.FAILED) {
                            context.getContentResolver().unregisterContentObserver(this);
                            Toast.makeText(context, R.string.attachment_not_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        final ContentValues values = new ContentValues();
        values.put("uiState", UIProvider.AttachmentState.DOWNLOADING);
        values.put("uiDestination", UIProvider.AttachmentDestination.CACHE);
        context.getContentResolver().update(row, values, null, null);
        AttachmentService.restartDownloads(context);
    }

    private void open(Attachment attachment) {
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
