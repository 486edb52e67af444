/*
 * Loader that fetches the email template shortcut regex string from the email template API,
 * returning null when the call fails, and reloading on every start.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.EmailTemplateApiService;

import com.calvovik.android.data.network.retrofit.IQCall;

public class EmailTemplateShortcutRegexLoader extends AsyncTaskLoader<String> {

    public EmailTemplateShortcutRegexLoader(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {

        // The value stays null if the request throws, so callers get null on failure.
        String shortcutRegex = null;

        try {
            IQCall<String> requestCall = NetworkApi.getInstance()
                    .getSalesforceApiService(EmailTemplateApiService.class)
                    .getEmailTemplateShortcutRegex();
            shortcutRegex = requestCall.execute().body();
        } catch (IQHttpException e) {
            // The error is logged and not rethrown; the null result is the only failure signal.
            Log.e("ShortcutRegexLoader", "Error fetching email template shortcut regex", e);
        }
        return shortcutRegex;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();  // Kick off async load
    }
}
