/*
 * Reads the message's attachment list through the content resolver once, in onCreate, and keeps
 * the content URIs of attachments with an image MIME type. It pages through them with a ViewPager
 * built in code. The caller's index counts all attachments, while pages count only images, so
 * onCreate maps one to the other as it filters. When there is no image to show, the activity
 * finishes at once.
 */
package com.android.mail.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.ex.photo.util.ImageUtils;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the image attachments of a message full screen, one page each, starting at the one
 * tapped.
 */
public class MailPhotoViewActivity extends AppCompatActivity {
    /**
     * Extra keys shared by startMailPhotoViewActivity and onCreate.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_ATTACHMENT_LIST_URI = "attachment_list_uri";
    private static final String EXTRA_INDEX = "index";

    /**
     * Filled once in onCreate and read by the pager adapter; its order is the page order.
     */
    private final List<Uri> mPhotos = new ArrayList<>();

    /**
     * @param index the place of the tapped attachment among the message's attachments
     */
    public static void startMailPhotoViewActivity(Context context, String account,
            Message message, int index) {
        final Intent intent = new Intent(context, MailPhotoViewActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        // Only the list URI is passed, not the attachments, so the rows are read again when the
        // activity starts.
        intent.putExtra(EXTRA_ATTACHMENT_LIST_URI, message.attachmentListUri);
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri listUri = getIntent().getParcelableExtra(EXTRA_ATTACHMENT_LIST_URI);
        // Defaults to 0 when missing, so the first attachment row is treated as the tapped one.
        final int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // The page to open; it stays 0 when the tapped attachment is not a shown image.
        int start = 0;
        if (listUri != null) {
            final Cursor cursor = getContentResolver().query(listUri,
                    UIProvider.ATTACHMENT_PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    // i counts every row, shown or not, to match the caller's index.
                    for (int i = 0; cursor.moveToNext(); i++) {
                        final Attachment attachment = new Attachment(cursor);
                        if (ImageUtils.isImageMimeType(attachment.getContentType())
                                && attachment.contentUri != null) {
                            // start is the page number, which is the count of images kept so far.
                            // Example: rows PDF, image, image with index 2 give start 1.
                            if (i == index) {
                                start = mPhotos.size();
                            }
                            mPhotos.add(attachment.contentUri);
                        }
                    }
                } finally {
                    // Closed in finally, so an exception while building an Attachment still closes
                    // the cursor.
                    cursor.close();
                }
            }
        }
        if (mPhotos.isEmpty()) {
            // There is nothing to show, so the screen closes instead of showing an empty pager.
            finish();
            return;
        }
        final ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPhotos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, which is what instantiateItem
                // returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The image loads from its content URI when the page is created; pages outside the
                // pager's kept range are rebuilt when revisited.
                image.setImageURI(mPhotos.get(position));
                // The page must be added to the container here, because the pager does not add it.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view lets it and its image be freed once the page leaves the
                // pager's kept range.
                container.removeView((View) object);
            }
        });
        // Set after the adapter, because setCurrentItem needs the page count.
        pager.setCurrentItem(start);
        setContentView(pager);
        // The title is the account string from the intent, and is null when none was given.
        setTitle(getIntent().getStringExtra(EXTRA_ACCOUNT));
    }
}
