/*
 * Starts the contact-caching job once the app's own package has been replaced.
 */
package com.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receiver that listens for package replaced and caches contacts from existing emails
 */
public class InitialContactLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // TextUtils.equals also accepts a null action, and then nothing is enqueued; any other
        // action is ignored.
        if (TextUtils.equals(Intent.ACTION_MY_PACKAGE_REPLACED, action)) {
            // The intent only names the service class, and the service reads nothing from it.
            Intent contactLoaderIntent = new Intent(context, ContactsLoaderOfExistingEmailsService.class);
            ContactsLoaderOfExistingEmailsService.enqueueWork(context, contactLoaderIntent);
        }
    }

}
