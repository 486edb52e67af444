/*
 * Intercepts WebView resource loads so that read-receipt tracking pixel requests are answered
 * locally with a bundled empty PNG, while the real pixel URL is fetched on a background task with
 * the signed-in user's id appended. shouldInterceptRequest decides per URL, and returning null
 * lets the WebView load the resource itself. The background task only checks the response code and
 * closes the stream, and nothing from it reaches the WebView.
 */
package com.android.mail;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.util.RIQLogTracer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Helper webview which checks for tracking pixels in emails and sends them
 * independently
 */
public class ReadReceiptInterceptWebViewClient extends WebViewClient {
    protected static final RIQLogTracer LOG_TRACER = new RIQLogTracer("ReadReceiptInterceptCli", 70);

    // Matches URLs on app(-.*).salesforceiq.com/t.png
    private static final Pattern MESSAGE_PIXEL_REGEX_PATTERN = Pattern
            .compile("^https://app(-[-;:&=\\+\\$,\\w]+)?\\.salesforceiq.com/t.png.*$");

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null URL cannot match either host, so it falls through to normal loading.
        if (url == null) {
            return null;
        }
        // Both the salesforceiq.com pattern, with its optional "-suffix" after "app", and the
        // fixed calvovik.com prefix count as read receipts.
        if (MESSAGE_PIXEL_REGEX_PATTERN.matcher(url).matches()
                || url.startsWith("https://app.calvovik.com/t.png")) {
            // This is probably a read receipt; serve an empty image instead
            final AssetManager assetManager = view.getContext().getAssets();
            InputStream is = null;
            // If the empty image cannot be opened, no receipt is submitted and the WebView fetches
            // the real pixel on its own.
            try {
                is = assetManager.open("empty_tracking.png");
            } catch (IOException e) {
                Log.e("ReadReceiptInterceptCli", "Error opening empty tracking image",
                        e);
                return null;
            }

            // Submit the read receipt
            new SubmitMailTrackingTask(view.getContext()).execute(url);

            return new WebResourceResponse("image/png", "UTF8", is);
        }
        return null;
    }

    /**
     * The constructor runs on the calling thread and reads the user id there; only the HTTP
     * request runs in the background.
     */
    private static class SubmitMailTrackingTask extends AsyncTask<String, Void, Void> {

        private final String mUserId;

        SubmitMailTrackingTask(Context context) {
            mUserId = RIQAccount.getUserId(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection connection = null;
            // The user id is appended with "&", which fits a pixel URL that already has a query
            // string, e.g. ".../t.png?id=5" becomes ".../t.png?id=5&u=<encoded id>".
            final String uri = params[0] + "&u=" + NetworkUtil.encodeUri(mUserId);
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // Asking for the response code is what sends the request.
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    LOG_TRACER.log(Log.VERBOSE, "Error submitting tracking pixel '%s': %d - %s", uri,
                            connection.getResponseCode(), connection.getResponseMessage());
                }

                // For error status codes HttpURLConnection's getInputStream throws an IOException,
                // so those responses also reach the catch below after the first log line.
                InputStream stream = connection.getInputStream();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

            } catch (IOException e) {
                LOG_TRACER.log(Log.VERBOSE, e, "Error submitting tracking pixel '%s'", uri);
            } finally {
                // Runs on success and failure alike, releasing the connection once the task ends.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }
}
