/*
 * Receives Firebase data messages and turns each one into an app action or a system notification.
 * onMessageReceived passes the data map to processNotification, which checks login and dispatches
 * on "dst_type". Depending on the type, it posts calendar or folder sync requests to the main
 * thread, or shows a read-receipt, phone-call or feed notification. Feed items accumulate in one
 * lazily loaded static RIQNotificationSet shared by the whole process. Each feed update cancels
 * the shown notification and reposts either a single view or an inbox summary under the set's id.
 * Public static helpers let other code mute a tracking pixel and dismiss or clear notifications,
 * and new tokens are forwarded for registration only while logged in.
 */
package com.calvovik.android.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.mail.utils.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.EmailTrackingApiService;
import com.calvovik.android.data.repository.SimpleIQCallback;
import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.utils.DataSourceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

import retrofit2.Response;

public class FcmListenerService extends FirebaseMessagingService
{
    private static final RIQLogTracer LOG_TRACER = new RIQLogTracer("FirebaseListenerService", 70);
    /**
     * Null until the first getFeedNotifications call loads it; being static, it outlives
     * individual service instances within the process.
     */
    private static RIQNotificationSet sFeedNotifications;
    /**
     * Bound to the main looper, so sync requests and the delayed dismissal in muteTrackingPixel
     * run on the main thread instead of the thread that delivered the message.
     */
    private static final Handler MAIN_THREAD_HANDLER = new Handler(Looper.getMainLooper());
    
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        FcmListenerService.LOG_TRACER.log(16, "onMessageReceived: remoteMessage.data: %s", message.getData());
        this.processNotification(message.getData());
    }
    
    @Override
    public void onNewToken(final String token) {
        // When logged out the token is only logged, not forwarded anywhere.
        super.onNewToken(token);
        FcmListenerService.LOG_TRACER.log(16, "onNewToken: '%s'", token);
        if (!RIQAccount.isLoggedIn(this.getApplicationContext())) {
            return;
        }
        // The token travels under the "fcm_token" extra, and the work is queued rather than run
        // inline.
        final Intent intent = new Intent(this.getApplicationContext(), (Class)RegistrationIntentService.class);
        intent.putExtra("fcm_token", token);
        RegistrationIntentService.enqueueWork(this.getApplicationContext(), intent);
    }
    
    private void processNotification(final Map<String, String> notification) {
        final Context context = this.getApplicationContext();
        final String dst_type = notification.get("dst_type");
        // Messages without a type, or that arrive while logged out, are dropped; a type not
        // matched by any case below is also ignored.
        if (dst_type == null) {
            return;
        }
        if (!RIQAccount.isLoggedIn(context)) {
            return;
        }
        final String s = dst_type;
        // The type is known to be non-null here, which the string switch requires.
        switch (s) {
            case "email_tracking": {
                this.displayReadReceiptNotification(context, new RIQNotification(notification));
                break;
            }
            case "calevent": {
                // May be null when the key is absent; it is passed on unchanged.
                final String dataSourceId = notification.get("dst_dsId");
                FcmListenerService.MAIN_THREAD_HANDLER.post((Runnable)new Runnable() {
                    @Override
                    public void run() {
                        DataSourceManager.getInstance().requestCalendarSync(context, dataSourceId);
                    }
                });
                break;
            }
            case "email": {
                final String dataSourceId = notification.get("dst_dsId");
                FcmListenerService.MAIN_THREAD_HANDLER.post((Runnable)new Runnable() {
                    @Override
                    public void run() {
                        DataSourceManager.getInstance().requestFolderRefresh(context, dataSourceId);
                    }
                });
                break;
            }
            case "memberstream": {
                final RIQNotification riqNotification = new RIQNotification(notification);
                this.updateFeedNotification(context, riqNotification);
                break;
            }
            case "phonecall": {
                // The phone-call payload is reshaped so the notification body shows the number and
                // the title comes from a string resource.
                final RIQNotification riqNotification = new RIQNotification(notification);
                riqNotification.message = riqNotification.phoneNumber;
                riqNotification.subject = context.getString(R.string.make_a_call);
                this.displayPhoneCallNotification(context, riqNotification);
                break;
            }
        }
    }
    
    /**
     * Deriving the id from the number's hash makes repeated pushes for the same number replace one
     * notification; a null number shares id 0.
     */
    private int getPhoneCallNotificationId(final RIQNotification notification) {
        final String phoneNumber = notification.phoneNumber;
        if (phoneNumber == null) {
            FcmListenerService.LOG_TRACER.log(4, "getPhoneCallNotificationId called with null phone number");
            return 0;
        }
        return phoneNumber.hashCode();
    }
    
    private void displayPhoneCallNotification(final Context context, final RIQNotification notification) {
        // On API 26 and above this check always passes; below that a stored preference decides.
        if (!this.areCommentNotificationsEnabled(context)) {
            return;
        }
        // Builds a "tel:" URI around the raw number, so the dial screen opens with it filled in.
        final Uri uri = new Uri.Builder().scheme("tel").opaquePart(notification.phoneNumber).build();
        final Intent intent = new Intent("android.intent.action.DIAL", uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final int phoneCallNotificationId = this.getPhoneCallNotificationId(notification);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            // No delete intent is attached, so dismissing this notification sends no broadcast.
            notificationManager.notify(phoneCallNotificationId, buildSingleNotification(context, notification, intent, null, R.drawable.ic_inbox_notification_24_white, "IQCRM_CHANNEL"));
        }
    }
    
    private void displayReadReceiptNotification(final Context context, final RIQNotification notification) {
        if (!this.areReadReceiptNotificationsEnabled(context)) {
            return;
        }
        // A missing or empty pixel id is only logged and display continues; both null and "" end
        // up with notification id 0.
        if (TextUtils.isEmpty(notification.pixelId)) {
            FcmListenerService.LOG_TRACER.log(4, "pixel id is null for read receipt notification");
        }
        final String persistenceId = this.getReadReceiptPersistenceId(notification);
        // This one-item set exists only to build activity arguments, which for an "email_tracking"
        // item point to the email inbox fragment.
        final RIQNotificationSet notificationSet = new RIQNotificationSet(context, persistenceId, notification);
        final Intent newIntent = getNewIntent(context, MainActivity.class);
        newIntent.putExtras(buildActivityArgs(notificationSet));
        final PendingIntent muteIntent = this.getMuteIntent(context, notification.pixelId);
        // The builder is kept unbuilt so the mute action can be added before building.
        final NotificationCompat.Builder build = setSingleNotification(context, notification, newIntent, null, R.drawable.ic_inbox_notification_24_white, "INBOX_EMAIL_TRACKING_CHANNEL");
        build.addAction(R.drawable.ic_action_mute, context.getString(R.string.mute).toUpperCase(Locale.getDefault()), muteIntent);
        final int readReceiptNotificationId = getReadReceiptNotificationId(notification);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.notify(readReceiptNotificationId, build.build());
        }
    }
    
    private PendingIntent getMuteIntent(final Context context, final String pixelId) {
        // The pixel id goes in as a category, where getPixelId reads it back. Categories take part
        // in intent matching, so each pixel gets its own PendingIntent despite the shared request
        // code 0, and FLAG_CANCEL_CURRENT replaces any earlier one for the same pixel.
        final Intent intent = new Intent("com.calvovik.android.gcm.FcmListenerService#ACTION_MUTE", (Uri)null, context, (Class)NotificationBroadcastReceiver.class);
        intent.addCategory(pixelId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    private String getReadReceiptPersistenceId(final RIQNotification notification) {
        return "email_tracking_" + notification.pixelId;
    }
    
    private static int getReadReceiptNotificationId(final RIQNotification notification) {
        return getReadReceiptNotificationId(notification.pixelId);
    }
    
    /**
     * The same derivation serves both posting and dismissEmailTrackingNotification, so a mute
     * cancels exactly the notification that was shown.
     */
    private static int getReadReceiptNotificationId(final String pixelId) {
        if (pixelId == null) {
            FcmListenerService.LOG_TRACER.log(4, "getReadReceiptNotificationId called with null pixel id");
            return 0;
        }
        return pixelId.hashCode();
    }
    
    private boolean areCommentNotificationsEnabled(final Context context) {
        return Build.VERSION.SDK_INT >= 26 || RIQDefaultSharedPreferences.getInstance(context).getCommentNotificationsFlag();
    }
    
    private boolean areReadReceiptNotificationsEnabled(final Context context) {
        return Build.VERSION.SDK_INT >= 26 || RIQDefaultSharedPreferences.getInstance(context).getReadReceiptNotificationsFlag();
    }
    
    private static void dismissFeedNotification(final Context context) {
        final RIQNotificationSet feedNotifications = getFeedNotifications(context);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(feedNotifications.getNotificationId());
        }
    }
    
    /**
     * Steps run in a fixed order: load the shared set, cancel the shown feed notification, add the
     * new item, then post again under the set's id. With setOnlyAlertOnce, updating a notification
     * that is still showing would not alert, so the cancel lets the reposted one alert again.
     */
    private void updateFeedNotification(final Context context, final RIQNotification notification) {
        if (!this.areCommentNotificationsEnabled(context)) {
            return;
        }
        final RIQNotificationSet feedNotifications = getFeedNotifications(context);
        dismissFeedNotification(context);
        feedNotifications.add(notification);
        int notificationId = 0;
        Notification notification2 = null;
        // If the set is still empty after add, nothing is posted and the earlier notification
        // stays cancelled.
        if (feedNotifications.size() == 0) {
            FcmListenerService.LOG_TRACER.log(4, "displayFeedNotification called with empty active notifications set");
            return;
        }
        // Used as the delete intent, so swiping the feed notification away sends ACTION_DISMISS to
        // NotificationBroadcastReceiver.
        final Intent intent = new Intent("com.calvovik.android.gcm.FcmListenerService#ACTION_DISMISS", (Uri)null, context, (Class)NotificationBroadcastReceiver.class);
        // One item gets the full single view, and two or more get an inbox summary. Both use the
        // set's id, so each kind replaces the other as the count changes.
        if (feedNotifications.size() == 1) {
            final RIQNotification riqNotification = feedNotifications.getNotifications().get(0);
            final Intent intent2 = getNewIntent(context, MainActivity.class);
            intent2.putExtras(buildActivityArgs(feedNotifications));
            notificationId = feedNotifications.getNotificationId();
            notification2 = buildSingleNotification(context, riqNotification, intent2, intent, R.drawable.ic_inbox_notification_24_white, "IQCRM_CHANNEL");
        }
        else {
            final Intent intent2 = getNewIntent(context, MainActivity.class);
            intent2.putExtras(buildActivityArgs(feedNotifications));
            notificationId = feedNotifications.getNotificationId();
            notification2 = buildSummaryNotification(context, feedNotifications, intent2, intent, R.drawable.ic_inbox_notification_24_white, "IQCRM_CHANNEL");
        }
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification2);
        }
    }
    
    /**
     * Cancels the shown feed notification and then empties the set; clearFeedNotifications only
     * empties the set and leaves anything on screen.
     */
    public static void deleteFeedNotifications(final Context context) {
        dismissFeedNotification(context);
        getFeedNotifications(context).clear();
    }
    
    private static Notification buildSingleNotification(final Context context, final RIQNotification notification, final Intent contentIntent, final Intent deleteIntent, final int smallIconRes, final String channel) {
        return setSingleNotification(context, notification, contentIntent, deleteIntent, smallIconRes, channel).build();
    }
    
    private static Bitmap getDefaultNotificationIcon(final Context context) {
        return NotificationUtils.getIcon(context, R.drawable.ic_notification_read_receipt_40_inbox_blue);
    }
    
    private static NotificationCompat.Builder setSingleNotification(final Context context, final RIQNotification notification, final Intent contentIntent, final Intent deleteIntent, final int smallIconRes, final String channel) {
        // For subject "Call" and message "555" the ticker reads "Call: 555".
        final String format = String.format("%s: %s", notification.subject, notification.message);
        // A defaults value of -1 sets every flag, which matches DEFAULT_ALL: sound, vibration and
        // lights.
        final NotificationCompat.Builder defaults = new NotificationCompat.Builder(context).setSmallIcon(smallIconRes).setColor(ContextCompat.getColor(context, R.color.notification_primary_color)).setLargeIcon(getDefaultNotificationIcon(context)).setTicker(format).setWhen(System.currentTimeMillis()).setDefaults(-1);
        final NotificationCompat.Builder builder = defaults.setAutoCancel(true).setOnlyAlertOnce(true).setContentTitle(notification.subject).setContentText(notification.message).setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        // Channels exist only from API 26, so older releases skip setting one.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(channel);
        }
        if (contentIntent != null) {
            // FLAG_ONE_SHOT with request code 0 is workable because getNewIntent gives every
            // content intent a unique action, so no two such PendingIntents match.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT));
        }
        if (deleteIntent != null) {
            // The dismiss intent is identical on every post, so the existing broadcast
            // PendingIntent is reused.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, 0));
        }
        return builder;
    }
    
    private static Notification buildSummaryNotification(final Context context, final RIQNotificationSet notificationSet, final Intent contentIntent, final Intent deleteIntent, final int smallIconRes, final String channel) {
        // The count is both the plural selector and the format argument; with 3 items the "other"
        // plural form is filled with 3.
        final String quantityString = context.getResources().getQuantityString(R.plurals.n_new_items, notificationSet.size(), notificationSet.size());
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle().setBigContentTitle(quantityString);
        final List<RIQNotification> notifications = notificationSet.getNotifications();
        // At most five lines are shown; with eight items only the first five in list order appear.
        for (int i = 0; i < Math.min(5, notifications.size()); ++i) {
            final RIQNotification riqNotification = notifications.get(i);
            addAuthorMessageLine(context, inboxStyle, riqNotification.authorName, riqNotification.message);
        }
        inboxStyle.setSummaryText(context.getString(R.string.tap_to_view));
        // Used as the collapsed body, listing each distinct author once by first name.
        final String authorNames = buildAuthorNames(context, notificationSet);
        final NotificationCompat.Builder setColor = new NotificationCompat.Builder(context).setContentTitle(quantityString).setContentText(authorNames).setTicker(quantityString).setSmallIcon(smallIconRes).setWhen(System.currentTimeMillis()).setDefaults(-1).setAutoCancel(true).setOnlyAlertOnce(true).setStyle(inboxStyle).setColor(ContextCompat.getColor(context, R.color.notification_primary_color));
        if (Build.VERSION.SDK_INT >= 26) {
            setColor.setChannelId(channel);
        }
        final NotificationCompat.Builder builder = setColor;
        if (contentIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT));
        }
        if (deleteIntent != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, 0));
        }
        return builder.build();
    }
    
    private static void addAuthorMessageLine(final Context context, final NotificationCompat.InboxStyle style, final String authorName, final String message) {
        // Empty or null parts become "", so the named_info format always receives two string
        // arguments.
        final String firstName = TextUtils.isEmpty((CharSequence)authorName) ? "" : getFirstName(authorName);
        final String text = TextUtils.isEmpty((CharSequence)message) ? "" : message;
        style.addLine((CharSequence)context.getString(R.string.named_info, new Object[] { firstName, text }));
    }
    
    /**
     * Splits on runs of whitespace. One word is returned as is, and longer names drop only the
     * last word: "Ana Maria Lopez" gives "Ana Maria".
     */
    private static String getFirstName(final String s) {
        if (TextUtils.isEmpty((CharSequence)s)) {
            return "";
        }
        final String[] split = s.split("\\s+");
        int n;
        if (split.length == 1) {
            n = 1;
        }
        else {
            n = 0;
        }
        return (n != 0) ? split[0] : TextUtils.join((CharSequence)" ", (Object[])Arrays.copyOfRange(split, 0, split.length - 1));
    }
    
    private static String buildAuthorNames(final Context context, final RIQNotificationSet notificationSet) {
        final List<String> distinctAuthors = notificationSet.getDistinctAuthors();
        final StringBuilder sb = new StringBuilder();
        // Every author but the last is followed by ", ", and the last is appended bare; for "Ann
        // Lee" and "Bo Kim" this yields "Ann, Bo".
        for (int i = 0; i < distinctAuthors.size() - 1; ++i) {
            final String s = distinctAuthors.get(i);
            sb.append(getFirstName(s));
            sb.append(", ");
        }
        sb.append(getFirstName(distinctAuthors.get(distinctAuthors.size() - 1)));
        return context.getString(R.string.from_with_authors, new Object[] { sb });
    }
    
    /**
     * Builds the extras MainActivity receives: which fragment to open and that fragment's own
     * argument bundle.
     */
    private static Bundle buildActivityArgs(final RIQNotificationSet notificationSet) {
        final String fragmentString = getFragmentString(notificationSet);
        final Bundle fragmentArgs = buildFragmentArgs(fragmentString, notificationSet);
        final Bundle bundle = new Bundle();
        bundle.putInt("extra_fragment_source", 0);
        bundle.putString("extra_fragment", fragmentString);
        bundle.putBundle("extra_fragment_arguments", fragmentArgs);
        return bundle;
    }
    
    /**
     * A single member-stream item passes its list and member ids, and the event variant also
     * passes the event key and asks for back navigation. A multi-item feed asks to show the newest
     * entries; other cases get an empty bundle.
     */
    private static Bundle buildFragmentArgs(final String str, final RIQNotificationSet notificationSet) {
        final Bundle bundle = new Bundle();
        if (notificationSet.size() == 0) {
            FcmListenerService.LOG_TRACER.log(4, "buildFragmentArgs called with empty NotificationSet");
        }
        else if (notificationSet.size() == 1) {
            final RIQNotification riqNotification = notificationSet.getNotifications().get(0);
            if ("extra_fragment_entity_list_member".equals(str)) {
                bundle.putString("list_id", riqNotification.listId);
                bundle.putString("member_id", riqNotification.memberId);
            }
            else if ("extra_fragment_entity_list_member_event".equals(str)) {
                bundle.putString("list_id", riqNotification.listId);
                bundle.putString("member_id", riqNotification.memberId);
                bundle.putString("event_key", riqNotification.eventKey);
                bundle.putBoolean("provide_back_nav", true);
            }
        }
        else if ("extra_fragment_feed".equals(str)) {
            bundle.putBoolean("arg_show_newest", true);
        }
        return bundle;
    }
    
    /**
     * Maps the set to a fragment. An empty set gives null. A single member-stream item gives the
     * member screen, or the member event screen when it has an event key. A single read receipt or
     * any other single type gives the email inbox, and two or more items give the feed.
     */
    private static String getFragmentString(final RIQNotificationSet notificationSet) {
        String str = null;
        if (notificationSet.size() == 0) {
            str = null;
        }
        else if (notificationSet.size() == 1) {
            final RIQNotification riqNotification = notificationSet.getNotifications().get(0);
            if ("memberstream".equals(riqNotification.type)) {
                if (TextUtils.isEmpty((CharSequence)riqNotification.eventKey)) {
                    str = "extra_fragment_entity_list_member";
                }
                else {
                    str = "extra_fragment_entity_list_member_event";
                }
            }
            else if ("email_tracking".equals(riqNotification.type)) {
                str = "extra_fragment_email_inbox";
            }
            else {
                FcmListenerService.LOG_TRACER.log(4, "unrecognized type for notification type in set of size 1: %s. going to email inbox", riqNotification.type);
                str = "extra_fragment_email_inbox";
            }
        }
        else {
            str = "extra_fragment_feed";
        }
        return str;
    }
    
    private static Intent getNewIntent(final Context context, final Class<?> clazz) {
        final Intent intent = new Intent(context, (Class)clazz);
        // A random action makes every intent distinct, so PendingIntents built from it never match
        // or overwrite one another.
        intent.setAction(UUID.randomUUID().toString());
        return intent;
    }
    
    /**
     * Loads the persisted "feed_notifications" set once and then reuses it for the rest of the
     * process.
     */
    private static RIQNotificationSet getFeedNotifications(final Context context) {
        if (FcmListenerService.sFeedNotifications == null) {
            FcmListenerService.sFeedNotifications = RIQNotificationSet.load(context, "feed_notifications");
        }
        return FcmListenerService.sFeedNotifications;
    }
    
    public static void clearFeedNotifications(final Context context) {
        getFeedNotifications(context).clear();
    }
    
    public static void muteTrackingPixel(final Context context, final Intent intent) {
        final String pixelId = getPixelId(intent);
        if (pixelId != null) {
            final EmailTrackingApiService emailTrackingApiService = NetworkApi.getInstance().getSalesforceApiService(EmailTrackingApiService.class);
            // The mute request runs asynchronously; success is ignored and failure is only logged.
            emailTrackingApiService.muteEmailTrackingToken(pixelId).enqueue(new SimpleIQCallback<Object>() {
                @Override
                public void success(final Request request, final Response<Object> response) {
                }
                
                @Override
                public void error(final Resource<Object> resource) {
                    FcmListenerService.LOG_TRACER.log(2, "failed to mute email tracking");
                }
            });
        }
        // The dismissal is always scheduled 300 ms later on the main thread, whatever the network
        // request's outcome.
        FcmListenerService.MAIN_THREAD_HANDLER.postDelayed((Runnable)new Runnable() {
            @Override
            public void run() {
                FcmListenerService.dismissEmailTrackingNotification(context, pixelId);
            }
        }, 300L);
    }
    
    /**
     * Cancels by the same pixel-hash id that displayReadReceiptNotification posted under.
     */
    public static void dismissEmailTrackingNotification(final Context context, final String pixelId) {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(getReadReceiptNotificationId(pixelId));
        }
    }
    
    /**
     * Returns the intent's first category, or "" when the intent is null or has no categories.
     */
    private static String getPixelId(final Intent intent) {
        String pixelId = "";
        if (intent != null) {
            if (!intent.getCategories().isEmpty()) {
                pixelId = intent.getCategories().iterator().next();
            }
        }
        return pixelId;
    }
    
    /**
     * Cancels every notification this app has posted, including read receipts and phone calls, but
     * leaves the in-memory feed set untouched.
     */
    public static void dismissAllNotifications(final Context context) {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
