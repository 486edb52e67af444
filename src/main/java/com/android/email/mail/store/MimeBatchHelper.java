package com.android.email.mail.store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

public class MimeBatchHelper {
    
    public static class HttpResponse {
        public int code;
        public String message;
    }
    
    public static String generateBoundary() {
        return "siqsc_" + UUID.randomUUID().toString().replace("-", "");
    }
    
    public static String getContentId(String id) {
        return "<" + id + "@mailbatch.example>";
    }
    
    /**
     * Writes the part's opening boundary and headers; lines end with a bare '\n' rather than CRLF.
     */
    public static void beginRequestPart(String boundary, String id, OutputStream out)
            throws IOException {
        out.write("--".getBytes());
        out.write(boundary.getBytes());
        out.write('\n');
        out.write("Content-Type: application/http\n".getBytes()); 
        out.write("Content-Transfer-Encoding: binary\n".getBytes());
        out.write("Content-ID: ".getBytes());
        out.write(getContentId(id).getBytes());
        out.write('\n');
        out.write('\n');
    }
    
    public static void endRequestPart(OutputStream out) throws IOException {
        out.write('\n');
        out.write('\n');
    }
    
    public static void finalBoundary(String boundary, OutputStream out) throws IOException {
        out.write("--".getBytes());
        out.write(boundary.getBytes());
        out.write("--".getBytes());
        out.write('\n');
    }
    
    public static String getBoundary(HttpURLConnection conn) throws IOException {
        String contentType = conn.getHeaderField("Content-Type");
        // getHeaderField returns null when the header is absent; that is reported as an
        // IOException.
        if (contentType == null || ! contentType.startsWith("multipart/mixed;")) {
            throw new IOException("Invalid Content-Type: " + contentType);
        }
        // Only the first parameter after the media type is checked, so a boundary given after
        // another parameter is reported as missing.
        String boundaryStr = contentType.split(";")[1].trim();
        if (! boundaryStr.startsWith("boundary=")) {
            throw new IOException("Missing boundary in Content-Type: " + boundaryStr);
        }
        // Takes everything after the first '=', so later '=' characters are kept;
        // surrounding quotes are removed.
        String boundary = boundaryStr.substring("boundary=".length()).trim();
        if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        return boundary;
    }
    
    public static void skipMimeHeaders(BufferedReader in) throws IOException {
        String line;
        // Consumes lines up to and including the blank separator line, leaving the reader at the
        // body; stops quietly at end of stream.
        do {
            line = in.readLine();
        } while (line != null && ! line.isEmpty());
    }
    
    /**
     * Reads header lines up to the first empty line or the end of the stream,
     * picking up the HTTP status line if one is found.
     *
     * @param in
     * @return the response; code is -1 if no status line was found.
     */
    public static HttpResponse parseHttpHeader(BufferedReader in, HttpResponse res)
            throws IOException {
        if (res == null) {
            res = new HttpResponse();
        }
        // Reset even when a caller's object is reused, so stale values never survive a missing
        // status line.
        res.code = -1;
        res.message = "status not found";
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("HTTP/1.1")) {
                res.message = line;
                // Takes the second space-separated field, so "HTTP/1.1 200 OK" gives 200; a
                // non-numeric field throws NumberFormatException, and a status line with no space
                // throws ArrayIndexOutOfBoundsException.
                res.code = Integer.valueOf(line.split(" ")[1]);
            }
            if (line.isEmpty()) {
                break;
            }
        }
        return res;
    }
}
