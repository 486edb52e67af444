package com.android.mail.browse;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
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

import java.util.ArrayList;
import java.util.List;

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
        // The photo viewer pages through the message's images that are on the device, so an image
        // tap fetches the images not there yet, as a tap on another file fetches that file.
        final boolean image = isPhoto(attachment);
        final List<Attachment> missing = new ArrayList<>();
        final ViewGroup grid = (ViewGroup) getParent();
        for (int i = 0; i < grid.getChildCount(); i++) {
            final Attachment other = ((RIQAttachmentTile) grid.getChildAt(i)).getAttachment();
            if (other != null && other.contentUri == null
                    && (other == attachment || image && isPhoto(other))) {
                missing.add(other);
            }
        }
        if (missing.isEmpty()) {
            show(attachment);
        } else {
            download(missing, attachment);
        }
    }

    private boolean isPhoto(Attachment attachment) {
        return ImageUtils.isImageMimeType(attachment.getContentType()) && mPhotoViewHandler != null;
    }

    private void show(Attachment attachment) {
        if (isPhoto(attachment)) {
            mPhotoViewHandler.viewPhoto(this);
        } else {
            open(attachment);
        }
    }

    /**
     * Asks AttachmentService for the attachments, and shows the tapped one once none of them is
     * still on its way.
     */
    private void download(final List<Attachment> attachments, final Attachment tapped) {
        final Context context = getContext();
        context.getContentResolver().registerContentObserver(EmailContent.Attachment.CONTENT_URI,
                true, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        Attachment saved = null;
                        for (Attachment attachment : attachments) {
                            Attachment now = null;
                            try (Cursor c = context.getContentResolver().query(attachment.uri,
                                    UIProvider.ATTACHMENT_PROJECTION, null, null, null)) {
                                if (c != null && c.moveToFirst()) {
                                    now = new Attachment(c);
                                }
                            }
                            if (now != null && now.state != UIProvider.AttachmentState.SAVED
                                    && now.state != UIProvider.AttachmentState.FAILED) {
                                return;
                            }
                            if (attachment == tapped) {
                                saved = now;
                            }
                        }
                        context.getContentResolver().unregisterContentObserver(this);
                        if (tapped.contentUri != null) {
                            show(tapped);
                        } else if (saved != null
                                && saved.state == UIProvider.AttachmentState.SAVED) {
                            show(saved);
                        } else {
                            Toast.makeText(context, R.string.attachment_not_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        final ContentValues values = new ContentValues();
        values.put("uiState", UIProvider.AttachmentState.DOWNLOADING);
        values.put("uiDestination", UIProvider.AttachmentDestination.CACHE);
        for (Attachment attachment : attachments) {
            context.getContentResolver().update(ContentUris.withAppendedId(
                    EmailContent.Attachment.CONTENT_URI,
                    Long.parseLong(attachment.uri.getLastPathSegment())), values, null, null);
        }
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
