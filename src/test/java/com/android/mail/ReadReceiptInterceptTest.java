/*
 * Calls ReadReceiptInterceptWebViewClient directly with a tracking-pixel URL and requires a
 * response of its own rather than null, which would let the WebView fetch the URL itself. The
 * response must be a PNG that decodes to a 1×1 bitmap.
 */
package com.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: a tracking pixel in quoted mail is answered with the app's empty 1×1 image, not loaded. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptInterceptTest {

    @Test
    public void trackingPixelIsServedTheEmptyImage() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());

        // Only a bare WebView is passed in and no page is loaded, so the decision depends on the
        // URL alone.
        WebResourceResponse response = new ReadReceiptInterceptWebViewClient()
                .shouldInterceptRequest(view, "https://app.calvovik.com/t.png?m=42");

        assertNotNull(response);
        assertEquals("image/png", response.getMimeType());
        // Decoding the stream shows the data is a real image, not just a matching MIME type.
        Bitmap pixel = BitmapFactory.decodeStream(response.getData());
        assertEquals(1, pixel.getWidth());
        assertEquals(1, pixel.getHeight());
    }
}
