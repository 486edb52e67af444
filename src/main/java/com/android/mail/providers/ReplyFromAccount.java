/*
 * Describes one sending identity of an account and converts it to and from a JSON object.
 * serialize writes every field except the Account itself, and deserialize takes that Account from
 * the caller. A round trip with the same account therefore restores all values.
 */
package com.android.mail.providers;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** An address an account may send from (its own, or a custom "from" it owns). */
public class ReplyFromAccount {
    public final Account account;
    public final Uri baseAccountUri;
    public final String address;
    public final String name;
    public final String replyTo;
    public final boolean isDefault;
    public final boolean isCustomFrom;

    public ReplyFromAccount(Account account, Uri baseAccountUri, String address, String name,
            String replyTo, boolean isDefault, boolean isCustom) {
        this.account = account;
        this.baseAccountUri = baseAccountUri;
        this.address = address;
        this.name = name;
        this.replyTo = replyTo;
        this.isDefault = isDefault;
        this.isCustomFrom = isCustom;
    }

    /** The from address as the account row's accountFromAddresses array holds it. */
    public JSONObject serialize() {
        JSONObject o = new JSONObject();
        try {
            // putOpt leaves the key out when the value is null, so a missing Uri, address, name or
            // replyTo writes no entry at all.
            o.putOpt("baseAccountUri", baseAccountUri == null ? null : baseAccountUri.toString());
            o.putOpt("address", address);
            o.putOpt("name", name);
            o.putOpt("replyTo", replyTo);
            o.put("isDefault", isDefault);
            o.put("isCustom", isCustomFrom);
        } catch (JSONException e) {
            // Rewraps the checked exception as an unchecked one, so callers of serialize need no
            // try block.
            throw new IllegalStateException(e);
        }
        return o;
    }

    public static ReplyFromAccount deserialize(Account account, JSONObject o) {
        // Keys left out by serialize read back as null, and absent booleans read as false. An
        // empty Uri string is treated the same as no Uri.
        String uri = o.optString("baseAccountUri", null);
        return new ReplyFromAccount(account, TextUtils.isEmpty(uri) ? null : Uri.parse(uri),
                o.optString("address", null), o.optString("name", null),
                o.optString("replyTo", null), o.optBoolean("isDefault"), o.optBoolean("isCustom"));
    }
}
