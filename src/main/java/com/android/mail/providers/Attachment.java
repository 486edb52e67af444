/*
 * Holds one message attachment, built from a cursor row or from a JSON object, and can turn itself
 * back into JSON. Both constructors end in setKeys, which takes the numeric account and attachment
 * keys from the uri path. Most fields are public and mutable.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** An attachment of a message: one row of UIProvider.ATTACHMENT_PROJECTION. */
public class Attachment {
    /** The flags bit of an attachment shown inside the body (a cid: image). */
    public static final int FLAG_INLINE = 1 << 10;

    private String name;
    public int size;
    public Uri uri;
    private String contentType;
    public int state;
    public int destination;
    public int downloadedSize;
    public Uri contentUri;
    public Uri thumbnailUri;
    public int flags;
    public String contentCid;
    /** The EmailProvider keys of the attachment, for its file (AttachmentUtilities). */
    public long contentAccountKey;
    public long contentAttachmentKey;

    public Attachment() {
    }

    /**
     * The cursor must sit on an attachment row. Uri columns go through Rows.uri, and the keys are
     * derived from the uri afterwards.
     */
    public Attachment(Cursor c) {
        name = c.getString(UIProvider.ATTACHMENT_NAME_COLUMN);
        size = c.getInt(UIProvider.ATTACHMENT_SIZE_COLUMN);
        uri = Rows.uri(c, UIProvider.ATTACHMENT_URI_COLUMN);
        contentType = c.getString(UIProvider.ATTACHMENT_CONTENT_TYPE_COLUMN);
        state = c.getInt(UIProvider.ATTACHMENT_STATE_COLUMN);
        destination = c.getInt(UIProvider.ATTACHMENT_DESTINATION_COLUMN);
        downloadedSize = c.getInt(UIProvider.ATTACHMENT_DOWNLOADED_SIZE_COLUMN);
        contentUri = Rows.uri(c, UIProvider.ATTACHMENT_CONTENT_URI_COLUMN);
        thumbnailUri = Rows.uri(c, UIProvider.ATTACHMENT_THUMBNAIL_URI_COLUMN);
        flags = c.getInt(UIProvider.ATTACHMENT_FLAGS_COLUMN);
        contentCid = c.getString(UIProvider.ATTACHMENT_CONTENT_ID_COLUMN);
        setKeys();
    }

    /** An attachment of a message row's attachments column (one JSON object per attachment). */
    public Attachment(JSONObject json) {
        // Missing keys give null for strings, because optString gets a null fallback, and 0 for
        // ints, because optInt defaults to 0.
        name = json.optString(UIProvider.ATTACHMENT_PROJECTION[UIProvider.ATTACHMENT_NAME_COLUMN], null);
        size = json.optInt(UIProvider.ATTACHMENT_PROJECTION[UIProvider.ATTACHMENT_SIZE_COLUMN]);
        // A missing or empty uri string becomes null through parse.
        uri = parse(json.optString("uri", null));
        contentType = json.optString("contentType", null);
        state = json.optInt("state");
        destination = json.optInt("destination");
        downloadedSize = json.optInt("downloadedSize");
        contentUri = parse(json.optString("contentUri", null));
        thumbnailUri = parse(json.optString("thumbnailUri", null));
        flags = json.optInt("flags");
        contentCid = json.optString("contentId", null);
        setKeys();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("_display_name", name);
        o.put("_size", size);
        // putOpt skips null values, so a null uri, content type or cid leaves no key, and the JSON
        // constructor reads it back as null.
        o.putOpt("uri", uri == null ? null : uri.toString());
        o.putOpt("contentType", contentType);
        o.put("state", state);
        o.put("destination", destination);
        o.put("downloadedSize", downloadedSize);
        o.putOpt("contentUri", contentUri == null ? null : contentUri.toString());
        o.putOpt("thumbnailUri", thumbnailUri == null ? null : thumbnailUri.toString());
        o.put("flags", flags);
        o.putOpt("contentId", contentCid);
        return o;
    }

    private static Uri parse(String s) {
        // Treats null and "" alike, so an empty Uri is never produced.
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    /** The keys come from the attachment uri: .../uiattachment/{accountId}/{attachmentId}. */
    private void setKeys() {
        // Needs at least three path segments; e.g. path /uiattachment/5/42 gives account key 5 and
        // attachment key 42. A shorter path or a null uri leaves both keys unchanged.
        if (uri != null && uri.getPathSegments().size() >= 3) {
            try {
                contentAccountKey = Long.parseLong(uri.getPathSegments().get(1));
                contentAttachmentKey = Long.parseLong(uri.getPathSegments().get(2));
            } catch (NumberFormatException e) {
                // A non-numeric segment resets both keys to 0, so a half-parsed pair is never
                // kept.
                contentAccountKey = 0;
                contentAttachmentKey = 0;
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isInlineAttachment() {
        // Tests only the FLAG_INLINE bit; all other flag bits are ignored.
        return (flags & FLAG_INLINE) != 0;
    }

    /** The uri that names the attachment: its uri, else its content uri. */
    public Uri getIdentifierUri() {
        // Null only when both uri and contentUri are null.
        return uri != null ? uri : contentUri;
    }

    @Override
    public String toString() {
        return "[attachment " + name + " " + uri + "]";
    }
}
