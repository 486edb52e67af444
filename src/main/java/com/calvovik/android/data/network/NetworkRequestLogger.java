/*
 * Logs each request passing through the OkHttp chain with its method, elapsed time and URL. A
 * successful response adds its status code and message and is logged at debug level. An exception
 * is logged at warn level with FAILED and rethrown unchanged, so the interceptor never swallows
 * errors.
 */
package com.calvovik.android.data.network;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkRequestLogger implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The method is left-aligned in six columns and the time right-aligned in six, so a 153 ms
        // GET logs as GET padded to six characters, then "   153ms ", then the URL.
        StringBuilder stringBuilder = new StringBuilder().append(String.format("%-6s ", request.method(),  Locale.US));
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            stringBuilder.append(String.format("%6dms ", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs),  Locale.US))
                    .append(request.url())
                    .append(" FAILED");
            Log.w("NetworkRequestLogger", stringBuilder.toString());
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        stringBuilder.append(String.format("%6dms ", tookMs,  Locale.US))
                .append(request.url())
                .append(' ')
                .append(response.code())
                .append(' ')
                .append(response.message());
        Log.d("NetworkRequestLogger", stringBuilder.toString());
        return response;
    }
}
