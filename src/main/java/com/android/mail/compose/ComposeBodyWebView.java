/*
 * Hosts a WebView-based HTML editor for the body of a message being composed. The Java side
 * assembles one page (a draft, a reply or forward block with quoted text, or just a signature,
 * inside riq_div) and loads it with bundled asset scripts; when the page finishes loading, the
 * client injects JavaScript that makes it editable, restores the cursor and pushes the signature
 * and template list. Edits, selection moves, shortcut hits and height changes come back through a
 * JavaScript bridge on a background thread and are reposted to the main looper before reaching the
 * Listener. Inline images are shown from local file URLs, and a map from file URL to attachment
 * lets the sending HTML be rewritten back to cid references. setSignature must run before
 * constructQuotedHtml and loadComposeBodyHtml, because both read the cached signature HTML.
 */
package com.android.mail.compose;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.RIQWebViewUtil;
import com.android.mail.ReadReceiptInterceptWebViewClient;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.android.mail.utils.Utils;
import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.util.RIQLogTracer;
import com.calvovik.android.utils.RIQSmartSendProvider;
import com.calvovik.dto.client.EmailTemplateDTO;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class ComposeBodyWebView extends WebView {

    /**
     * Snapshot of the body passed to listeners and to the send callback; null HTML or text becomes
     * an empty string, so consumers can use both without null checks.
     */
    public static class ComposeBodyContent {
        final String mBodyHtml;
        final String mBodyText;
        boolean mIsBodyBlank;

        ComposeBodyContent(String bodyHtml, String bodyText, boolean isBodyBlank) {
            mBodyHtml = bodyHtml == null ? "" : bodyHtml;
            mBodyText = bodyText == null ? "" : bodyText;
            mIsBodyBlank = isBodyBlank;
        }

        @Override public String toString() {
            return "IsBodyBlank: " + mIsBodyBlank + ", BodyHtml: '" + mBodyHtml + "', " +
                    "BodyText: '" + mBodyText + "'";
        }
    }

    /**
     * Callbacks that start in the bridge are reposted to the main thread before they reach these
     * methods, so implementations may touch views directly.
     */
    public interface Listener {
        void onBodyContentChanged(Rect selectionRectInPixels, String lastTypedChars,
                ComposeBodyContent composeBodyContent);
        void onSelectionChanged(int selStart);
        void onShowShortcutAutocompletePopup(String key, int cursorYPixel);
        void requestForAttachments();
        void onWebViewPageFinished();
        void removeInsertAvailability();
        void onEmailTemplateShortcutInserted();
    }

    private class ComposeBodyWebViewClient extends ReadReceiptInterceptWebViewClient {
        @Override public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (view instanceof ComposeBodyWebView) {
                // key events of the compose body are handled by the host application.
                return true;
            } else {
                return super.shouldOverrideKeyEvent(view, event);
            }
        }

        /**
         * Every navigation request clears mIsPageLoaded, so setShortcuts only caches its list
         * until the next onPageFinished. URLs containing the confirm-app path are consumed here
         * rather than loaded, and a "#remove" fragment additionally tells the listener to drop the
         * inserted availability.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mIsPageLoaded = false;
            if (url.contains("/confirm-release/confirm-app.html?")) {
                if (url.contains("#remove")) {
                    mListener.removeInsertAvailability();
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mIsPageLoaded = false;
            LOG_TRACER.log("WebViewClient", 16, "onPageStarted called");
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Runs the page set-up script in a fixed order: editing is enabled before the cursor is
         * restored, and the loaded flag is set before setShortcuts, which would otherwise return
         * without sending anything.
         */
        @Override public void onPageFinished(WebView view, String url) {
            LOG_TRACER.log("WebViewClient", 16, "onPageFinished called");
            super.onPageFinished(view, url);
            mIsPageLoaded = true;

            // mSelectionStart is the position given to loadComposeBodyHtml or the latest one
            // reported by onSelectionChanged, so a reload puts the caret back where it was.
            view.loadUrl("javascript:" +
                    "makeEditable(); " +
                    "restoreSavedCursorPosition(" + mSelectionStart + "); " +
                    "focusForEditingRestoringSelection(true);");

            if (!TextUtils.isEmpty(mSignature)) {
                // The signature is placed inside a single-quoted JavaScript string, so it is
                // escaped first; a signature of it's becomes it\'s in the script.
                view.loadUrl("javascript:setSignature('"
                        + escapeJavascriptFunctionStringParameter(mSignature)
                        + "');");
            }
            // Replays the template list cached by any setShortcuts call made before the page was
            // ready.
            setShortcuts(mEmailTemplateDTOs);
            // WEBVIEW_WIDTH is defined in the same script just before getImgTagsWithSrcContainsCid
            // runs. Example: 1080 px wide, 48 px side margin, density 3 gives (1080 - 96) / 3 =
            // 328.
            view.loadUrl("javascript:var WEBVIEW_WIDTH = " + getWidthInDp()
                    + "; getImgTagsWithSrcContainsCid();");
            // A zero selection start gets an extra explicit move of the caret to the top front of
            // the body.
            if (mSelectionStart == 0) {
                view.loadUrl("javascript:moveCursorToTopFront();");
            }
            if (mListener != null) {
                mListener.onWebViewPageFinished();
            }
        }
    }

    // Class to expose to the JavaScript via Android Javascript Interface object in order to receive
    // callbacks from Javascript running in the WebView. Callbacks and methods annotated with
    // {@link JavascriptInterface} will be invoked on a separate thread.
    private class ComposeBodyJavascriptBridge {

        /**
         * Methods marked JavascriptInterface are called on a WebView background thread, so every
         * listener call and view change is posted through this main-looper handler.
         */
        private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

        private void runOnUiThread(final Runnable runnable) {
            mUiThreadHandler.post(runnable);
        }

        // The callback method to run when the Compose body content wanted has been loaded.
        @JavascriptInterface public void onBodyHtmlForSendingReady(String bodyHtml, final String
                bodyText, final boolean isBodyBlank) {
            // The imageUrls are converted to file sources. They should be replaced with image srcs
            // of content ids before sending out.
            for (String fileSrc : mFileToAttachmentMap.keySet()) {
                bodyHtml = bodyHtml.replace(fileSrc,
                        "cid:" + mFileToAttachmentMap.get(fileSrc).contentCid);
            }

            // The callback is the one registered by loadBodyHtmlForSending; when none has been
            // set, the result is dropped. It is not cleared afterwards, so later replies reach the
            // same callback.
            if (mJavascriptInterfaceValueCallback != null) {
                // post the result because onBodyHtmlForSendingReady will be invoked on a separate
                // thread.
                final String updatedBodyHtml = bodyHtml;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mJavascriptInterfaceValueCallback.onReceiveValue(new ComposeBodyContent(
                                updatedBodyHtml, bodyText, isBodyBlank));
                    }
                });
            }
        }

        // The callback method fired when the Compose body content has been updated.
        @JavascriptInterface public void onBodyContentChanged(
                int leftInDip, int topInDip, int rightInDip, int bottomInDip, final String lastTyped
                        , final String bodyHtml, final String bodyText, final boolean isBodyBlank
        ) {
            // The page reports the selection box in dips; each edge is scaled to pixels with the
            // device density before it reaches the listener.
            Rect rect = new Rect(leftInDip, topInDip, rightInDip, bottomInDip);
            final Rect selectionInPixel = convertRectInDipToPixel(getContext(), rect);
            // Reads the first character of lastTyped for the log, so the page is expected to send
            // at least one character.
            mLogTracer.log("WebView.JSConsole", 16, "ComposeBodyJavascriptBridge.onKeyUp" +
                    ": selectionInPixel=%s, lastTypedChars(%d)='%s'",
                    selectionInPixel, Character.getNumericValue(lastTyped.charAt(0)),
                    lastTyped);
            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onBodyContentChanged(selectionInPixel, lastTyped,
                                new ComposeBodyContent(bodyHtml, bodyText, isBodyBlank));
                    }
                });
            }
        }

        // The callback method fired when a shortcut keyword in the ComposeBody content has been
        // detected.
        @JavascriptInterface public void onShowShortcutAutocompletePopup(
                final String semiQualifiedName, final int cursorAnchorYInDips) {
            // The conversion is done on the bridge thread before posting; for example, 100 dip at
            // density 2 becomes 200 px.
            final int cursorAnchorYInPx = convertDipToPixel(getContext(), cursorAnchorYInDips);
            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onShowShortcutAutocompletePopup(semiQualifiedName,
                                cursorAnchorYInPx);
                    }
                });
            }
        }

        // The callback method fired when the snippet had been inserted into the ComposeBody.
        @JavascriptInterface public void onEmailTemplateInserted() {
            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onEmailTemplateShortcutInserted();
                    }
                });
            }
        }

        @JavascriptInterface public void onSelectionChanged(final int selStart) {
            // Stored as well as forwarded, so the next onPageFinished restores the caret to this
            // position.
            mSelectionStart = selStart;
            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSelectionChanged(selStart);
                    }
                });
            }
        }

        /**
         * Only whether the page found any cid image sources matters; the list itself is not
         * forwarded, and a non-empty result asks the listener to supply attachments.
         */
        @JavascriptInterface public void onImageCidSourcesFound(String jsonArray) {
            // With no listener there is nobody to ask for attachments, so the JSON is not even
            // parsed.
            if (mListener == null) {
                return;
            }
            List<String> imageCidSources = convertJSONArrayStringToList(jsonArray);
            if (!imageCidSources.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.requestForAttachments();
                    }
                });
            }
        }


        // The callback method fired when ComposeBody's height changed. The change can happen in at
        // most 2 situations - WebView's page loading finishes and the content being updated.
        @JavascriptInterface public void onViewHeightChanged(int newViewHeight) {
            mLogTracer.log("WebView.JSConsole", 16,
                    "onViewHeightChanged: new WebView height = %d", newViewHeight);
            // invalidate is a View call and has to run on the main thread, hence the post even
            // though no listener is involved.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraw the whole view so that we won't render only a part of the WebView.
                    ComposeBodyWebView.this.invalidate();
                }
            });
        }

        /**
         * Returns an empty list for null or empty input and drops empty entries, so '["cid:a",""]'
         * yields just cid:a. On a parse error it logs and returns whatever was collected before
         * the failure, which is nothing when the text is not a JSON array.
         */
        private List<String> convertJSONArrayStringToList(String jsonArrayString) {
            if (TextUtils.isEmpty(jsonArrayString)) {
                return Collections.emptyList();
            }
            List<String> items = Lists.newArrayList();
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    String item = jsonArray.getString(i);

                    if (!TextUtils.isEmpty(item)) {
                        items.add(item);
                    }
                }
            } catch (JSONException e) {
                mLogTracer.log(2, e, "Failed to parse JSON array from "
                        + "String: %s", jsonArrayString);
            }
            return items;
        }
    }

    /**
     * Caches the side margin and density used by getWidthInDp, reads the account's signature
     * delimiter setting, and wires the page client, the bridge and the console logger.
     */
    @SuppressLint("SetJavaScriptEnabled")
    // We need to enable JavaScript to implement features in the Compose body. Please make sure
    // the content in the WebView is trusted.
    private void init(Context context) {
        mSideMarginPx = context.getResources()
                .getDimensionPixelOffset(R.dimen.conversation_message_content_margin_side);
        mDensity = context.getResources().getDisplayMetrics().density;
        mIsSignatureDelimiterDisabled = RIQAccount.isSignatureDelimiterDisabled(context);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        setWebViewClient(new ComposeBodyWebViewClient());

        // Page scripts reach the bridge under the name composeBody, so renaming it here breaks
        // every callback from JavaScript.
        addJavascriptInterface(new ComposeBodyJavascriptBridge(),"composeBody");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output from the page is sent to the log tracer, and returning true marks
                // the message as handled.
                mLogTracer.log("WebView.JSConsole", 16,
                        "JS Console: %s (%s:%d) f=%s",
                        consoleMessage.message(), consoleMessage.sourceId(),
                        consoleMessage.lineNumber(), ComposeBodyWebView.this);
                return true;
            }
        });
    }

    /**
     * Each edge is converted separately and truncated toward zero by the int cast; for example, a
     * left of 10 dip at density 2.625 gives 26.25, stored as 26.
     */
    public static Rect convertRectInDipToPixel(Context context, Rect rect) {
        Rect rectInPixel = new Rect();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        rectInPixel.left =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rect.left, displayMetrics);
        rectInPixel.top =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rect.top, displayMetrics);
        rectInPixel.right =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rect.right, displayMetrics);
        rectInPixel.bottom =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rect.bottom, displayMetrics);
        return rectInPixel;
    }

    /**
     * Same truncating conversion as for a rect: 5 dip at density 1.5 gives 7.5, returned as 7.
     */
    public static int convertDipToPixel(Context context, int dip) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
    }

    private final RIQLogTracer mLogTracer = new RIQLogTracer("RIQComposeBodyWebView", 70);

    private Listener mListener;

    private float mDensity;
    private String mQuotedHtml;
    /**
     * Starts empty so that loadComposeBodyHtml falls through to the signature when
     * constructQuotedHtml was never called.
     */
    private String mBodyWithQuotedHtml = "";

    // maps local file source like "file:///data/data/.../421042bb-95cf-4f58-...-0" to its
    // corresponding image attachment.
    private Map<String, Attachment> mFileToAttachmentMap;


    // Initialize a placeholder value of -1 as margin. Value assigned to mMargin
    // are valid only if value is not negative. See getMargin() for details.
    private int mMargin = -1;
    /**
     * Subtracted on both sides in getWidthInDp.
     */
    private int mSideMarginPx;
    /**
     * Set only in onPageFinished and cleared on page start and on navigation requests;
     * setShortcuts waits for it.
     */
    private boolean mIsPageLoaded;

    /**
     * Signature text after normalizeSignature, or an empty string; mSignatureHtml is always
     * rebuilt from it in setSignature.
     */
    private String mSignature;
    private String mSignatureHtml;
    private boolean mIsSignatureDelimiterDisabled;
    /**
     * When non-empty, this takes priority over the quoted body and the signature in
     * loadComposeBodyHtml.
     */
    private String mDraftMessageHtml;

    // Javascript instance member used to capture the results of JavaScript interface method
    // invocations.
    private ValueCallback<ComposeBodyContent> mJavascriptInterfaceValueCallback;

    /**
     * Caret offset shared between the bridge, which updates it, and onPageFinished, which restores
     * it.
     */
    private int mSelectionStart;

    /**
     * Last list handed to setShortcuts, kept so it can be sent again after each page load.
     */
    private List<EmailTemplateDTO> mEmailTemplateDTOs;

    public ComposeBodyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The map has to exist before init registers the bridge, because bridge callbacks read it.
        mFileToAttachmentMap = new HashMap<>();
        init(context);
    }

    /**
     * Reads the top margin once and caches it; later layout changes are not picked up. The layout
     * params must already be MarginLayoutParams, or the cast throws. A negative top margin is
     * never cached, so it is read again on every call.
     */
    public int getMargin() {
        if (mMargin < 0) {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();
            mMargin = marginLayoutParams.topMargin;
        }
        return mMargin;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * A null or empty signature is stored as an empty string, which constructSignatureHtml turns
     * into empty HTML.
     */
    public void setSignature(String signature) {
        if (TextUtils.isEmpty(signature)) {
            mSignature = "";
        } else {
            mSignature = normalizeSignature(signature, mIsSignatureDelimiterDisabled);
        }

        mSignatureHtml = constructSignatureHtml(mSignature);
    }

    public void setDraftMessageHtml(String draftMessageHtml) {
        mDraftMessageHtml = draftMessageHtml;
    }

    /**
     * Splits on newlines and wraps each line in a div, writing <br> for empty lines so blank lines
     * keep their height. For example, "\n\n--\nSig" gives two <div><br></div> followed by
     * <div>--</div><div>Sig</div>. Trailing empty lines are dropped by String.split.
     */
    public static String constructSignatureHtml(String signature) {
        if (TextUtils.isEmpty(signature)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String[] lines = signature.split("\n");
        for (String line : lines) {
            sb.append("<div>");
            if (!TextUtils.isEmpty(line)) {
                sb.append(line);
            } else {
                sb.append("<br>");
            }
            sb.append("</div>");
        }

        return sb.toString();
    }

    /**
     * Types 0 and 1 build a reply block and type 2 a forward block. Any other type still refreshes
     * mQuotedHtml but leaves mBodyWithQuotedHtml as it was. The date uses the default locale with
     * a medium date and a short time.
     */
    public void constructQuotedHtml(int type, Message msg) {
        // Add quoted text.
        mQuotedHtml = getHtmlText(msg);
        // The sender's HTML loses scripts, event handlers and script links, but keeps its layout.
        mQuotedHtml = Jsoup.clean(
                RIQSmartSendProvider.getInstance().removeEmailTrackingTags(mQuotedHtml), "",
                Safelist.relaxed().addAttributes(":all", "style")
                        .addProtocols("img", "src", "cid", "data"),
                new Document.OutputSettings().prettyPrint(false));

        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT);
        Date date = new Date(msg.dateReceivedMs);
        // Build quoted text
        switch (type) {
            // reply and reply all
            case 0:
            case 1:
                // The reply attribution string is filled with the formatted date first and the
                // cleaned sender second.
                mBodyWithQuotedHtml = buildQuotedHtml(String.format(getContext().getString(
                        R.string.reply_attribution), df.format(date),
                        Utils.cleanUpString(msg.getFrom(), true)), mQuotedHtml);
                break;
            // forward
            case 2:
                // The forward attribution takes the sender, the date, the subject and the To list
                // in that order, and the Cc line is appended after it.
                String ccSubstitutionStr = Utils.cleanUpString(msg.getCc(), true);
                mBodyWithQuotedHtml = buildQuotedHtml(String.format(getContext().getString(
                        R.string.forward_attribution),
                        Utils.cleanUpString(msg.getFrom(), true),
                        df.format(date),
                        Utils.cleanUpString(msg.subject, false),
                        Utils.cleanUpString(msg.getTo(), true))
                        + String.format(getContext().getString(R.string.cc_attribution),
                        ccSubstitutionStr), mQuotedHtml);
                break;
        }
    }

    /**
     * The editable div with the signature comes first, so the reply is typed above the quote. The
     * quoted message and its attribution sit in riq_quote_block, which starts hidden with
     * display:none beneath the show_more label.
     */
    private String buildQuotedHtml(String attribution, String quotedText) {
        return new StringBuilder()
                .append(buildEditingDiv())
                .append("<br />")
                .append("<div id=\"show_more\" ")
                .append("style=\"-webkit-user-select: none;-webkit-touch-callout: none; ")
                .append("color:#0383d0; font-weight:bold;\">")
                .append(getContext().getString(R.string.show_more))
                .append("</div>")
                .append("<div id=\"riq_quote_block\" style=\"display:none;\">")
                .append(attribution)
                .append("<br type='attribution'>")
                .append("<blockquote class=\"quote\" ")
                .append("style=\"border-left: 1px solid #AAAAAA; ")
                .append("margin-left: 5px; ")
                .append("padding-left: 5px\" type=\"cite\">")
                .append(quotedText)
                .append("</blockquote>")
                .append("</div>")
                .toString();
    }

    /**
     * The trailing <br> after the signature HTML leaves an empty line inside the editable div.
     */
    private String buildEditingDiv() {
        return new StringBuilder()
                .append("<div id=\"riq_editing_div\" contenteditable=\"true\">\n")
                .append(mSignatureHtml)
                .append("<br>")
                .append("</div>")
                .toString();
    }

    /**
     * Prefers the HTML body. Plain text is passed through Html.toHtml, which escapes it and wraps
     * it in paragraph markup, and a message with neither body yields an empty string.
     */
    private static String getHtmlText(Message msg) {
        String htmlText = msg.bodyHtml;
        if (htmlText != null) {
            return htmlText;
        } else if (msg.bodyText != null) {
            Spanned spanned = new SpannedString(msg.bodyText);
            return Html.toHtml(spanned);
        } else {
            return "";
        }
    }

    public String getQuotedHtml() {
        return mQuotedHtml;
    }

    public String getBodyWithQuotedHtml() {
        return mBodyWithQuotedHtml;
    }

    /**
     * Returns the width of the view without its side margins in DP density.
     */
    private int getWidthInDp() {
        // The side margin is counted twice, once for each side, and the result is truncated; 1440
        // px wide, a 40 px margin and density 3.5 give 1360 / 3.5, about 388.57, returned as 388.
        return (int) ((getWidth() - 2 * mSideMarginPx) / mDensity);
    }

    /**
     * Makes sure the signature is preceded by a blank line and, unless the delimiter is disabled,
     * by a "--" line. Example: "Sig" becomes "\n\n--\nSig", "\nSig" also becomes "\n\n--\nSig",
     * and with the delimiter off "Sig" becomes "\n\nSig". A signature already starting with two
     * newlines is left untouched, delimiter included.
     */
    private static String normalizeSignature(String signature, boolean isSignatureDelimiterDisabled) {
        String prefix = "";

        if (!signature.startsWith("\n\n")) {
            prefix += signature.startsWith("\n") ? "" : "\n";

            if (isSignatureDelimiterDisabled) {
                prefix += "\n";
            } else {
                prefix += "\n--\n";
            }
        }

        return prefix + signature;
    }

    /**
     * The initial content is chosen in priority order: the saved draft, then the reply or forward
     * block, then the bare signature. The hint text goes into the data-placeholder attribute of
     * riq_div.
     */
    public void loadComposeBodyHtml(int selectionStart) {
        String hintMsg = getContext().getString(R.string.body_hint);
        mSelectionStart = selectionStart;
        String bodyWithQuoteIfAny = "";

        if (!TextUtils.isEmpty(mDraftMessageHtml)) {
            bodyWithQuoteIfAny = mDraftMessageHtml;
        } else if (!TextUtils.isEmpty(mBodyWithQuotedHtml)) {
            bodyWithQuoteIfAny = mBodyWithQuotedHtml;
        } else if (!TextUtils.isEmpty(mSignature)) {
            bodyWithQuoteIfAny = mSignatureHtml;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<!DOCTYPE html>").append("<html>\n  <head>")
                .append(RIQWebViewUtil.generateAssetFileStylesheetLinkElement("inline_image_loading_spinner.css"))
                .append(RIQWebViewUtil.generateAssetFileStylesheetLinkElement("compose_body.css"))
                .append(RIQWebViewUtil.generateAssetFileScriptElement("jquery.min.js"))
                .append(RIQWebViewUtil.generateAssetFileScriptElement("inline_image_script.js"))
                .append(RIQWebViewUtil.generateAssetFileScriptElement("compose_body.js"))
                .append("  </head>\n  <body>\n")
                .append("    <div id=\"riq_div\" data-placeholder=\"")
                .append(hintMsg).append("\">").append(bodyWithQuoteIfAny).append("</div>\n")
                .append("  </body>\n</html>");
        // The asset base URL lets the stylesheet and script elements generated above resolve
        // against the bundled assets.
        loadDataWithBaseURL("file:///android_asset/", strBuilder.toString(), "text/html", "utf-8",
                null);
    }

    /**
     * Always caches the list. Before the page has loaded it returns early, and onPageFinished
     * sends the cached list later.
     */
    public void setShortcuts(List<EmailTemplateDTO> emailTemplateDTOs) {
        mEmailTemplateDTOs = emailTemplateDTOs;
        if (!mIsPageLoaded) {
            return;
        }
        String jsonArrayString = "[]";
        try {
            // Falls back to an empty JSON array when Gson raises a parse exception, so the page
            // still receives a valid argument.
            jsonArrayString = NetworkUtil.sGson.toJson(emailTemplateDTOs);
        } catch (JsonParseException e) {
            mLogTracer.log(2, e, "Failed to convert email template DTO list "
                    + "to JSON string");
        }
        // The JSON is inserted directly as a JavaScript array literal, not as a quoted string.
        loadUrl("javascript:setSnippets(" + jsonArrayString + ")");
    }

    /**
     * The result arrives later through onBodyHtmlForSendingReady, with file URLs already turned
     * back into cid references. Only one callback is held, so a second call before the first reply
     * replaces it.
     */
    public void loadBodyHtmlForSending(ValueCallback<ComposeBodyContent> javascriptCallback) {
        mJavascriptInterfaceValueCallback = javascriptCallback;
        loadUrl("javascript:createHTMLForSending();");
    }

    public void checkIfBodyIsBlank(ValueCallback<String> evaluateJavascriptCallback) {
        // evaluateJavascript hands the script's return value to the callback on the main thread as
        // a JSON-encoded string.
        evaluateJavascript("isBodyBlank();", evaluateJavascriptCallback);
    }

    /**
     * Backslash-escapes quotes, backslashes and the common control characters, so the result can
     * sit inside either a single- or a double-quoted JavaScript string; for example a'b\c becomes
     * a\'b\\c. Null or empty input returns an empty string.
     */
    private static String escapeJavascriptFunctionStringParameter(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(str.charAt(i));
            }
        }

        return sb.toString();
    }

    public void insertShortcut(String semiQualifiedShortcut, String templateBody) {
        // Both arguments are escaped because each is placed inside double quotes in the generated
        // call.
        loadUrl("javascript:replaceShortcutWithTemplateBody(" + "\""
                + escapeJavascriptFunctionStringParameter(semiQualifiedShortcut) + "\""
                + ", \"" + escapeJavascriptFunctionStringParameter(templateBody) + "\");");
    }

    public void insertAvailability(String avail) {
        loadUrl("javascript:updateAvailability('" + escapeJavascriptFunctionStringParameter(avail)
                + "');");
    }

    public void insertLocation(String location) {
        loadUrl("javascript:insertLocation(" + "\"" +
                escapeJavascriptFunctionStringParameter(location) + "\");");
    }

    public void updateInlineAttachmentImageSources(
            Collection<Attachment> attachments) {

        mFileToAttachmentMap.clear();

        for (Attachment attachment : attachments) {
            if (!attachment.isInlineAttachment()) {
                continue;
            }
            String contentId = attachment.contentCid;

            if (contentId == null) {
                continue;
            }

            String fileSrc = "file://" + AttachmentUtilities.getAttachmentFilename(getContext(),
                    attachment.contentAccountKey, attachment.contentAttachmentKey).getAbsolutePath();
            // A missing name becomes an empty string so the third script argument is still a valid
            // quoted string.
            String contentDescription = attachment.getName();
            if (contentDescription == null) {
                contentDescription = "";
            }

            // replace images with empty srcs in ComposeBody with the file sources.
            this.loadUrl(String.format("javascript:replaceByImgWithFileSrc("
                    + "'%s', '%s', '%s');", escapeJavascriptFunctionStringParameter(contentId),
                    escapeJavascriptFunctionStringParameter(fileSrc),
                    escapeJavascriptFunctionStringParameter(contentDescription)));

            // update Map. The mapping will be used to revert fileSrc back to contentId later on.
            mFileToAttachmentMap.put(fileSrc, attachment);
        }
    }

    /**
     * All injected scripts pass through this override, including those sent from onPageFinished,
     * because that view is this instance; each one is logged before it is handed to the WebView.
     */
    @Override
    public void loadUrl(String url){
        mLogTracer.log("WebView.JSConsole", 16, "WebView.loadUrl: %s", url);
        super.loadUrl(url);
    }

    public void forceFocus() {
        // Blurs the active element first, then refocuses; onPageFinished passes true to the same
        // focus function, while this passes false.
        loadUrl("javascript:blurActiveDiv(); focusForEditingRestoringSelection(false);");
    }
}
