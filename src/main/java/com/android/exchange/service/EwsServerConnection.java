/*
 * Builds request URIs and sends POSTs for one account. makeUriString returns either the EWS
 * endpoint or an ActiveSync command URI with the User, DeviceId and DeviceType query fields.
 * executePost buffers the body, sets the timeouts, the Basic credentials and the caller's headers,
 * then wraps the open HttpURLConnection in an EasResponse. It holds only the account and its host
 * settings, so one instance can serve many requests.
 */
package com.android.exchange.service;

import android.content.Context;
import android.util.Base64;

import com.android.emailcommon.http.HttpEntity;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.EasResponse;
import com.android.exchange.utility.UriCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP link to the Exchange server named by the account's receive HostAuth (address, port,
 * SSL flag, login and password sent as Basic credentials). EWS requests go to /EWS/Exchange.asmx,
 * EAS commands to /Microsoft-Server-ActiveSync.
 */
public class EwsServerConnection {
    /**
     * Sent as MS-ASProtocolVersion whenever the account has no version of its own.
     */
    private static final String DEFAULT_PROTOCOL_VERSION = "14.1";
    /**
     * Applies to connecting and to each blocking read separately, so a slow reply can take longer
     * than 30 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Keeps '-', '_', '.', '~' and '@' unencoded in query values, so an @ in a login stays literal
     * in the URI.
     */
    private static final UriCodec QUERY_CODEC = new UriCodec() {
        @Override
        protected boolean isRetained(char c) {
            return "-_.~@".indexOf(c) >= 0;
        }
    };

    private final Account mAccount;
    private final HostAuth mHostAuth;

    public EwsServerConnection(final Context context, final Account account,
            final HostAuth hostAuth) {
        mAccount = account;
        mHostAuth = hostAuth;
    }

    public String getProtocolVersion() {
        return mAccount.mProtocolVersion != null ? mAccount.mProtocolVersion
                : DEFAULT_PROTOCOL_VERSION;
    }

    /** The EWS endpoint when cmd is null, else the EAS URI of that command. */
    public String makeUriString(final String cmd) {
        final StringBuilder sb = new StringBuilder(mHostAuth.shouldUseSsl() ? "https://" : "http://")
                .append(mHostAuth.mAddress);
        // A port of 0 or less adds no port to the URI, so the scheme's default port is used.
        if (mHostAuth.mPort > 0) {
            sb.append(':').append(mHostAuth.mPort);
        }
        if (cmd == null) {
            return sb.append("/EWS/Exchange.asmx").toString();
        }
        // With cmd "ResolveRecipients", login "u1" and account id 5, the URI ends in
        // "?Cmd=ResolveRecipients&User=u1&DeviceId=android5&DeviceType=Android"; the command
        // itself is appended without encoding.
        sb.append("/Microsoft-Server-ActiveSync?Cmd=").append(cmd).append("&User=");
        QUERY_CODEC.appendPartiallyEncoded(sb, mHostAuth.mLogin != null ? mHostAuth.mLogin : "");
        sb.append("&DeviceId=");
        // The device id comes from the local account id, so each account on the device shows up to
        // the server as a device of its own.
        QUERY_CODEC.appendPartiallyEncoded(sb, "android" + mAccount.mId);
        return sb.append("&DeviceType=Android").toString();
    }

    /** POSTs the entity; the caller closes the returned response. */
    public EasResponse executePost(final String uri, final String contentType,
            final HttpEntity entity, final Map<String, String> headers) throws IOException {
        // The whole body is written out first: an entity's own length need not cover its envelope.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);

        final HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        // Without a login no Authorization header is sent; a null password becomes empty, so login
        // "u1" with no password encodes "u1:".
        if (mHostAuth.mLogin != null) {
            final String credentials = mHostAuth.mLogin + ":"
                    + (mHostAuth.mPassword != null ? mHostAuth.mPassword : "");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        // Caller headers are set after Content-Type and Authorization, so a header with the same
        // name replaces those values.
        for (final Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // Fixed-length mode sends the exact Content-Length from the buffer and streams the body
        // without the connection buffering it a second time.
        conn.setFixedLengthStreamingMode(body.size());
        try (OutputStream os = conn.getOutputStream()) {
            body.writeTo(os);
        }
        // The connection is not closed here; it passes to the EasResponse, which the caller
        // closes.
        return new EasResponse(conn);
    }
}
