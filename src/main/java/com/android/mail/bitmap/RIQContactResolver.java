/*
 * Collects contact-photo requests into a batch and resolves them on one background thread, handing
 * each result to its destination drawable on the UI thread. add queues a request and destination
 * pair and calls notifyBatchReady. run snapshots the batch into a new RIQContactResolverTask and
 * starts it unless the previous task is still running. The task collects the distinct emails and
 * takes one of two paths. For Salesforce organizations it looks up image URLs and downloads
 * resized bitmaps with Picasso; otherwise it loads photo bytes from a repository and decodes them
 * with DecodeTask. Each outcome is published as progress, and onPostExecute calls notifyBatchReady
 * again.
 */
package com.android.mail.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.bitmap.BitmapCache;
import com.android.bitmap.DecodeTask;
import com.android.bitmap.ReusableBitmap;
import com.android.common.repository.RIQContactInfoRepository;
import com.android.ex.photo.util.Trace;
import com.android.mail.ContactInfo;
import com.android.mail.RIQContactInfo;
import com.android.mail.bitmap.ContactRequest.ContactRequestHolder;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.google.common.collect.ImmutableMap;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.repository.ContactIQImageUrlRepository;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Used to perform a batch lookup and decode contact photos.
 */
public class RIQContactResolver extends ContactResolver{

    private static final String TAG = LogTag.getLogTag();

    /**
     * Core and maximum size are both one, so batch tasks run strictly one after another from an
     * unbounded queue, and the one-second keep-alive never applies.
     */
    private static final Executor SMALL_POOL_EXECUTOR = new ThreadPoolExecutor(1, 1, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static final Executor EXECUTOR = SMALL_POOL_EXECUTOR;

    protected final ContentResolver mResolver;
    private final BitmapCache mCache;
    /**
     * Always the application context taken in the constructor; the task reads preferences,
     * resources and Picasso from it.
     */
    private Context mContext;

    /**
     * Pending requests in the order they were added; duplicates collapse by ContactRequestHolder
     * equality.
     */
    private final LinkedHashSet<ContactRequestHolder> mBatch;
    /**
     * Most recently started task, checked by run to decide whether a new batch may start.
     */
    private RIQContactResolverTask mTask;

    /**
     * Carries one request and its bitmap from doInBackground to onProgressUpdate; bitmap is null
     * when no photo was found or loaded.
     */
    private static class Result {
        public final ContactRequestHolder request;
        public final ReusableBitmap bitmap;

        private Result(ContactRequestHolder request, ReusableBitmap bitmap) {
            this.request = request;
            this.bitmap = bitmap;
        }
    }

    public RIQContactResolver(ContentResolver resolver, BitmapCache cache, Context context) {
        super(resolver, cache);
        mResolver = resolver;
        mCache = cache;
        mBatch = new LinkedHashSet<>();
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        // An empty batch starts nothing, so no task is created.
        if (mBatch.isEmpty()) {
            return;
        }
        // Only allow a single run at a time
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            LogUtils.d(TAG, "ContactResolver << batch skip");
            return;
        }

        Trace.beginSection("ContactResolver run");

        LogUtils.d(TAG, "ContactResolver >> batch start");
        // The task iterates this copy on its background thread, so later add or remove calls on
        // mBatch cannot change the set under it.
        final LinkedHashSet<ContactRequestHolder> batch = new LinkedHashSet<ContactRequestHolder>(
                mBatch);
        // At this point the old task is pending or finished, never running, so cancelling it only
        // stops a task that has not started.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = getRiqContactResolverTask(batch);
        mTask.executeOnExecutor(EXECUTOR);

        Trace.endSection();
    }

    /**
     * Factory hook so a subclass can supply its own task for the same batch snapshot.
     */
    protected RIQContactResolverTask getRiqContactResolverTask(LinkedHashSet<ContactRequestHolder> batch) {
        // Create the task that will run in the background
        return new RIQContactResolverTask(batch, mResolver, mCache, this);
    }

    @Override
    public void add(ContactRequest contactRequest, ContactDrawableInterface destination) {
        // Wrapping in a holder lets one request be queued once per destination.
        mBatch.add(new ContactRequestHolder(contactRequest, destination));
        // Notify in case the batch period has expired in the meantime
        notifyBatchReady();
    }

