/*
 * Calls a JSON HTTP API through HttpURLConnection and maps the responses into typed DTOs, usually
 * wrapped in an APIEnvelope that carries a success flag. API request URLs come from getApiUrl, so
 * setEnvironment must run before any request. Most requests pass through connectionFromUrl, which
 * adds timeouts, a client header and optional Basic auth. inputStreamFromConnection then yields a
 * body only for status 200, reports a 401 to the registered NetworkUtilListener and can record
 * each exchange in a debug buffer; JSONParseUtil parses the body into a generic Type built at
 * runtime, and cleanupConnection releases the connection. All state is static and shared by every
 * caller: the base URLs, the listener, the debug flag and buffer, a process-wide cookie handler
 * and the Gson instance used to serialize request bodies.
 */
package com.calvovik.android.data.network;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.data.R;
import com.calvovik.android.data.model.ExtendedProfileDTO;
import com.calvovik.android.data.network.dto.SearchRequestDTO;
import com.calvovik.android.data.network.dto.SocialProfileDTO;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.util.RingBuffer;
import com.calvovik.dto.client.APIEnvelope;
import com.calvovik.dto.client.APIResult;
import com.calvovik.dto.client.ApiTokenDTO;
import com.calvovik.dto.client.CallNoticeDTO;
import com.calvovik.dto.client.CompanyContactDTO;
import com.calvovik.dto.client.CompanyDTO;
import com.calvovik.dto.client.ContactIQPropertyDTO;
import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.OrganizationDTO;
import com.calvovik.dto.client.PersonChangeDTO;
import com.calvovik.dto.client.PersonChangeResultDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.ProfileDTO;
import com.calvovik.dto.client.PushDeviceRegistrationDTO;
import com.calvovik.dto.client.ResultDTO;
import com.calvovik.dto.client.StreamViewDTO;
import com.calvovik.dto.client.UserOrganizationSettingsDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.dto.client.feed.FeedItemDTO;
import com.calvovik.dto.client.storage.AssetViewDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionDTO;
import com.calvovik.dto.client.suggestion.ContactConnectionResultsDTO;
import com.calvovik.dto.client.tracking.PerformanceMessage;
import com.calvovik.dto.client.tracking.TrackingMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
    /**
     * Shared by all threads and filled only by inputStreamFromConnection, and only once
     * enableRequestDebug has run. It is created with a capacity argument of 20, and getRequestLog
     * walks whatever it reports through size() and get(i).
     */
    private static final RingBuffer<DebugRequest> sDebugRequestBuffer = new RingBuffer<DebugRequest>(20);
    /**
     * Starts false and nothing in this class sets it back, so once debugging is on, every response
     * read through inputStreamFromConnection is recorded for the rest of the process.
     */
    private static boolean sEnableRequestDebug;

    static {
        // Runs once, when the class is first loaded, before any request is made. It installs a
        // process-wide default CookieHandler, which HttpURLConnection consults, so the accepted
        // cookie is stored and sent back on later requests from any code in the app.
        CookieManager aCookieManager = new CookieManager();
        aCookieManager.setCookiePolicy(new CookiePolicy() {
            /**
             * Only accept aws cookies.
             */
            @Override
            public boolean shouldAccept(URI uri, HttpCookie cookie) {
                // Matches on the cookie name alone and ignores the URI, so a cookie named AWSELB
                // is kept from any host and every other cookie is dropped.
                return "AWSELB".equals(cookie.getName());
            }
        });
        // Replaces any default handler set elsewhere, which also affects HttpURLConnection use
        // outside this class.
        CookieHandler.setDefault(aCookieManager);
    }

    /**
     * Recording happens only for responses read after this call; earlier requests are not
     * captured.
     */
    public static void enableRequestDebug() {
        sEnableRequestDebug = true;
    }

    /**
     * Builds one line per buffered request in buffer order. For example, a GET whose response was
     * 200 "OK" with header txnid abc gives "[0] GET <url> - 200, OK, txnid: abc". A failed
     * connection shows -1 and the exception message in place of the status and message.
     */
    public static String getRequestLog() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sDebugRequestBuffer.size(); i++) {
            DebugRequest request = sDebugRequestBuffer.get(i);
            builder.append("[").append(i).append("] ")
                    .append(request.mMethod).append(" ")
                    .append(request.mUrl).append(" - ")
                    .append(request.mResponseCode).append(", ")
                    .append(request.mMessage)
                    .append(", txnid: ")
                    .append(request.mTransactionId)
                    .append("\n");
        }
        return builder.toString();
    }

    /**
     * Builds the asset endpoint URL with the id as one encoded path segment. It returns null
     * instead of throwing when the string is not a valid URL, for instance before setEnvironment,
     * when the base is still null and the string starts with "null".
     */
    public static URL getAssetUrlByAssetViewId(String assetViewId) {
        URL url = null;
        try {
            url = new URL(NetworkUtil.getApiUrl("/assets") + "/" + encodeUri(assetViewId));
        } catch (MalformedURLException e) {
            // Ignore
        }

        return url;
    }

    /**
     * Convenience overload for GET requests; POST helpers that call it switch the method
     * afterwards.
     */
    private static HttpURLConnection connectionFromUrl(String url, String user, String password) {
        return connectionFromUrl(url, user, password, "GET");
    }

    /**
     * Central factory for API connections. It returns null when the URL cannot be parsed or the
     * method is rejected, since both raise an IOException subtype. Callers that pass the result
     * straight on rely on inputStreamFromConnection and cleanupConnection accepting null.
     */
    public static HttpURLConnection connectionFromUrl(String url, String user, String password, String requestMethod) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(requestMethod);
        } catch (IOException e) {
            return null;
        }
        // Both limits are in milliseconds: 30000 means 30 seconds for connecting, and 30 seconds
        // of silence while reading, before an exception is thrown.
        connection.setConnectTimeout(30000); // First timeout any connection takes more than 30 seconds
        connection.setReadTimeout(30000); // Second timeout if connection delivers no data for 30 seconds
        connection.setRequestProperty("RIQ-Client", "android");
        // Auth is added only when both parts are present; with a null token the API helpers pass
        // nulls here and the request goes out without an Authorization header.
        if ((user != null) && (password != null)) {
            String credentials = user + ":" + password;
            // Encodes "user:password" as Basic auth; for example "apitoken:abc" is Base64-encoded.
            // NO_WRAP keeps the encoded value on one line, because the default flags append line
            // breaks that would corrupt the header.
            String authHeader = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", authHeader);
        }
        return connection;
    }

    /**
     * Public entry point that treats a 401 as a lost login and notifies the listener.
     */
    public static InputStream inputStreamFromConnection(HttpURLConnection connection) {
        return inputStreamFromConnection(connection, false);
    }

    /**
     * Sends the request, since getResponseCode triggers it, and returns a buffered body only for
     * status 200. Any other status, including other 2xx codes, and any IOException give null, so
     * callers treat null as failure. ignore401 lets the login flows see a 401 without invalidating
     * the stored session.
     */
    private static InputStream inputStreamFromConnection(HttpURLConnection connection, boolean ignore401) {
        if (connection == null) {
            return null;
        }

        BufferedInputStream stream = null;
        try {
            // Throws IOException on connect or read failure, which skips straight to the catch
            // block with stream still null.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                stream = new BufferedInputStream(connection.getInputStream());
            } else if (responseCode == 401) {
                // Logs with a fresh Throwable so the stack trace shows which call hit the 401.
                Log.e("NetworkUtil", "Acme API token is invalid", new Throwable());
                // Passes the listener's current token so it can tell which login went stale; with
                // no listener registered, nothing is notified.
                if (!ignore401 && (sListener != null)) {
                    sListener.onLoginTurnedInvalid(authTokenRequested());
                }
            }

            // Records the exchange only when debugging is enabled. The transaction id comes from
            // the txnid response header and is null when the server does not send it.
            if (sEnableRequestDebug) {
                DebugRequest request = new DebugRequest();
                request.mResponseCode = responseCode;
                request.mMessage = connection.getResponseMessage();
                request.mUrl = connection.getURL().toString();
                request.mTransactionId = connection.getHeaderField("txnid");
                request.mMethod = connection.getRequestMethod();
                if (sEnableRequestDebug) {
                    sDebugRequestBuffer.add(request);
                }
            }
        } catch (IOException ex) {
            // Failed exchanges are recorded with response code -1 and the exception message, so
            // they stand out in getRequestLog.
            if (sEnableRequestDebug) {
                DebugRequest request = new DebugRequest();
                request.mResponseCode = -1;
                request.mMessage = ex.getMessage();
                request.mUrl = connection.getURL().toString();
                request.mTransactionId = connection.getHeaderField("txnid");
                request.mMethod = connection.getRequestMethod();
                sDebugRequestBuffer.add(request);
            }
        }

        return stream;
    }

    /**
     * Closes the body first and then disconnects; both arguments may be null, so callers can use
     * it on every path, including when no body was returned.
     */
    protected static void cleanupConnection(HttpURLConnection connection, Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Not much we can do here
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Uri.encode escapes every character except letters, digits and the unreserved marks, so "/"
     * and spaces are escaped too: "a b/c" becomes "a%20b%2Fc". That makes it fit for single path
     * segments and query values, not for whole paths.
     */
    public static String encodeUri(String uri) {
        return Uri.encode(uri);
    }

    /**
     * Null-safe success check; a missing result counts as failure.
     */
    public static boolean isAPIResultSuccess(APIResult result) {
        return ((result != null) && result.getSuccess());
    }

    /**
     * Turns an API token into Basic credentials with the fixed user "apitoken" and performs a GET
     * that does not ignore a 401. The return type is bound by the caller's target, so type must
     * match T or the cast fails later at the use site.
     */
    static <T extends APIResult> T fetchObjectFromUrlImpl(String url, String apiToken, Context context, Type type) {
        String user = null;
        String pass = null;
        if (apiToken != null) {
            user = "apitoken";
            pass = apiToken;
        }
        return getJsonAsObjectImpl(type, url, user, pass, false, context);
    }

    /**
     * Generic type arguments are erased at runtime, so the envelope type is rebuilt with TypeToken
     * to let the parser create a Map<K, V> with the right value types. defValue is returned when
     * the request fails, the envelope reports failure or the result is null.
     */
    static <K, V> Map<K, V> fetchMapFromUrlImpl(String url, String apiToken, Context context, Type key, Type value, Map<K, V> defValue) {
        Type mapType = TypeToken.getParameterized(Map.class, key, value).getType();
        Type envelopeType = TypeToken.getParameterized(APIEnvelope.class, mapType).getType();
        APIEnvelope<Map<K, V>> envelope = fetchObjectFromUrlImpl(url, apiToken, context, envelopeType);
        if (isAPIResultSuccess(envelope) && envelope.getResult() != null) {
            return envelope.getResult();
        }
        return defValue;
    }

    /**
     * Parses into a bare APIResult, which is enough when only the success flag matters, as in
     * signout.
     */
    private static APIResult fetchObjectFromUrl(String url, String apiToken, Context context) {
        return fetchObjectFromUrlImpl(url, apiToken, context, APIResult.class);
    }

    /**
     * Returns the whole envelope, or null when no 200 body arrived, so callers can check success
     * themselves.
     */
    public static <T> APIEnvelope<T> fetchObjectFromUrl(String url, String apiToken, Context context, Class<T> clazz) {
        Type type = TypeToken.getParameterized(APIEnvelope.class, clazz).getType();
        return fetchObjectFromUrlImpl(url, apiToken, context, type);
    }

    /**
     * On success the envelope's result is returned even when it is null; defValue is used only
     * when the call or the success flag fails.
     */
    public static <T> T fetchObjectFromUrl(String url, String apiToken, Context context, Class<T> clazz, T defValue) {
        APIEnvelope<T> envelope = fetchObjectFromUrl(url, apiToken, context, clazz);
        return isAPIResultSuccess(envelope) ? envelope.getResult() : defValue;
    }

    /**
     * Unlike the single-object variant, defValue also covers a successful envelope with a null
     * list, so callers that pass a non-null default never receive null.
     */
    public static <T> List<T> fetchListFromUrl(String url, String apiToken, Context context, Class<T> clazz, List<T> defValue) {
        Type listType = TypeToken.getParameterized(List.class, clazz).getType();
        Type listEnvelopeType = TypeToken.getParameterized(APIEnvelope.class, listType).getType();
        APIEnvelope<List<T>> envelope = fetchObjectFromUrlImpl(url, apiToken, context, listEnvelopeType);
        return (isAPIResultSuccess(envelope) && (envelope.getResult() != null)) ? envelope.getResult() : defValue;
    }

    /**
     * Serializes pojo with sGson as the POST body and returns the parsed response as type T, or
     * null when no 200 body arrived. Callers check success themselves.
     */
    static <T extends APIResult> T postJsonPojoAndFetchObjectFromUrlImpl(String url, String apiToken, Object pojo, Context context, Type type, String errorMessage) {
        String user = null;
        String pass = null;
        if (apiToken != null) {
            user = "apitoken";
            pass = apiToken;
        }
        T result = postJsonPojoAsObjectImpl(type, url, user, pass, pojo, context);
        isAPIResultSuccess(result);
        return result;
    }

    /**
     * Posts a raw string body as JSON, for callers that already hold the text rather than an
     * object to serialize.
     */
    private static <T extends APIResult> T postDataAndFetchObjectFromUrlImpl(String url, String apiToken, String data, Context context, Type type, String errorMessage) {
        String user = null;
        String pass = null;
        if (apiToken != null) {
            user = "apitoken";
            pass = apiToken;
        }
        // connectionFromUrl starts the request as a GET; doOutput and the POST method must be set
        // before getOutputStream is called.
        HttpURLConnection connection = connectionFromUrl(url, user, pass);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream output = null;
        T result = null;
        try {
            connection.setRequestMethod("POST");
            output = new BufferedOutputStream(connection.getOutputStream());
            // getBytes uses the platform default charset. A write failure is swallowed, and the
            // response is still read below, where a non-200 status or an exception gives null.
            output.write(data.getBytes());
            output.flush();
        } catch (IOException e) {
            // noop
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
        }
        // Reading the response only after the output stream is closed makes sure the whole body
        // has been sent first.
        InputStream input = inputStreamFromConnection(connection);
        if (input != null) {
            Reader reader = new InputStreamReader(input);
            // The unchecked cast assumes type describes T; a mismatch surfaces as a
            // ClassCastException at the caller.
            result = (T) JSONParseUtil.readerToObject(reader, type, url);
            cleanupConnection(connection, reader);
        } else {
            cleanupConnection(connection, null);
        }

        isAPIResultSuccess(result);
        return result;
    }

    /**
     * Raw-string POST whose response is parsed only for the success flag.
     */
    public static APIResult postDataAndFetchObjectFromUrl(String url, String apiToken, String data, Context context, String errorMessage) {
        return postDataAndFetchObjectFromUrlImpl(url, apiToken, data, context, APIResult.class, errorMessage);
    }

    /**
     * Object POST whose response is parsed only for the success flag; used for endpoints that
     * return no payload.
     */
    public static APIResult postJsonPojoAndFetchObjectFromUrl(String url, String apiToken, Object pojo, Context context, String errorMessage) {
        return postJsonPojoAndFetchObjectFromUrlImpl(url, apiToken, pojo, context, APIResult.class, errorMessage);
    }

    /**
     * Builds APIEnvelope<T> at runtime so the parser can produce the typed result.
     */
    protected static <T> APIEnvelope<T> postJsonPojoAndFetchObjectFromUrl(String url, String apiToken, Object pojo, Context context, Class<T> clazz, String errorMessage) {
        Type type = TypeToken.getParameterized(APIEnvelope.class, clazz).getType();
        return postJsonPojoAndFetchObjectFromUrlImpl(url, apiToken, pojo, context, type, errorMessage);
    }

    /**
     * Same defaulting as the GET variant: a successful envelope with a null result returns null,
     * not defValue.
     */
    public static <T> T postJsonPojoAndFetchObjectFromUrl(String url, String apiToken, Object pojo, Context context, Class<T> clazz, T defValue, String errorMessage) {
        APIEnvelope<T> envelope = postJsonPojoAndFetchObjectFromUrl(url, apiToken, pojo, context, clazz, errorMessage);
        return isAPIResultSuccess(envelope) ? envelope.getResult() : defValue;
    }

    /**
     * Returns defValue when the call fails, when success is false or when the list is null.
     * Several callers pass null as the default and must handle it.
     */
    public static <T> List<T> postJsonPojoAndFetchListFromUrl(String url, String apiToken, Object pojo, Context context, Class<T> clazz, List<T> defValue, String errorMessage) {
        Type listType = TypeToken.getParameterized(List.class, clazz).getType();
        Type listEnvelopeType = TypeToken.getParameterized(APIEnvelope.class, listType).getType();
        APIEnvelope<List<T>> envelope = postJsonPojoAndFetchObjectFromUrlImpl(url, apiToken, pojo, context, listEnvelopeType, errorMessage);
        return (isAPIResultSuccess(envelope) && (envelope.getResult() != null)) ? envelope.getResult() : defValue;
    }

    /**
     * Sends a DELETE with token auth and returns the envelope's result on success, otherwise
     * defValue.
     */
    protected static <T> T deleteWithReturnObjectFromUrl(String url, String apiToken, Context context, Class<T> clazz, T defValue) {
        String user = null;
        String pass = null;
        if (apiToken != null) {
            user = "apitoken";
            pass = apiToken;
        }

        Type type = TypeToken.getParameterized(APIEnvelope.class, clazz).getType();
        APIEnvelope<T> envelope = deleteReturnObjectImpl(type, url, user, pass, context);
        return isAPIResultSuccess(envelope) ? envelope.getResult() : defValue;
    }

    /**
     * Mirrors getJsonAsObjectImpl with the DELETE method; a 401 here reaches the listener.
     */
    private static <T> T deleteReturnObjectImpl(Type type, String url, String user, String password, Context context) {
        HttpURLConnection connection = connectionFromUrl(url, user, password, "DELETE");
        InputStream inputStream = inputStreamFromConnection(connection);
        T entity = null;
        if (inputStream != null) {
            entity = (T) JSONParseUtil.readerToObject(new InputStreamReader(inputStream), type, url);
            cleanupConnection(connection, inputStream);
        } else {
            cleanupConnection(connection, null);
        }
        return entity;
    }

    /**
     * Exchanges a username and password for an API token by sending them as Basic credentials.
     * ignore401 is true so that a wrong password returns null without reporting the current
     * session as invalid.
     */
    public static ApiTokenDTO authenticatePassword(Context context, String username, String password) {
        String url = NetworkUtil.getApiUrl("/auth?type=android");
        Type type = TypeToken.getParameterized(APIEnvelope.class, ApiTokenDTO.class).getType();
        APIEnvelope<ApiTokenDTO> envelope = getJsonAsObjectImpl(type, url, username, password, true, context);
        return isAPIResultSuccess(envelope) ? envelope.getResult() : null;
    }

    /**
     * Second login step: the username and password again go as Basic auth, and the factor and
     * token go as a small JSON body. Any JSON or IO failure, a non-200 status or an unsuccessful
     * envelope yields null.
     */
    public static ApiTokenDTO authenticateSecondFactor(Context context, String username, String password, String tfa, String token) {
        String url = NetworkUtil.getApiUrl("/auth/twoFactor?type=android");
        ApiTokenDTO apiTokenDTO = null;
        HttpURLConnection connection = NetworkUtil.connectionFromUrl(url, username, password);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        InputStreamReader reader = null;
        OutputStream outputStream = null;
        try {
            JSONObject json = new JSONObject();
            // JSONObject escapes the values, so a factor code or token with quotes still produces
            // valid JSON.
            json.put("tfa", tfa);
            json.put("token", token);

            String data = json.toString();
            outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(data.getBytes());
            outputStream.flush();

            // Passes ignore401 true, so a rejected factor does not reach the listener's
            // invalid-login callback.
            InputStream inputStream = NetworkUtil.inputStreamFromConnection(connection, true);
            if (inputStream != null) {
                reader = new InputStreamReader(inputStream);
                Type type = TypeToken.getParameterized(APIEnvelope.class, ApiTokenDTO.class).getType();
                APIEnvelope<ApiTokenDTO> envelope = (APIEnvelope<ApiTokenDTO>) JSONParseUtil.readerToObject(reader, type, url);
                if (isAPIResultSuccess(envelope)) {
                    apiTokenDTO = envelope.getResult();
                }
            }
        } catch (JSONException e) {
            apiTokenDTO = null;
        } catch (IOException e) {
            apiTokenDTO = null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
            connection.disconnect();
        }

        return apiTokenDTO;
    }

    /**
     * Requests a password reset mail without credentials. It returns the parsed ResultDTO on
     * success and null on any failure, and like the login calls it keeps a 401 away from the
     * listener.
     */
    public static ResultDTO postResetPasswordEmail(Context context, String email) {
        String url = NetworkUtil.getApiUrl("/util") + "/resetPassword";

        ResultDTO result = null;
        HttpURLConnection connection = NetworkUtil.connectionFromUrl(url, null, null);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        InputStreamReader reader = null;
        OutputStream outputStream = null;
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);

            String data = json.toString();
            outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(data.getBytes());
            outputStream.flush();

            // ignore401 is true, matching the login calls, because a 401 here says nothing about a
            // stored session.
            InputStream inputStream = NetworkUtil.inputStreamFromConnection(connection, true);
            if (inputStream != null) {
                reader = new InputStreamReader(inputStream);
                Type type = TypeToken.getParameterized(APIEnvelope.class, ResultDTO.class).getType();
                APIEnvelope<ResultDTO> envelope = (APIEnvelope<ResultDTO>) JSONParseUtil.readerToObject(reader, type, url);
                if (isAPIResultSuccess(envelope)) {
                    result = envelope.getResult();
                }
            }
        } catch (JSONException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
            connection.disconnect();
        }

        return result;
    }

    /**
     * registrationId must not be null, since isEmpty is called on it directly. An empty id leaves
     * out the query parameter, so the server receives no push registration to drop.
     */
    public static APIResult signout(Context context, String apiToken, String registrationId) {
        String url = getApiUrl("/auth/signout");
        if (!registrationId.isEmpty()) {
            url = url + "?registrationId=" + NetworkUtil.encodeUri(registrationId);
        }
        return NetworkUtil.fetchObjectFromUrl(url, apiToken, context);
    }

    /**
     * Shared GET path: open the connection, read the body only on 200, parse it into type, then
     * release the connection. The reader is closed through cleanupConnection, which also closes
     * the stream underneath it.
     */
    static <T> T getJsonAsObjectImpl(Type type, String url, String user, String pass, boolean ignore401, Context context) {
        HttpURLConnection connection = connectionFromUrl(url, user, pass);
        InputStream inputStream = inputStreamFromConnection(connection, ignore401);
        T entity = null;
        if (inputStream != null) {
            Reader reader = new InputStreamReader(inputStream);
            entity = (T) JSONParseUtil.readerToObject(reader, type, url);
            cleanupConnection(connection, reader);
        } else {
            cleanupConnection(connection, null);
        }
        return entity;
    }

    /**
     * POST path for objects: the body is streamed by Gson straight into the connection, so nothing
     * is built in memory first. It returns null if the connection gives no 200 body.
     */
    private static <T> T postJsonPojoAsObjectImpl(Type type, String url, String user, String pass, Object pojo, Context context) {
        HttpURLConnection connection = connectionFromUrl(url, user, pass, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStreamWriter outputStream = null;
        T entity = null;
        try {
            // OutputStreamWriter uses the platform default charset for the JSON text.
            outputStream = new OutputStreamWriter(connection.getOutputStream());
            sGson.toJson(pojo, outputStream);
        } catch (IOException e) {
            // noop
        } finally {
            // Closing the writer flushes its buffered characters; without it, part of the JSON
            // could stay unsent when the response is read.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
        }
        InputStream inputStream = inputStreamFromConnection(connection);
        if (inputStream != null) {
            entity = (T) JSONParseUtil.readerToObject(new InputStreamReader(inputStream), type, url);
            cleanupConnection(connection, inputStream);
        } else {
            cleanupConnection(connection, null);
        }
        return entity;
    }

    /**
     * Posts form-encoded data that the caller has already encoded; nothing here escapes it. An
     * empty token, not just a null one, suppresses auth. It returns null when the connection
     * cannot be created, on IO errors or without a 200 body, and the finally block closes the
     * streams and disconnects on every path, including the early returns.
     */
    public static <T> T postFormUrlEncodedAndFetchObjectFromUrl(String url, String apiToken, String data, Type type, Context context) {
        HttpURLConnection connection = null;
        String user = null;
        String pass = null;
        if (!TextUtils.isEmpty(apiToken)) {
            user = "apitoken";
            pass = apiToken;
        }
        connection = connectionFromUrl(url, user, pass, "POST");
        if (connection == null) {
            return null;
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        Reader reader = null;
        OutputStream output = null;
        T result = null;
        try {
            // Write the form data to the output stream
            output = new BufferedOutputStream(connection.getOutputStream());
            // Bytes use the platform default charset and are sent as given.
            output.write(data.getBytes());
            output.flush();

            // Try and retrieve the JSON from the response
            InputStream inputStream = inputStreamFromConnection(connection);
            // A null stream here means a non-200 status or a failed read, which leaves result
            // null.
            if (inputStream != null) {
                reader = new InputStreamReader(inputStream);
                result = (T) JSONParseUtil.readerToObject(reader, type, url);
            }

            return result;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // Not much we can do here
            }
            connection.disconnect();
        }
    }

    /**
     * Despite the name, the body is parsed in one call into APIEnvelope<List<PersonDTO>>; the type
     * is built at runtime because of erasure. It returns null when no 200 body arrived.
     */
    private static APIEnvelope<List<PersonDTO>> getJsonAsPersonDTOsStreaming(String url, String user, String pass, Context context) {
        HttpURLConnection connection = connectionFromUrl(url, user, pass);
        APIEnvelope<List<PersonDTO>> envelope = null;
        InputStream inputStream = inputStreamFromConnection(connection);
        if (inputStream != null) {
            Type personListType = TypeToken.getParameterized(List.class, PersonDTO.class).getType();
            Type envelopeType = TypeToken.getParameterized(APIEnvelope.class, personListType).getType();
            Reader reader = new InputStreamReader(inputStream);
            envelope = (APIEnvelope<List<PersonDTO>>) JSONParseUtil.readerToObject(reader, envelopeType, url);
            cleanupConnection(connection, reader);
        } else {
            cleanupConnection(connection, null);
        }
        return envelope;
    }

    /**
     * Same flow as the person variant, but the list elements are parsed as CompanyContactDTO.
     */
    private static APIEnvelope<List<CompanyContactDTO>> getJsonAsCompanyContactDTOsStreaming(String url, String user, String pass, Context context) {
        HttpURLConnection connection = connectionFromUrl(url, user, pass);
        APIEnvelope<List<CompanyContactDTO>> envelope = null;
        InputStream inputStream = inputStreamFromConnection(connection);
        if (inputStream != null) {
            Type companyContactListType = TypeToken.getParameterized(List.class, CompanyContactDTO.class).getType();
            Type envelopeType = TypeToken.getParameterized(APIEnvelope.class, companyContactListType).getType();
            Reader reader = new InputStreamReader(inputStream);
            envelope = (APIEnvelope<List<CompanyContactDTO>>) JSONParseUtil.readerToObject(reader, envelopeType, url);
            cleanupConnection(connection, reader);
        } else {
            cleanupConnection(connection, null);
        }
        return envelope;
    }

    /**
     * Posts the query to the shared search endpoint and reads the hits as persons. Entries with an
     * empty or null id are removed in place, so the parsed list must support removal; the empty
     * default list is skipped by the isEmpty check.
     */
    public static List<PersonDTO> searchPerson(String apiToken, String query, String addressBookId, int maxresults, Context context) {
        SearchRequestDTO search = new SearchRequestDTO(query, addressBookId, maxresults);
        List<PersonDTO> personDTOs = NetworkUtil.postJsonPojoAndFetchListFromUrl(getApiUrl("/search/search"), apiToken, search, context, PersonDTO.class, Collections.emptyList(), "Failed to search person");

        if (!personDTOs.isEmpty()) {
            Iterator<PersonDTO> iterator = personDTOs.iterator();
            while (iterator.hasNext()) {
                PersonDTO nextPerson = iterator.next();
                // An entry without an id cannot be referenced later, so it is dropped rather than
                // returned.
                if (TextUtils.isEmpty(nextPerson.getId())) {
                    iterator.remove();
                }
            }
        }

        return personDTOs;
    }

    /**
     * Uses the same search endpoint as searchPerson but parses the hits as CompanyContactDTO.
     * Id-less entries are removed in place; on failure the empty default yields an iterator with
     * nothing to remove.
     */
    public static List<CompanyContactDTO> searchAccount(String apiToken, String query, String addressBookId, int maxresults, Context context) {
        SearchRequestDTO search = new SearchRequestDTO(query, addressBookId, maxresults);
        List<CompanyContactDTO> accountDTOs = NetworkUtil.postJsonPojoAndFetchListFromUrl(getApiUrl("/search/search"), apiToken, search, context, CompanyContactDTO.class, Collections.emptyList(), "Failed to search account");

        Iterator<CompanyContactDTO> iterator = accountDTOs.iterator();
        while (iterator.hasNext()) {
            CompanyContactDTO nextAccount = iterator.next();
            if (TextUtils.isEmpty(nextAccount.getId())) {
                iterator.remove();
            }
        }

        return accountDTOs;
    }

    /**
     * Same search endpoint again, with the hits parsed as CompanyDTO and entries without an id
     * dropped.
     */
    public static List<CompanyDTO> searchCompany(String apiToken, String query, String addressBookId, int maxresults, Context context) {
        SearchRequestDTO search = new SearchRequestDTO(query, addressBookId, maxresults);
        List<CompanyDTO> companyDTOs = NetworkUtil.postJsonPojoAndFetchListFromUrl(getApiUrl("/search/search"), apiToken, search, context, CompanyDTO.class, Collections.emptyList(), "Failed to search for company");

        Iterator<CompanyDTO> iterator = companyDTOs.iterator();
        while (iterator.hasNext()) {
            CompanyDTO nextCompany = iterator.next();
            if (TextUtils.isEmpty(nextCompany.getId())) {
                iterator.remove();
            }
        }

        return companyDTOs;
    }

    /**
     * Builds an incremental sync query and repeats the ids parameter once per id. For example,
     * lastModified 0, syncOnly true and ids ["a","b"] give
     * "/contacts?lastModified=0&syncOnly=true&ids=a&ids=b".
     */
    public static Set<PersonDTO> fetchContacts(String apiToken, long lastModified, List<String> ids, boolean syncOnly, Context context) {
        String url = getApiUrl("/contacts") + "?lastModified=" + lastModified + "&syncOnly=" + syncOnly;
        if (ids != null) {
            for (String nextId : ids) {
                url += "&ids=" + NetworkUtil.encodeUri(nextId);
            }
        }

        // Passes the token as the Basic password directly, so a null token sends the literal
        // credentials "apitoken:null" rather than skipping auth.
        APIEnvelope<List<PersonDTO>> envelope = getJsonAsPersonDTOsStreaming(url, "apitoken", apiToken, context);
        // A HashSet collapses duplicates as decided by PersonDTO's equals and hashCode. It is
        // empty, never null, when the request or the envelope fails.
        Set<PersonDTO> contacts = new HashSet<PersonDTO>();

        if (isAPIResultSuccess(envelope) && (envelope.getResult() != null)) {
            for (PersonDTO nextPersonDTO : envelope.getResult()) {
                contacts.add(nextPersonDTO);
            }
        }

        return contacts;
    }

    /**
     * Joins the values as repeated kidvalues parameters: ["x","y"] gives
     * "?kidvalues=x&kidvalues=y". An empty list sends no query string at all.
     */
    public static List<PersonDTO> getPersonsByPropertyValues(String apiToken, List<String> propertyKidValues, Context context) {
        StringBuilder url = new StringBuilder(getApiUrl("/contacts/personsbykidvalues"));
        boolean first = true;
        for (String nextPropertyKidValue : propertyKidValues) {
            if (first) {
                url.append("?");
                first = false;
            } else {
                url.append("&");
            }
            url.append("kidvalues=");
            url.append(NetworkUtil.encodeUri(nextPropertyKidValue));
        }

        return NetworkUtil.fetchListFromUrl(url.toString(), apiToken, context, PersonDTO.class, Collections.emptyList());
    }

    /**
     * Uploads contacts as one JSON array. Only with returnCreatedContacts is the server asked for
     * the resulting persons and the list passed back; otherwise, and on failure, the result is
     * null.
     */
    public static List<PersonDTO> postContacts(String apiToken, Collection<PersonDTO> contacts, boolean returnCreatedContacts, Context context) {
        String url = getApiUrl("/contacts");
        if (returnCreatedContacts) {
            url += "?returnPersons=true";
        }
        List<PersonDTO> updatedPersons = NetworkUtil.postJsonPojoAndFetchListFromUrl(url, apiToken, contacts, context, PersonDTO.class, null, "Failed to post contacts");
        return returnCreatedContacts ? updatedPersons : null;
    }

    /**
     * Always asks the server to return the saved companies; null comes back on failure.
     * addressBookId must be non-null, because it is passed to encodeUri.
     */
    public static List<CompanyContactDTO> postCompanyContacts(String apiToken, Collection<CompanyContactDTO> companyContacts, String addressBookId, Context context) {
        String url = getApiUrl("/companies") + "?returnCompanies=true&addressBookId=" + NetworkUtil.encodeUri(addressBookId);
        List<CompanyContactDTO> updatedCompanyContacts = NetworkUtil.postJsonPojoAndFetchListFromUrl(url, apiToken, companyContacts, context, CompanyContactDTO.class, null, "Failed to post company contacts");
        return updatedCompanyContacts;
    }

    /**
     * The whole query becomes one encoded path segment, so slashes in it cannot split the path.
     * null is returned on failure.
     */
    public static List<SocialProfileDTO> fetchSocialProfiles(String apiToken, String contactQuery, Context context) {
        String url = getApiUrl("/fullcontact") + "/filteredSocialProfiles/" + NetworkUtil.encodeUri(contactQuery);
        List<SocialProfileDTO> socialProfiles = NetworkUtil.fetchListFromUrl(url, apiToken, context, SocialProfileDTO.class, null);
        return socialProfiles;
    }

    /**
     * Fetches a person's connections grouped by key, then removes, inside each group's list, every
     * connection whose person is missing, so callers can read getConnectionPerson without a null
     * check. The parsed lists must allow removal. null is returned on failure.
     */
    public static ContactConnectionResultsDTO fetchClosestContactConnections(String apiToken, String personId, Context context) {
        String url = getApiUrl("/contacts") + "/" + NetworkUtil.encodeUri(personId) + "/contactConnections";
        ContactConnectionResultsDTO contactConnectionResultsDTO = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, ContactConnectionResultsDTO.class, null);

        if ((contactConnectionResultsDTO != null) && (contactConnectionResultsDTO.getConnectionsMap() != null)) {
            Set<String> connectionKeys = contactConnectionResultsDTO.getConnectionsMap().keySet();
            for (String nextConnectionKey : connectionKeys) {
                Iterator<ContactConnectionDTO> connectionsIter = contactConnectionResultsDTO.getConnectionsMap().get(nextConnectionKey).iterator();
                while (connectionsIter.hasNext()) {
                    ContactConnectionDTO nextConnection = connectionsIter.next();
                    if (nextConnection.getConnectionPerson() == null) {
                        connectionsIter.remove();
                    }
                }
            }
        }

        return contactConnectionResultsDTO;
    }

    /**
     * Company counterpart of the person call, returned as parsed with no filtering of missing
     * persons.
     */
    public static ContactConnectionResultsDTO fetchClosestCompanyContactConnections(String apiToken, String companyId, Context context) {
        String url = getApiUrl("/companies") + "/" + NetworkUtil.encodeUri(companyId) + "/companyContactConnections";
        ContactConnectionResultsDTO contactConnectionResultsDTO = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, ContactConnectionResultsDTO.class, null);

        return contactConnectionResultsDTO;
    }

    /**
     * Puts the emails into one path segment separated by raw commas, each email encoded on its
     * own, so an "@" becomes %40 while the separators stay literal: ["a@x","b@y"] gives
     * "/contacts/a%40x,b%40y/relatedpersonsmap". A null collection leaves the segment empty.
     */
    public static Map<String, Set<PersonDTO>> fetchRelatedPersonsMap(String apiToken, Collection<String> emails, Context context) {
        String url = getApiUrl("/contacts") + "/";
        if (emails != null) {
            boolean index = true;
            for (String next : emails) {
                if (index) {
                    index = false;
                } else {
                    url += ",";
                }
                url += NetworkUtil.encodeUri(next);
            }
        }
        url += "/relatedpersonsmap";

        Type setType = TypeToken.getParameterized(Set.class, PersonDTO.class).getType();
        // The value type Set<PersonDTO> is built at runtime and passed as the map's value type. On
        // failure a new empty HashMap is returned, never null.
        Map<String, Set<PersonDTO>> resultsMap = NetworkUtil.fetchMapFromUrlImpl(url, apiToken, context, String.class, setType, new HashMap<String, Set<PersonDTO>>());

        return resultsMap;
    }

    /**
     * Company counterpart of fetchContacts, with the same query layout, the same token-as-password
     * handling and an empty set on failure.
     */
    public static Set<CompanyContactDTO> fetchCompanyContacts(String apiToken, long lastModified, List<String> ids, boolean syncOnly, Context context) {
        String url = getApiUrl("/companies") + "?lastModified=" + lastModified + "&syncOnly=" + syncOnly;
        if (ids != null) {
            for (String nextId : ids) {
                url += "&ids=" + NetworkUtil.encodeUri(nextId);
            }
        }

        APIEnvelope<List<CompanyContactDTO>> envelope = getJsonAsCompanyContactDTOsStreaming(url, "apitoken", apiToken, context);
        Set<CompanyContactDTO> companyContacts = new HashSet<>();

        if (isAPIResultSuccess(envelope) && (envelope.getResult() != null)) {
            for (CompanyContactDTO nextCompantContactDTO : envelope.getResult()) {
                companyContacts.add(nextCompantContactDTO);
            }
        }

        return companyContacts;
    }

    /**
     * Sends the call notices as a JSON array and reports only whether the API accepted them.
     */
    public static boolean postCallLogs(String apiToken, List<CallNoticeDTO> callNotices, Context context) {
        String url = getApiUrl("/notices/callnotices");
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, callNotices, context, "Failed to post call logs");
        return isAPIResultSuccess(result);
    }

    /**
     * Returns the event view for one event id, or null on any failure.
     */
    public static StreamViewDTO getEmailInfo(String apiToken, String eventId, Context context) {
        String url = getApiUrl("/events") + "/" + NetworkUtil.encodeUri(eventId);

        APIEnvelope<StreamViewDTO> envelope = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, StreamViewDTO.class);
        return isAPIResultSuccess(envelope) ? envelope.getResult() : null;
    }

    /**
     * Both ids are encoded separately as path segments; the envelope's result is taken as a plain
     * string, such as a message body.
     */
    public static String getEmailBody(String apiToken, String eventId, String bodyId, Context context) {
        String url = getApiUrl("/events") + "/" + NetworkUtil.encodeUri(eventId) + "/resource/" + NetworkUtil.encodeUri(bodyId);

        APIEnvelope<String> envelope = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, String.class);
        return isAPIResultSuccess(envelope) ? envelope.getResult() : null;
    }

    /**
     * Parses into ExtendedProfileDTO, which is returned through its ProfileDTO supertype. null is
     * returned on failure.
     */
    public static ProfileDTO getUserInfo(String apiToken, Context context) {
        String url = getApiUrl("/users") + "/info";
        ExtendedProfileDTO profileInfoDTO = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, ExtendedProfileDTO.class, null);
        return profileInfoDTO;
    }

    /**
     * Without a listId, the top-level lists are fetched; with one, its id becomes an extra path
     * segment. On failure an empty list, not null, comes back.
     */
    public static List<EntityListDTO> getTopLists(String apiToken, String listId, Context context) {
        String url = getApiUrl("/users") + "/topLists";
        if (!TextUtils.isEmpty(listId)) {
            url += "/" + NetworkUtil.encodeUri(listId);
        }
        List<EntityListDTO> topLists = NetworkUtil.fetchListFromUrl(url, apiToken, context, EntityListDTO.class, Collections.<EntityListDTO>emptyList());
        return topLists;
    }

    /**
     * No context, default or error text is needed here. The boolean checks the envelope's result
     * field, parsed as an APIResult, so it is true only when that inner object carries success; a
     * failed call yields null and therefore false.
     */
    public static boolean sendTracking(String apiToken, TrackingMessage[] trackingMessages) {
        String url = getApiUrl("/tracking/trackingMessages");
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, trackingMessages, null, APIResult.class, null, null);
        return NetworkUtil.isAPIResultSuccess(result);
    }

    /**
     * Same flow as sendTracking, against the performance endpoint.
     */
    public static boolean sendPerformanceMetrics(String apiToken, PerformanceMessage[] performanceMessages) {
        String url = getApiUrl("/perf/performanceMessages");
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, performanceMessages, null, APIResult.class, null, null);
        return NetworkUtil.isAPIResultSuccess(result);
    }

    /**
     * The empty string is serialized by Gson as the JSON body, because the endpoint takes no
     * input; only the success flag is returned.
     */
    public static boolean resetDemo(String apiToken, Context context) {
        String url = getApiUrl("/demodata/resetDemoByDemoUser");
        APIResult result = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, "", context, "Error resetting demo");
        return isAPIResultSuccess(result);
    }

    /**
     * Fetches asset metadata by id and returns null on failure.
     */
    public static AssetViewDTO fetchAttachmentInfo(String apiToken, String assetId, Context context) {
        String url = getApiUrl("/assets") + "/assetView/" + NetworkUtil.encodeUri(assetId);
        AssetViewDTO assetViewDTO = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, AssetViewDTO.class, null);
        return assetViewDTO;
    }

    /**
     * Uploads a file in two steps. First a GET with the file's name, type, size and md5 asks the
     * API for an upload target. Then the stream's bytes are PUT to that URL. It returns the
     * asset's string id on success and null on any failure. The input stream is read to its end
     * but not closed here, so the caller still owns it.
     */
    public static String uploadEntireAttachment(String apiToken, String name, String mime, long size, String md5, Context context, InputStream inputStream) {
        String url = getApiUrl("/assets") + "/uploadUrl";
        url += "?file=" + NetworkUtil.encodeUri(name);
        url += "&contentType=" + NetworkUtil.encodeUri(mime);
        url += "&size=" + size;
        url += "&md5=" + encodeUri(md5);
        // A blank AssetViewDTO is the fallback on failure, so the code below does not dereference
        // null; a missing upload URL then ends in the MalformedURLException branch.
        AssetViewDTO assetViewDTO = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, AssetViewDTO.class, new AssetViewDTO());

        URL uploadUrl = null;
        try {
            uploadUrl = new URL(assetViewDTO.getUploadURL());
        } catch (MalformedURLException e) {
            Log.e("NetworkUtil", "Bad URL", e);
            return null;
        }
        HttpURLConnection urlConnection = null;
        try {
            // The upload goes to the URL supplied by the API, so it is opened directly without the
            // Basic auth or timeouts that connectionFromUrl would add.
            urlConnection = (HttpURLConnection) uploadUrl.openConnection();
            urlConnection.setRequestMethod("PUT");
        } catch (IOException e) {
            Log.e("NetworkUtil", "Error opening URL connection", e);
            return null;
        }
        // The stored content type comes from the caller's mime argument, not from the asset
        // metadata.
        urlConnection.setRequestProperty("Content-Type", mime);
        // The asset id and name are percent-encoded before being quoted, which keeps quotes and
        // other special characters from breaking the header value.
        urlConnection.setRequestProperty("Content-Disposition", "form-data; name=\"" + NetworkUtil.encodeUri(assetViewDTO.getStringAssetId()) + "\"; filename=\"" + NetworkUtil.encodeUri(assetViewDTO.getAssetName()) + "\"");
        urlConnection.setDoOutput(true);
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            // Copies in 1024-byte chunks until read returns -1, so memory use does not depend on
            // the file size.
            byte[] buffer = new byte[1024];
            int i = inputStream.read(buffer);
            while (i != -1) {
                outputStream.write(buffer, 0, i);
                i = inputStream.read(buffer);
            }
            outputStream.flush();
            // Only 200 counts as success. The response body is read to its end and discarded in
            // both branches; the text itself is never used.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Upload succeeded, read response
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while ((line = responseStream.readLine()) != null) {
                    // Read response
                }
            } else {
                // Upload failed, read error
                BufferedReader responseStream = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line = null;
                while ((line = responseStream.readLine()) != null) {
                    // Read response
                }

                // Any non-200 status returns null after the error stream is read; the finally
                // block still closes the output and disconnects.
                return null;
            }
        } catch (IOException ex) {
            Log.e("NetworkUtil", "Error uploading attachment", ex);
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Couldn't close stream
                }
            }

            urlConnection.disconnect();
        }
        // The id comes from the metadata fetched in the first step, not from the upload response.
        return assetViewDTO.getStringId();
    }

    /**
     * An empty organization id returns an empty list without a request; a failed call also returns
     * an empty list.
     */
    public static List<UserPickerViewDTO> getActiveCollaboratorsFromOrganization(String apiToken, String organizationId, Context context) {
        if (TextUtils.isEmpty(organizationId)) {
            return Collections.emptyList();
        }
        String url = getApiUrl("/organizations") + "/" + NetworkUtil.encodeUri(organizationId) + "/activeCollaborators";
        return fetchListFromUrl(url, apiToken, context, UserPickerViewDTO.class, Collections.<UserPickerViewDTO>emptyList());
    }

    /**
     * null comes back on failure, not an empty list.
     */
    public static List<OrganizationDTO> getOrganizations(String apiToken, Context context) {
        String url = getApiUrl("/organizations");
        return fetchListFromUrl(url, apiToken, context, OrganizationDTO.class, null);
    }

    /**
     * The flag is sent as the query value "true" or "false", with a JSON empty string as the body.
     * Only the envelope's success is checked; the Boolean result inside is ignored.
     */
    public static boolean updateOrgShareActivity(String apiToken, String organizationId, boolean enableShareActivity, Context context) {
        String url = getApiUrl("/organizations") + "/" + NetworkUtil.encodeUri(organizationId) + "/enableShareEventActivity?enabled=" + NetworkUtil.encodeUri(String.valueOf(enableShareActivity));
        APIResult result = postJsonPojoAndFetchObjectFromUrl(url, apiToken, "", context, Boolean.class, "Error updating org share settings");
        return (result != null) && result.getSuccess();
    }

    /**
     * Same pattern as the share-activity toggle, with the result typed as settings that are not
     * read; only success matters.
     */
    public static boolean updateOrgShareContact(String apiToken, String organizationId, boolean enableShareContacts, Context context) {
        String url = getApiUrl("/organizations") + "/" + NetworkUtil.encodeUri(organizationId) + "/enableShareContacts?enabled=" + NetworkUtil.encodeUri(String.valueOf(enableShareContacts));
        APIResult result = postJsonPojoAndFetchObjectFromUrl(url, apiToken, "", context, UserOrganizationSettingsDTO.class, "Error updating org share settings");
        return (result != null) && result.getSuccess();
    }

    /**
     * An empty id returns null without a request, while a failed request returns an empty list, so
     * callers can tell the two apart.
     */
    public static List<EntityListInfoDTO> getListInfoByPersonId(String apiToken, String personId, Context context) {
        if (TextUtils.isEmpty(personId)) {
            return null;
        }
        String url = getApiUrl("/contacts") + "/" + NetworkUtil.encodeUri(personId) + "/listinfo";
        List<EntityListInfoDTO> entityListInfoDTOs = NetworkUtil.fetchListFromUrl(url, apiToken, context, EntityListInfoDTO.class, new ArrayList<EntityListInfoDTO>());
        return entityListInfoDTOs;
    }

    /**
     * Same split as the person variant: null for an empty id, an empty list when the request
     * fails.
     */
    public static List<EntityListInfoDTO> getListInfoByCompanyContactId(String apiToken, String companyContactId, Context context) {
        if (TextUtils.isEmpty(companyContactId)) {
            return null;
        }
        String url = getApiUrl("/companies") + "/" + NetworkUtil.encodeUri(companyContactId) + "/listinfo";
        List<EntityListInfoDTO> entityListInfoDTOs = NetworkUtil.fetchListFromUrl(url, apiToken, context, EntityListInfoDTO.class, new ArrayList<EntityListInfoDTO>());
        return entityListInfoDTOs;
    }

    /**
     * Unauthenticated request; the text comes back as the envelope's string result, or null on
     * failure.
     */
    public static String getTermsOfService(Context context) {
        String url = NetworkUtil.getApiUrl("/util") + "/termsOfService?source=MobileAndroid";
        String termsOfService = fetchObjectFromUrl(url, null, context, String.class, null);
        return termsOfService;
    }

    /**
     * True only for URLs under the app's base URL that contain the signup callback path; depends
     * on setEnvironment having set the base.
     */
    public static boolean hasOAuth2SignUpCallbackUri(String urlString) {
        return !TextUtils.isEmpty(urlString) && urlString.startsWith(getAppUrl()) && urlString.contains("/oauth2signupcallback");
    }

    /**
     * Same test as the signup variant, for the plain callback path. Because "/oauth2callback" is
     * not a substring of "/oauth2signupcallback", a signup URL does not match here.
     */
    public static boolean hasOAuth2CallbackUri(String urlString) {
        return !TextUtils.isEmpty(urlString) && urlString.startsWith(getAppUrl()) && urlString.contains("/oauth2callback");
    }

    /**
     * Registers the device's push id with idle mode for data-source syncs switched on; returns
     * whether the API accepted it.
     */
    public static boolean postPushRegId(String apiToken, String registrationId, Context context) {
        String url = getApiUrl("/users") + "/android/push";
        PushDeviceRegistrationDTO pushDeviceRegistrationDTO = new PushDeviceRegistrationDTO();
        pushDeviceRegistrationDTO.setDeviceRegistrationId(registrationId);
        // Turn on idle mode for datasource synchs
        pushDeviceRegistrationDTO.setEnableIdleForUserDataSources(true);
        return isAPIResultSuccess(NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, pushDeviceRegistrationDTO, context, "Failed to post FCM push registration id"));
    }

    /**
     * Starts one background task per (asset view id, display name) pair and returns true right
     * after scheduling them, so the result says nothing about whether any download succeeded. A
     * null or empty list schedules nothing and returns false.
     */
    public static boolean downloadAssetViews(final String token, final List<Pair<String, String>> views, final Context context) {
        if ((views != null) && !views.isEmpty()) {
            for (Pair<String, String> nextView : views) {
                final String avid = nextView.first;
                final String displayName = nextView.second;
                // Each task resolves the redirect off the main thread and then enqueues a system
                // download on the main thread; the captured context must stay usable until then.
                new AsyncTask<Void, Void, String>(){
                    @Override
                    protected String doInBackground(Void... params) {
                        URL assetUrl = getAssetUrlByAssetViewId(avid);
                        HttpURLConnection conn = null;
                        String location = null;
                        try {
                            conn = (HttpURLConnection)assetUrl.openConnection();
                            // Redirects are not followed, so the 307 comes back to this code and
                            // its Location header can be handed to DownloadManager instead of
                            // having the file body downloaded here.
                            conn.setInstanceFollowRedirects(false);
                            conn.setRequestProperty("RIQ-Client", "android");

                            String user = "apitoken";
                            String pass = token;
                            String credentials = user + ":" + pass;
                            String authHeader = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            // Auth is built by hand here because the connection is opened directly
                            // instead of through connectionFromUrl, which also means no timeouts
                            // are set.
                            conn.setRequestProperty("Authorization", authHeader);

                            int responseCode = conn.getResponseCode();
                            // Only a 307 gives a download location; any other status, an IO error,
                            // or a null asset URL caught as an exception leaves it null.
                            if (responseCode == 307) {
                                location = conn.getHeaderField("Location");
                            }
                        }
                        catch (IOException connectionException) {
                            Log.e("NetworkUtil", "Error downloading asset", connectionException);
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }

                        return location;
                    }

                    @Override
                    protected void onPostExecute(String downloadUrl) {
                        // Runs on the main thread; a null location, meaning no redirect, ends the
                        // task quietly with no download enqueued.
                        if (downloadUrl == null) {
                            return;
                        }

                        Uri downloadUri = Uri.parse(downloadUrl);
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                        request.setDescription(context.getString(R.string.product_name_download));
                        request.setTitle(displayName);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // DownloadManager performs the transfer from the redirect target and shows
                        // a notification that stays after completion, titled with the pair's
                        // display name.
                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                    }
                }.execute();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the server how a change would apply without saving it. An empty entity id returns null
     * without a request; a failed call also returns null.
     */
    public static PersonChangeResultDTO postContactsPreviewEdit(String apiToken, String entityId, PersonChangeDTO personChangeDTO, Context context) {
        if (TextUtils.isEmpty(entityId)) {
            return null;
        }
        String url = getApiUrl("/contacts") + "/" + NetworkUtil.encodeUri(entityId) + "/previewedit";
        PersonChangeResultDTO resultDTO = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, personChangeDTO, context, PersonChangeResultDTO.class, null, "Failed to post contact preview edit");
        return resultDTO;
    }

    /**
     * Fetches one person by id and returns null on failure.
     */
    public static PersonDTO getPersonFromId(String apiToken, String personId, Context context) {
        String url = getApiUrl("/contacts") + "/" + NetworkUtil.encodeUri(personId);
        PersonDTO personDTO = NetworkUtil.fetchObjectFromUrl(url, apiToken, context, PersonDTO.class, null);
        return personDTO;
    }


    /**
     * Saving counterpart of the preview call, with the same null result for an empty id or a
     * failed call.
     */
    public static PersonChangeResultDTO postContactsEdit(String apiToken, String entityId, PersonChangeDTO personChangeDTO, Context context) {
        if (TextUtils.isEmpty(entityId)) {
            return null;
        }
        String url = getApiUrl("/contacts") + "/" + NetworkUtil.encodeUri(entityId) + "/edit";
        PersonChangeResultDTO resultDTO = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, apiToken, personChangeDTO, context, PersonChangeResultDTO.class, null, "Failed to post contact edit");
        return resultDTO;
    }

    // The URL the App is using
    private static String sAppUrl;

    // Api Url
    private static String sApiUrl;

    // Web URL, this may not be the same as the AppUrl
    private static String sWebUrl;

    /**
     * Null until setEnvironment runs; it never ends with a slash.
     */
    public static String getAppUrl() {
        return sAppUrl;
    }

    public static String getApiUrl() {
        return sApiUrl;
    }

    /**
     * Plain concatenation, so path must start with "/" and setEnvironment must have run, or the
     * result starts with "null".
     */
    public static String getApiUrl(String path) {
        return sApiUrl + path;
    }

    /**
     * Returns null for an empty name; otherwise it builds a fixed-host PNG address with the
     * encoded name as the file name.
     */
    public static String getSocialProfileIconUrl(String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return null;
        }
        return "https://cdn.example/images/social-icons/64/default/" + NetworkUtil.encodeUri(iconName) + ".png";
    }

    /**
     * Absolute http or https URLs pass through unchanged, and empty input comes back as is.
     * Relative paths are joined to the web base.
     */
    public static String getWebUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            String base = sWebUrl;
            // Only a doubled slash is removed: base "b/" and path "/x" give "b/x". No slash is
            // added, so base "b" and path "x" give "bx".
            if ((base.endsWith("/")) && (path.startsWith("/"))) {
                path = path.substring(1);
            }
            path = base + path;
        }
        return path;
    }

    public static String normalizeToSecureWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // NOTE We assume all web URLs are https
        if (!url.contains("://")) {
            url = "https://" + url;
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }

    /**
     * Derives all three bases from one root and must run before any API call. For "root/" the app
     * URL is "root", the API URL is "root/api/v1" and the web URL keeps the trailing slash; for
     * "root" the API URL becomes "root/api/v1" as well, so both forms give the same API base.
     */
    public static void setEnvironment(String urlstring) {
        if (TextUtils.isEmpty(urlstring)) {
            throw new IllegalStateException("URL can not be empty");
        }

        if (urlstring.endsWith("/")) {
            sAppUrl = urlstring.substring(0, urlstring.length() - 1);
            sApiUrl = urlstring + "api/v1";
        } else {
            sAppUrl = urlstring;
            sApiUrl = urlstring + "/api/v1";
        }

        // The web base keeps the input exactly as given, trailing slash or not, which getWebUrl
        // relies on when joining paths.
        sWebUrl = urlstring;

        // The retrofit-based client is reset after the bases change, so it picks up the new
        // environment instead of an old one.
        NetworkApi networkApi = NetworkApi.getInstance();
        networkApi.reset();
    }

    /**
     * Single static listener, replaced by each setListener call; the static wrappers below fall
     * back to null or false while it is unset.
     */
    private static NetworkUtilListener sListener;

    /**
     * Callbacks into the hosting app, which owns the session token, network state and call-log
     * preferences.
     */
    public interface NetworkUtilListener {
        /**
         * Called from inputStreamFromConnection on a 401 unless the request asked to ignore it; it
         * receives the token reported by authTokenRequested.
         */
        void onLoginTurnedInvalid(String authToken);

        String authTokenRequested();

        boolean isNetworkAvailable();

        boolean shouldUploadCallLog();
    }

    /**
     * Passing null unregisters the listener, after which 401s are only logged.
     */
    public static void setListener(NetworkUtilListener listener) {
        sListener = listener;
    }

    /**
     * Returns null when no listener is registered.
     */
    public static String authTokenRequested() {
        return sListener != null ? sListener.authTokenRequested() : null;
    }

    /**
     * False when no listener is registered.
     */
    public static boolean shouldUploadCallLog() {
        return sListener != null && sListener.shouldUploadCallLog();
    }

    /**
     * Delegates to the listener and reports false when none is set; the Context overload below
     * asks the system directly instead.
     */
    public static boolean isNetworkAvailable() {
        return sListener != null && sListener.isNetworkAvailable();
    }

    /**
     * Set the signature. Return true if successful.
     */
    public static boolean postEmailSignature(String token, String signature, Context context) {
        // The signature text is posted as the raw request body with a JSON content type; the
        // caller must supply text in that form, since no serialization happens here.
        String url = NetworkUtil.getApiUrl("/users") + "/updateEmailSig";
        APIResult result = NetworkUtil.postDataAndFetchObjectFromUrl(url, token, signature, context, "Failed to post new signature");
        return isAPIResultSuccess(result);
    }

    /**
     * Checks only the currently active network; true while it is connected or still connecting,
     * false when there is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * One record per response read while debugging is on; fields are package-private and read by
     * getRequestLog.
     */
    public static class DebugRequest {
        String mMethod;
        int mResponseCode;
        String mMessage;
        String mUrl;
        String mTransactionId;
    }

    /**
     * Serializes every JSON request body built from an object. HTML escaping is off, so characters
     * such as "<" and "&" are written literally, and the registered adapters handle the
     * list-member, feed-item and property DTOs, dates and collections.
     */
    public static final Gson sGson = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(EntityListMemberDTO.class, new EntityListMemberDTODeserializer())
            .registerTypeAdapter(FeedItemDTO.class, new FeedItemDeserializer())
            .registerTypeAdapter(ContactIQPropertyDTO.class, new ContactIQPropertyDeserializer())
            .registerTypeAdapter(Date.class, new MillisDateAdapter())
            .registerTypeHierarchyAdapter(Collection.class, new CollectionSerializer())
            .create();
}
