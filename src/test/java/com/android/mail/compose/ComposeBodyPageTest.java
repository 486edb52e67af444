/*
 * These tests run the compose screen RIQComposeActivity with WebView replaced by the
 * HtmlUnitWebView shadow. That shadow builds an HtmlUnit page whenever the app loads HTML and
 * defines a stub composeBody object in it whose methods queue their calls. After every script it
 * runs, the shadow drains that queue into the bridge object the app registered, recording each
 * call in mCalls. Because onPageFinished is posted to the main looper, tests idle before using the
 * page, and bodyForSending idles the same way to collect what loadBodyHtmlForSending hands back.
 * One test writes a forward with signature, template, inline image, availability and location; two
 * check that closing a compose holding body content is stopped.
 */
package com.android.mail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.email.service.GmailTestAccount;
import com.android.emailcommon.provider.Account;
import com.android.mail.providers.Message;
import com.calvovik.android.R;
import com.calvovik.android.auth.TestBackend;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.data.providers.RIQContentProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.htmlunit.BrowserVersion;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The compose editor's page (assets compose_body.js, inline_image_script.js, jquery.min.js and its
 * stylesheets) in a forward from the compose screen. HtmlUnit stands in for the device's WebView:
 * it runs what ComposeBodyWebView hands its WebView (the page, then each "javascript:" call), with
 * file:///android_asset/ read from the app's assets, and the test's composeBody hands each call of
 * the page on to the bridge the app registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ComposeBodyPageTest.HtmlUnitWebView.class)
public class ComposeBodyPageTest {

    /** The device's WebView for this test. */
    @Implements(WebView.class)
    public static class HtmlUnitWebView extends ShadowWebView {
        /**
         * The WebView being shadowed: its context opens the assets, and it is passed to
         * onPageFinished.
         */
        @RealObject WebView mView;
        /**
         * Null until the first loadDataWithBaseURL; loadUrl checks it to tell whether a page
         * exists yet.
         */
        HtmlPage mPage;
        /**
         * Each delivered bridge call, kept as its name followed by its JSON argument array:
         * onImageCidSourcesFound with the single string argument ["cid:pic1"] is kept as
         * onImageCidSourcesFound["[\"cid:pic1\"]"].
         */
        final List<String> mCalls = new ArrayList<>();

        @Implementation @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                String encoding, String historyUrl) {
            // Keeps ShadowWebView's own record of the load.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // This client answers each request the page makes itself, from the assets or with a
            // 404.
            WebClient client = new WebClient(BrowserVersion.CHROME) {
                @Override
                public WebResponse loadWebResponse(WebRequest request) throws IOException {
                    String url = request.getUrl().getPath(); // "/android_asset/<name>"
                    if (!url.startsWith("/android_asset/")) { // the images: no file here
                        // An empty body with status 404 and no headers.
                        return new WebResponse(new WebResponseData(new byte[0], 404, "Not Found",
                                List.of()), request, 0);
                    }
                    // The rest of the path is the asset name: "/android_asset/compose_body.js"
                    // opens "compose_body.js"; an asset that is not there throws IOException out
                    // of this method.
                    byte[] asset = mView.getContext().getAssets()
                            .open(url.substring("/android_asset/".length())).readAllBytes();
                    // Served as text/css for names ending in ".css" and as text/javascript for any
                    // other name.
                    return new WebResponse(new WebResponseData(asset, 200, "OK", List.of(
                            new NameValuePair("Content-Type", url.endsWith(".css") ? "text/css"
                                    : "text/javascript"))), request, 0);
                }
            };
            // Script errors now throw into the test instead of passing unnoticed.
            client.getOptions().setThrowExceptionOnScriptError(true);
            try {
                // The HTML string is parsed as if fetched from baseUrl, so the page's relative
                // asset links resolve under it; a load failure becomes an AssertionError.
                mPage = (HtmlPage) client.loadWebResponseInto(
                        new StringWebResponse(data, new URL(baseUrl)), client.getCurrentWindow());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Each stub pushes [name, ...arguments] into bridgeCalls:
            // composeBody.onBodyContentChanged(x) pushes ["onBodyContentChanged", x].
            StringBuilder bridge = new StringBuilder("var bridgeCalls = [], composeBody = {};");
            Object app = getJavascriptInterface("composeBody");
            // getDeclaredMethods: only methods declared on the bridge's own class get a stub, and
            // only those marked @JavascriptInterface.
            for (Method method : app.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    bridge.append("composeBody.").append(method.getName()).append(" = function () {"
                            + " bridgeCalls.push(['").append(method.getName())
                            .append("'].concat(Array.prototype.slice.call(arguments))); };");
                }
            }
            // Installs the stubs; the queue is still empty, so nothing reaches the bridge yet.
            run(bridge.toString());
            // Posted rather than called, so the app's onPageFinished runs only once the main
            // looper idles, which is why the tests call idle().
            new Handler(Looper.getMainLooper()).post(
                    () -> getWebViewClient().onPageFinished(mView, baseUrl));
        }