    @Override
    public void remove(ContactRequest contactRequest, ContactDrawableInterface destination) {
        // Builds a new holder to match the queued one, so removal works only when holder equality
        // compares request and destination.
        mBatch.remove(new ContactRequestHolder(contactRequest, destination));
    }

    /**
     * Performs a batch lookup and decode of contact photos executed on a background thread.
     */
    public class RIQContactResolverTask extends AsyncTask<Void, Result, Void> {
        /**
         * Snapshot of the batch handed over by run; not shared with mBatch.
         */
        private final Set<ContactRequestHolder> mContactRequests;
        private final ContentResolver mResolver;
        private final BitmapCache mCache;
        /**
         * Resolver that is notified from onPostExecute once every request has been published.
         */
        private final ContactResolver mCallback;

        public RIQContactResolverTask(Set<ContactRequestHolder> contactRequests,
                ContentResolver resolver, BitmapCache cache, ContactResolver callback) {
            mContactRequests = contactRequests;
            mResolver = resolver;
            mCache = cache;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Trace.beginSection("set up");
            // Using a set means several requests for the same email cause a single lookup.
            final Set<String> emails = new HashSet<String>(mContactRequests.size());
            for (ContactRequestHolder contactRequestHolder : mContactRequests) {
                final String email = contactRequestHolder.getEmail();
                emails.add(email);
            }
            Trace.endSection();

            // The organization preference picks the path: remote image URLs and Picasso downloads,
            // or locally loaded photo bytes that are decoded.
            if (RIQDefaultSharedPreferences.getInstance(mContext).isSalesforceOrganization()) {
                final Map<String, String> contactIQPhotos = loadContactIQPhotos(mContext, emails);

                for (ContactRequestHolder contactRequestHolder : mContactRequests) {
                    final String email = contactRequestHolder.getEmail();
                    // A null map means the whole URL lookup failed, so every request in the batch
                    // is published with a null bitmap.
                    if (contactIQPhotos == null) {
                        LogUtils.d(TAG, "ContactIQResolver -- failed  %s", email);
                        publishProgress(new Result(contactRequestHolder, null));
                        Trace.endSection();
                        continue;
                    }

                    ReusableBitmap reusableBitmap = null;

                    // Keys are the exact request emails; a missing entry means no URL is known for
                    // that contact.
                    String imageURI = contactIQPhotos.get(email);
                    if (imageURI == null) {
                        LogUtils.d(TAG, "No photo URL found for %s", email);
                        publishProgress(new Result(contactRequestHolder, null));
                        Trace.endSection();
                        continue;
                    } else {
                        // Ensures one leading slash before building the web URL, e.g. "img/a.png"
                        // becomes "/img/a.png" while "/img/a.png" is left as is.
                        if (!imageURI.startsWith("/")) {
                            imageURI = "/" + imageURI;
                        }

                        String imagePath = NetworkUtil.getWebUrl(imageURI);

                        // Target size in pixels from dimension resources; Picasso resizes the
                        // download to exactly these bounds.
                        int width = (int) mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
                        int height = (int) mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);

                        Bitmap bitmap = null;

                        try {
                            // get() is synchronous and blocks this background thread; an
                            // IOException is logged and leaves bitmap null.
                            bitmap = Picasso.with(mContext)
                                    .load(imagePath)
                                    .resize(width, height)
                                    .get();
                        } catch (IOException e) {
                            String errorMessage = e.toString();
                            LogUtils.d(TAG, errorMessage);
                        }

                        if (bitmap != null) {
                            // Logical size is set to the requested resize bounds rather than read
                            // back from the bitmap.
                            reusableBitmap = new ReusableBitmap(bitmap);
                            reusableBitmap.setLogicalHeight(height);
                            reusableBitmap.setLogicalWidth(width);
                        }
                    }

                    // Caches the outcome under the request, with null recorded when the download
                    // failed.
                    mCache.put(contactRequestHolder.contactRequest, reusableBitmap);

                    if (reusableBitmap != null) {
                        // Takes a reference before the bitmap is published to the destination in
                        // onProgressUpdate.
                        reusableBitmap.acquireReference();
                    }

                    // Clears any bytes so the request does not keep photo data after this run.
                    contactRequestHolder.contactRequest.bytes = null;

                    publishProgress(new Result(contactRequestHolder, reusableBitmap));
                    Trace.endSection();
                }
            } else {
                Trace.beginSection("load contact photo bytes");
                // Map from email to contact info; a null map is treated as a failed lookup for
                // every request.
                final ImmutableMap<String, RIQContactInfo> contactPhotos = loadContactPhotos(emails, mContext);
                Trace.endSection();

                for (ContactRequestHolder contactRequestHolder : mContactRequests) {
                    Trace.beginSection("decode");
                    final String email = contactRequestHolder.getEmail();
                    if (contactPhotos == null) {
                        LogUtils.d(TAG, "ContactResolver -- failed  %s", email);
                        publishProgress(new Result(contactRequestHolder, null));
                        Trace.endSection();
                        continue;
                    }
                    final ContactInfo contactPhoto = contactPhotos.get(email);
                    // The email had no entry in the loaded contacts, so it is skipped with a null
                    // result.
                    if (contactPhoto == null) {
                        LogUtils.d(TAG, "ContactResolver  -- skipped %s", email);
                        publishProgress(new Result(contactRequestHolder, null));
                        Trace.endSection();
                        continue;
                    }

                    final byte[] bytes = contactPhoto.photoBytes;
                    // A contact may be found yet have no photo bytes; that counts as a failure
                    // with a null result.
                    if (bytes == null) {
                        LogUtils.d(TAG, "ContactResolver -- failed  %s", email);
                        publishProgress(new Result(contactRequestHolder, null));
                        Trace.endSection();
                        continue;
                    }
                    // DecodeTask reads the image from the request, so the bytes must be set before
                    // decoding.
                    contactRequestHolder.contactRequest.bytes = bytes;

                    LogUtils.d(TAG, "ContactResolver ++ found   %s", email);

                    // Decode size comes from the destination drawable, so each destination gets a
                    // bitmap sized for its own bounds.
                    final DecodeTask.DecodeOptions options = new DecodeTask.DecodeOptions(
                            contactRequestHolder.destination.getDecodeWidth(),
                            contactRequestHolder.destination.getDecodeHeight(),
                            0.5f, 0);

                    // Decode the contact photo
                    final ReusableBitmap reusableBitmap = new DecodeTask(
                            contactRequestHolder.contactRequest, options, null, null, mCache)
                            .decode();

                    // Manually reset to avoid carrying over to the next task
                    contactRequestHolder.contactRequest.bytes = null;

                    // Published results reach onProgressUpdate on the UI thread, one Result per
                    // call.
                    publishProgress(new Result(contactRequestHolder, reusableBitmap));
                    Trace.endSection();
                }
            }
            return null;
        }

