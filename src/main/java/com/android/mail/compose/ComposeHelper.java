/*
 * Builds and starts intents that open this app's compose screen, always restricted to the app's
 * own package. Reply, reply all, forward, draft editing, feedback and compose-to-address all go
 * through launch with an action code (0, 1, 2, 3 or -1, as those methods pass them). That code
 * decides which extra holds the message and whether a new document task is opened.
 * createReplyIntent instead returns an unstarted intent that names the message only by URI, and
 * composeMailto hands a mailto URI to the compose screen through ACTION_VIEW.
 */
package com.android.mail.compose;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.mail.providers.Account;
import com.android.mail.providers.Message;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.Utils;

/**
 * Helper class delegated to launching the compose UI with various compose actions
 * (e.g., reply, reply-all...).
 */
public class ComposeHelper {

    public static void reply(final Context context, final Account account, final Message message) {
        launch(context, account, message, 0, null, null, null, null, null);
    }

    public static void replyAll(final Context context, final Account account, final Message message) {
        launch(context, account, message, 1, null, null, null, null, null);
    }

    public static void forward(final Context context, final Account account, final Message message) {
        launch(context, account, message, 2, null, null, null, null, null);
    }

    /**
     * Reuses forward code 2 with a fixed recipient and the feedback text as body, so the message
     * goes out forwarded beneath that text.
     */
    public static void reportRenderingFeedback(final Context context, final Account account, final Message message, final String feedbackText) {
       launch(context, account, message, 2, "android-gmail-readability@google.com", feedbackText, null, null, null);
    }

    /**
     * Launch the compose UI.  If the action is compose (-1), then message should be null.
     * Otherwise, message should be non-null.
     */
    static void launch(final Context context, final Account account, final Message message,
                       final int action, final String to, final String body, final String quotedText,
                       final String subject, final ContentValues extraValues) {
        final Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        // setPackage keeps the custom action from resolving to any other app.
        intent.setPackage(context.getPackageName());

        intent.putExtra("fromemail", true);
        intent.putExtra("action", action);
        intent.putExtra("account", account);

        // Only edit-draft (3) stores the message as the draft being edited; every other code
        // stores it under the reference key.
        if (action == 3) {
            intent.putExtra("original-draft-message", message);
        } else {
            intent.putExtra("in-reference-to-message", message);
        }

        // Optional strings are added only when non-null, so an absent value leaves no extra at
        // all.
        if (to != null) {
            intent.putExtra("to", to);
        }
        if (body != null) {
            intent.putExtra("body", body);
        }
        if (quotedText != null) {
            intent.putExtra("quotedText", quotedText);
        }
        if (subject != null) {
            intent.putExtra("subject", subject);
        }

        if (extraValues != null) {
            LogUtils.d("ComposeHelper", "Launching with extraValues: %s", extraValues.toString());
            intent.putExtra("extra-values", extraValues);
        }

        // NEW_DOCUMENT with MULTIPLE_TASK gives each new compose its own entry in recents, even
        // when another compose is already open.
        if (action == -1) {
            // A new compose is started as a separate document task
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            // Otherwise use the referenced message's uri as the intent data
            if (message != null) {
                // Skipped for a null message, which leaves the intent without a data URI.
                intent.setData(Utils.normalizeUri(message.uri));
            }
        }
        context.startActivity(intent);
    }

    /**
     * Code 3 routes the message into the draft extra rather than the reference extra.
     */
    public static void editDraft(final Context context, final Account account, final Message message) {
        launch(context, account, message, 3, null/*to*/, null/*body*/, null, null, null);
    }

    /**
     * No message, so launch takes the -1 path: a new document task with the address as the only
     * prefilled field.
     */
    public static void composeToAddress(final Context context, final Account account, final String address) {
        launch(context, account, null, -1, address, null, null, null, null);
    }

    /**
     * Returns the intent unstarted; replyAll true maps to 1 and false to 0, the same codes
     * replyAll and reply use.
     */
    public static Intent createReplyIntent(final Context context,
            final Account account, final Uri messageUri, final boolean replyAll) {
        final int action = replyAll ? 1 : 0;
        return createActionIntent(context, account, messageUri, action);
    }

    private static Intent createActionIntent(final Context context, final Account account,
            final Uri messageUri, final int action) {
        final Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE");
        intent.setPackage(context.getPackageName());
        return updateActionIntent(account, messageUri, action, intent);
    }

    /**
     * Fills an intent the caller already built; unlike launch it sets no data URI and no flags.
     */
    static Intent updateActionIntent(final Account account,
            final Uri messageUri, final int action, final Intent intent) {
        intent.putExtra("fromemail", true);
        intent.putExtra("action", action);
        intent.putExtra("account", account);
        intent.putExtra("in-reference-to-message-uri", messageUri);
        return intent;
    }

    /**
     * Carries no action code; the compose screen gets the mailto URI as its data instead.
     */
    public static void composeMailto(final Context context, final Account account, final Uri mailToUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, mailToUri);
        intent.setPackage(context.getPackageName());
        intent.putExtra("fromemail", true);
        intent.putExtra("account", account);
        // The constructor already set the raw URI; this replaces it with the normalized one, and a
        // null URI stays null.
        if (mailToUri != null) {
            intent.setData(Utils.normalizeUri(mailToUri));
        }
        context.startActivity(intent);
    }
}