        @Implementation @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (mPage != null) { // before the page, the blank one has none of its functions
                // Drops the scheme: "javascript:foo()" runs "foo()".
                run(url.substring("javascript:".length()));
            }
        }

        /** Runs the script in the page, then hands the page's bridge calls to the app's bridge. */
        Object run(String script) {
            // The script's own result is taken first and returned only after its bridge calls are
            // delivered; run("snippets.length") gives a Number.
            Object result = mPage.executeJavaScript(script).getJavaScriptResult();
            Object bridge = getJavascriptInterface("composeBody");
            // splice(0) empties bridgeCalls and returns what it held, so each queued call is
            // delivered once; JSON.stringify carries the batch to Java as one string.
            for (JsonElement call : JsonParser.parseString((String) mPage.executeJavaScript(
                    "JSON.stringify(bridgeCalls.splice(0))").getJavaScriptResult())
                    .getAsJsonArray()) {
                JsonArray args = call.getAsJsonArray();
                String name = args.remove(0).getAsString();
                mCalls.add(name + args);
                // Every declared method with that name is invoked, overloads included. Arguments
                // are converted by parameter type: int and boolean from the JSON values, anything
                // else as a string. If there are fewer arguments than parameters, args.get throws.
                for (Method method : bridge.getClass().getDeclaredMethods()) {
                    if (!method.getName().equals(name)) {
                        continue;
                    }
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = types[i] == int.class ? args.get(i).getAsInt()
                                : types[i] == boolean.class ? args.get(i).getAsBoolean()
                                : args.get(i).getAsString();
                    }
                    try {
                        // Lets the reflective call reach a bridge class or method that is not
                        // public.
                        method.setAccessible(true);
                        method.invoke(bridge, values);
                    } catch (ReflectiveOperationException e) {
                        // A failing bridge call fails the test.
                        throw new AssertionError(e);
                    }
                }
            }
            return result;
        }

        /** What the device's editor does for typed text: in at the caret, then an input event. */
        void type(String text) {
            // One run per character, so each input event and any bridge calls it causes are
            // handled before the next character. In the script, a newline becomes a <br> with the
            // caret after it. Any other character goes into the text node at the caret, or into a
            // new text node when the caret is not in one. An input event then bubbles from the
            // node's parent, with the character as data, or null for a newline. type("Hi") runs
            // two scripts.
            for (char ch : text.toCharArray()) {
                run("(function (ch) {"
                        + " var selection = getSelection(), range = selection.getRangeAt(0);"
                        + " var node = range.startContainer, at = range.startOffset;"
                        + " if (ch === '\\n') {"
                        + "   node = document.createElement('br');"
                        + "   range.insertNode(node); range.setStartAfter(node);"
                        + " } else if (node.nodeType === 3) {"
                        + "   node.insertData(at, ch); range.setStart(node, at + 1);"
                        + " } else {"
                        + "   node = document.createTextNode(ch);"
                        + "   range.insertNode(node); range.setStart(node, 1);"
                        + " }"
                        + " range.collapse(true);"
                        + " selection.removeAllRanges(); selection.addRange(range);"
                        + " node.parentNode.dispatchEvent(new InputEvent('input',"
                        + "     {bubbles: true, data: ch === '\\n' ? null : ch}));"
                        + "})('" + (ch == '\n' ? "\\n" : String.valueOf(ch)) + "')");
            }
        }
    }

    /**
     * Runs everything queued on the main looper, such as the posted onPageFinished.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The content arrives through a callback; idle() lets it run, and get(0) throws if it has not.
     */
    private static ComposeBodyWebView.ComposeBodyContent bodyForSending(ComposeBodyWebView body) {
        List<ComposeBodyWebView.ComposeBodyContent> content = new ArrayList<>();
        body.loadBodyHtmlForSending(content::add);
        idle();
        return content.get(0);
    }

    @Test
    public void forwardIsWrittenAndHandedForSending() throws Exception {
        Context context = GmailTestAccount.setUpProvider();
        Robolectric.buildContentProvider(RIQContentProvider.class)
                .create("com.calvovik.android.contactprovider");
        Account account = GmailTestAccount.create(context, "gmail_api", "riqgmail", "127.0.0.1",
                "t");
        ContentValues signature = new ContentValues();
        signature.put("signature", "Ann Lee");
        account.update(context, signature);
        // One template whose shortcut ";ty" expands to "Thank you!".
        context.getContentResolver().insert(EmailTemplates.CONTENT_URI,
                EmailTemplates.dtoToContentValues(
                        EmailTemplates.newInstance("t1", ";ty", "Thank you!")));
        Message message = new Message();
        message.subject = "Chart";
        message.setFrom("Bob <bob@example.com>");
        message.setTo(GmailTestAccount.EMAIL);
        // The body's image refers by cid:pic1 to the attachment listed below with the same
        // contentId.
        message.bodyHtml = "<p>See the chart</p><img src=\"cid:pic1\">";
        message.attachmentsJson = "[{\"_display_name\": \"chart.png\","
                + " \"contentType\": \"image/png\","
                + " \"uri\": \"content://com.android.email.provider/uiattachment/1/7\","
                + " \"flags\": 1024, \"contentId\": \"pic1\"}]";
        // Action 2 with the message as its reference; the assertions expect the message's text
        // quoted after the signature.
        Intent intent = new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE")
                .putExtra("action", 2).putExtra("in-reference-to-message", message);
        RIQComposeActivity activity = Robolectric.buildActivity(RIQComposeActivity.class, intent)
                .setup().get();
        ComposeBodyWebView body = activity.findViewById(R.id.compose_body_web_view);
        // The shadow of the body view, used to run scripts and read mCalls.
        HtmlUnitWebView page = Shadow.extract(body);
        // the page's load ends, and the templates load in the background
        TestBackend.waitFor(() -> ((Number) page.run("snippets.length")).intValue() == 1);

        // run hands back the JavaScript boolean as a Java Boolean, so it equals true.
        assertEquals(true, page.run("editingArea().isContentEditable"));
        // Before any typing the body counts as blank, though its text already holds the signature
        // and ends with the quoted "See the chart".
        ComposeBodyWebView.ComposeBodyContent empty = bodyForSending(body);
        assertTrue(empty.mIsBodyBlank);
        assertTrue(empty.mBodyText, empty.mBodyText.startsWith("--\nAnn Lee\n")
                && empty.mBodyText.endsWith("See the chart"));
        // the inline image shows its attachment's file, and goes out by its content id
        assertTrue(page.mCalls.toString(),
                page.mCalls.contains("onImageCidSourcesFound[\"[\\\"cid:pic1\\\"]\"]"));
        assertTrue((Boolean) page.run("$('img').attr('src').indexOf('file://') === 0"
                + " && $('img').attr('alt') === 'chart.png'"));
        // For sending, the src is cid:pic1 again and the alt is kept.
        assertTrue(empty.mBodyHtml,
                empty.mBodyHtml.contains("<img src=\"cid:pic1\" alt=\"chart.png\""));

        // The shortcut at the end makes the page ask for the popup, with ";ty" as its first
        // argument.
        page.type("Hi ;ty");
        idle();
        assertTrue(page.mCalls.toString(), page.mCalls.stream().anyMatch(
                call -> call.startsWith("onBodyContentChanged[")));
        assertTrue(page.mCalls.toString(), page.mCalls.stream().anyMatch(
                call -> call.startsWith("onShowShortcutAutocompletePopup[\";ty\",")));
        // The newest popup window holds the template list; clicking position 0 picks the only
        // template, and the expected text shows ";ty" replaced by "Thank you!".
        ListView templates = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        templates.performItemClick(null, 0, 0);
        idle();
        // Starts a new line after the template text, then types.
        page.type("\nSee you");
        // The expected text lists, after "See you", the availability item and then the location,
        // followed by a blank line and the signature block.
        body.insertAvailability("<ul><li>Mon 10:00 AM</li></ul>");
        activity.onLocationInserted("Cafe Luna", "1 Main St");
        ComposeBodyWebView.ComposeBodyContent written = bodyForSending(body);

        assertFalse(written.mIsBodyBlank);
        assertTrue(written.mBodyText, written.mBodyText.startsWith(
                "Hi Thank you!\nSee you\nMon 10:00 AM\nCafe Luna, 1 Main St\n\n--\nAnn Lee\n"));
        // The availability HTML is sent wrapped in a div with id riq_availability.
        assertTrue(written.mBodyHtml, written.mBodyHtml.contains("<div id=\"riq_availability\">"));
    }

    /** A new compose of the test account, its page loaded. */
    private static RIQComposeActivity openNewCompose() throws Exception {
        // Each call sets up a fresh provider and account.
        GmailTestAccount.create(GmailTestAccount.setUpProvider(), "gmail_api", "riqgmail",
                "127.0.0.1", "t");
        RIQComposeActivity activity = Robolectric.buildActivity(RIQComposeActivity.class,
                new Intent("com.calvovik.mail.intent.action.LAUNCH_COMPOSE")).setup().get();
        idle(); // the page's load ends
        return activity;
    }

    @Test
    public void bodyOnlyComposeAsksBeforeClosing() throws Exception {
        RIQComposeActivity activity = openNewCompose();
        HtmlUnitWebView page = Shadow.extract(activity.findViewById(R.id.compose_body_web_view));

        page.type("Call me");
        idle();
        activity.onBackPressed();

        // The back press is held: the activity keeps running and a dialog shows.
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Content put in from the insert menu counts as body too, though the page reports no typing. */
    @Test
    public void anInsertedLocationAloneAsksBeforeClosing() throws Exception {
        RIQComposeActivity activity = openNewCompose();

        // Only a location is inserted; nothing is typed.
        activity.onLocationInserted("Cafe Luna", "1 Main St");
        activity.onBackPressed();

        // Even without typing, the back press does not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
