/*
 * Turns JSON text or a Reader into objects of a caller-given Type using the shared Gson held in
 * NetworkUtil, and renders any object as indented JSON with a separate Gson. Parse failures are
 * logged together with the offending input and reported as a null result, so a null return means
 * either no input or input that could not be parsed.
 */
package com.calvovik.android.data.network;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * An all purpose class used to
 * 1. Convert a JSON string into a specific object type
 * 2. Convert a Reader into a specific object type
 * 3. Convert a POJO to a pretty printed JSON string
 */
public class JSONParseUtil {
    private static Gson sPrettyPrintGson;

    /**
     * Null or empty input skips parsing and returns null. JsonSyntaxException is caught before
     * JsonParseException because it is the narrower subclass, so syntax errors get their own log
     * label.
     */
    public static <T> T stringToObject(final String in, final Type type) {
        T result = null;
        if (!TextUtils.isEmpty(in)) {
            try {
                result = NetworkUtil.sGson.fromJson(in, type);
            } catch (JsonSyntaxException jse) {
                String errorString = "JsonSyntaxException from " + in;
                Log.e("JSONParseUtil", errorString, jse);
            } catch (JsonParseException jpe) {
                String errorString = "JsonParseException from " + in;
                Log.e("JSONParseUtil", errorString, jpe);
            }
        }
        return result;
    }

    /**
     * jsonString is used only to label the log message when parsing fails, since the Reader itself
     * is what Gson reads; a null Reader returns null without parsing.
     */
    public static <T> T readerToObject(final Reader in, final Type type, final String jsonString) {
        T result = null;
        if (in != null) {
            try {
                result = NetworkUtil.sGson.fromJson(in, type);
            } catch (JsonSyntaxException jse) {
                String errorString = "JsonSyntaxException from " + jsonString;
                Log.e("JSONParseUtil", errorString, jse);
            } catch (JsonParseException jpe) {
                String errorString = "JsonParseException from " + jsonString;
                Log.e("JSONParseUtil", errorString, jpe);
            }
        }
        return result;
    }

    /**
     * The pretty-printing Gson is built on first use and then reused by later calls.
     */
    public static String prettyPrintJson(final Object object) {
        if(sPrettyPrintGson == null) {
            sPrettyPrintGson = new GsonBuilder().setPrettyPrinting().create();
        }
        return sPrettyPrintGson.toJson(object);
    }
}