        /**
         * Batch load contact photos. This method allows for overriding of
         * batch loading behavior in subclasses.
         */
        ImmutableMap<String, RIQContactInfo> loadContactPhotos(Set<String> emails, Context applicationContext) {
            // Blocks the background thread until the repository returns contact info for the given
            // emails.
            return RIQContactInfoRepository.newInstance().fetchContactInfoSynchronous(mResolver, emails, applicationContext, true);
        }

        protected Map<String, String> loadContactIQPhotos(Context context, Set<String> emails) {
            // The repository takes a list, so the email set is copied; list order follows the
            // set's iteration order.
            ArrayList<String> list = new ArrayList(emails);
            return ContactIQImageUrlRepository.getInstance().loadContactIQImagesByEmailsSynchronous(list);
        }

        @Override
        protected void onProgressUpdate(Result... result) {
            // Each publishProgress call passes exactly one Result, so only the first element is
            // read.
            final ContactRequestHolder contactRequest = result[0].request;
            final ReusableBitmap output = result[0].bitmap;
            // Only failures are cached here on the UI thread; non-null bitmaps are not put into
            // the cache by this method.
            if (output == null) {
                mCache.put(contactRequest.contactRequest, null);
            }

            // The destination is always called, with a null bitmap when nothing could be loaded.
            contactRequest.destination.onDecodeComplete(contactRequest.contactRequest, output);
        }

        @Override
        protected void onPostExecute(Void v) {
            // Hands control back to the resolver after the batch so requests still waiting in
            // mBatch can be scheduled.
            mCallback.notifyBatchReady();
        }
    }
}
