/*
 * Turns address-list strings into Address objects with the platform RFC 822 tokenizer, and formats
 * them back into header text. parse keeps only tokens whose address passes the EMAIL pattern, and
 * the other static helpers are built on it. Equality and hashing look at the address alone.
 */
package com.android.emailcommon.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** An e-mail address with an optional personal name, read from RFC 822 address lists. */
public class Address {
    /**
     * Requires exactly one '@' with non-empty text on both sides, and no whitespace, '<', '>' or
     * '"' anywhere. "a@b" matches, while "a@b@c" and "a b@c" do not.
     */
    private static final Pattern EMAIL = Pattern.compile("^[^\\s@<>\"]+@[^\\s@<>\"]+$");
    /**
     * A shared zero-length result, so empty input allocates nothing; it is also passed to toArray
     * as the element type.
     */
    private static final Address[] EMPTY = new Address[0];

    private String mAddress;
    private String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        setPersonal(personal);
    }

    public Address(String address) {
        this(address, null);
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getPersonal() {
        return mPersonal;
    }

    public void setPersonal(String personal) {
        // Null or empty names become null and others are trimmed, so toString, toFriendly and
        // getSimplifiedName can test for null alone.
        mPersonal = TextUtils.isEmpty(personal) ? null : personal.trim();
    }

    /** The addresses of an address list; invalid entries are left out. Never null. */
    public static Address[] parse(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return EMPTY;
        }
        ArrayList<Address> list = new ArrayList<>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address) && EMAIL.matcher(address).matches()) {
                list.add(new Address(address, token.getName()));
            }
        }
        return list.toArray(EMPTY);
    }

    /** The addresses of a stored header (From, To, …) value. */
    public static Address[] fromHeader(String header) {
        return parse(header);
    }

    /** The first address of the list, or null. */
    public static Address getEmailAddress(String addressList) {
        Address[] addresses = parse(addressList);
        return addresses.length > 0 ? addresses[0] : null;
    }

    public static String toHeader(Address[] addresses) {
        // A null or empty array gives null rather than an empty string; otherwise each entry's
        // toString is joined with ", ".
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(a.toString());
        }
        return sb.toString();
    }

    /** The personal name when there is one, else the address. */
    public String toFriendly() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    /** The personal name, else the part of the address before '@'. */
    public String getSimplifiedName() {
        if (mPersonal != null) {
            return mPersonal;
        }
        int at = mAddress == null ? -1 : mAddress.indexOf('@');
        return at > 0 ? mAddress.substring(0, at) : mAddress;
    }

    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        // Rfc822Token formats the name and address together, quoting the name where needed.
        return new Rfc822Token(mPersonal, mAddress, null).toString();
    }

    @Override
    public boolean equals(Object o) {
        // Only the address counts, compared case-sensitively, so the same address under different
        // names is equal; hashCode follows the same rule.
        return o instanceof Address && TextUtils.equals(mAddress, ((Address) o).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.hashCode();
    }
}
