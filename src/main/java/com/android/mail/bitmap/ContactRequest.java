/*
 * Identifies a contact photo lookup by e-mail address and feeds the decoder from bytes set on it,
 * while ContactRequestHolder pairs one request with the drawable that waits for it.
 */
package com.android.mail.bitmap;

import android.text.TextUtils;

import com.android.bitmap.RequestKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A request for the photo of a contact, keyed by e-mail address; bytes holds the photo while decoded. */
public class ContactRequest implements RequestKey {
    private final String mName;
    private final String mEmail;
    /**
     * createInputStream gives null until bytes is set.
     */
    public byte[] bytes;

    public ContactRequest(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public InputStream createInputStream() {
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    public boolean equals(Object o) {
        // Only the e-mail counts, so requests with the same address and different names are equal
        // and share one cache entry.
        return o instanceof ContactRequest && TextUtils.equals(mEmail, ((ContactRequest) o).mEmail);
    }

    @Override
    public int hashCode() {
        // Follows equals: the hash comes from the e-mail alone, and a null address hashes to 0.
        return mEmail == null ? 0 : mEmail.hashCode();
    }

    /** A request with the drawable that waits for its photo. */
    public static class ContactRequestHolder {
        public final ContactRequest contactRequest;
        public final ContactDrawableInterface destination;

        public ContactRequestHolder(ContactRequest contactRequest, ContactDrawableInterface destination) {
            this.contactRequest = contactRequest;
            this.destination = destination;
        }

        public String getEmail() {
            return contactRequest.getEmail();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ContactRequestHolder)) {
                return false;
            }
            ContactRequestHolder h = (ContactRequestHolder) o;
            // The drawable is compared by identity, so two drawables waiting for the same address
            // are two holders.
            return contactRequest.equals(h.contactRequest) && destination == h.destination;
        }

        @Override
        public int hashCode() {
            // Uses the drawable's identity hash to match the identity test in equals.
            return contactRequest.hashCode() * 31 + System.identityHashCode(destination);
        }
    }
}
