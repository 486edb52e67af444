/*
 * Turns JSON text into Java objects, and objects back into JSON, through one shared Gson instance
 * built once with HTML escaping turned off. Both fromJson overloads hand off to _fromJson, which
 * reads the whole reader into memory before parsing. A read or parse failure is logged, reported
 * to CrashLogger and rethrown as a MessagingException with IOERROR. The toJson overloads either
 * return a String or append to a caller-supplied Appendable.
 */
package com.android.email.mail.internet;

import android.content.Context;
import android.util.Log;

import com.android.emailcommon.mail.MessagingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.calvovik.android.data.CrashLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * The following contains class-specific limited JSON use utilities
 */
public class EmailJSONParseUtil {

    private static final String TAG = "EmailJSONParseUtil";

    /**
     * Created once in the static block below and shared by every parse and serialize call in this
     * class.
     */
    private static Gson sGson;

    static {
        // disable HTML escaping
        sGson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
    }

    public static <T> T fromJson(final Context context, final Reader reader,
            final Class<T> clazz) throws MessagingException {
        return _fromJson(context, reader, clazz);
    }

    public static <T> T fromJson(final Context context, final Reader reader,
            final Type type) throws MessagingException {
        return _fromJson(context, reader, type);
    }

    /**
     * Reads all input first and parses only after the reader is exhausted, so memory grows with
     * the response size; the result is cast unchecked to T.
     */
    private static <T> T _fromJson(final Context context, final Reader reader,
            final Type type) throws MessagingException {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
                // The loop appends each chunk read and stops when read returns -1 at end of
                // stream.
                char[] cb = new char[4096 + 1];
                int numBytesRead;
                while ((numBytesRead = bufferedReader.read(cb)) > 0) {
                    stringBuilder.append(cb, 0, numBytesRead);
                }
            } catch (IOException e) {
                final String errMsg = "Failed to read from buffered reader";
                CrashLogger.log(errMsg);
                CrashLogger.reportException(e);
                Log.e(TAG, errMsg, e);
                // This MessagingException is not a JsonParseException, so it passes through the
                // outer catch unchanged.
                throw new MessagingException(MessagingException.IOERROR, errMsg, e);
            }

            return sGson.fromJson(stringBuilder.toString(), type);

        } catch (JsonParseException e) {
            // The message embeds the full text read, so the entire raw response lands in the logs
            // and the crash report.
            final String errMsg = "Failed to parse Json response: '" + stringBuilder + "'";

            CrashLogger.log(errMsg);
            CrashLogger.reportException(e);
            Log.e(TAG, errMsg, e);
            throw new MessagingException(MessagingException.IOERROR, errMsg, e);
        }
    }


    public static String toJson(final Object src) {
        return sGson.toJson(src);
    }

    public static void toJson(final Object src,
                              final Appendable sb) {
        sGson.toJson(src, sb);
    }
}
