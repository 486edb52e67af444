package com.android.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;

/**
 * WebView that wraps detail HTML in a full page with a stylesheet and viewport, and sends clicked
 * links to outside apps.
 */
public class RIQWebView extends WebView {

    private final int mDefaultViewportWidth;
    private Context mContext;

    public RIQWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RIQWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RIQWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Default viewport width used when callers pass 0.
        mDefaultViewportWidth = getResources().getInteger(R.integer.conversation_webview_viewport_px);
        mContext = context;
        setUpWebClient();
    }

    /**
     * Load the provided html into a WebView.
     * @param html The html content to be loaded in the webview
     * @param viewportWidth Width of the viewport in css pixels. A value of 0 uses the default width.
     * @param stylesheetAsset The asset to use for the document stylesheet. Null defaults to
     *        riq_details.css.
     */
    public void loadDetails(String html, int viewportWidth, String stylesheetAsset) {
        // Empty or null html leaves the current page untouched.
        if (TextUtils.isEmpty(html)) {
            return;
        }

        String stylsheetFilename = stylesheetAsset == null ? "riq_details.css" : stylesheetAsset;

        // Only 0 selects the default; any other value, including negative, is written into the
        // meta tag as is.
        int mViewportWidth =  (viewportWidth == 0) ? mDefaultViewportWidth : viewportWidth;
        StringBuilder builder = new StringBuilder();
        builder.append("<!DOCTYPE html><html>\n");
        builder.append("  <head>\n");
        builder.append("    ").append(RIQWebViewUtil.generateAssetFileStylesheetLinkElement(stylsheetFilename));
        builder.append("\n    ");
        // Specify the viewport width for consistency
        // Allow zoom and pinch-resize while viewing conversations.
        // Disable zoom and pinch-resize while composing.
        builder.append(String.format("<meta id=\"meta-viewport\" name=\"viewport\"" +
                        " content=\"width=%s\"\n      data-zoom-on=\"maximum-scale=2\" " +
                        "data-zoom-off=\"user-scalable=no\" />",
                mViewportWidth));
        builder.append("\n  </head>\n");
        builder.append("  <body>\n").append(html).append("  </body>\n");
        builder.append("</html>");
        // The asset base URL lets the relative asset links and file URLs resolve against the app's
        // bundled assets.
        loadDataWithBaseURL("file:///android_asset/", builder.toString(), "text/html", "utf-8", null);
    }

    public void setUpWebClient(){
        WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // For "tel:5551234" the number recorded is "5551234", substring after the
                    // four-character scheme, along with the current time.
                    if (url.startsWith("tel:")) {
                        RIQDefaultSharedPreferences.getInstance(mContext)
                                .setLastLogCall(null, System.currentTimeMillis(), url.substring(4));
                    }
                    Uri mAddress = Uri.parse(url);
                    // Every link opens in an external activity rather than in this view.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, mAddress);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
                    intent.putExtra(Browser.EXTRA_CREATE_NEW_TAB, true);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No applications can handle it. Ignore.
                        return false;
                    }
                    return true;
                }
        };
        this.setWebViewClient(webViewClient);

    }
}
