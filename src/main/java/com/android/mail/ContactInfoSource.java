/*
 * Callers read contact details by address and register an observer that tells them when to read
 * again.
 */
package com.android.mail;

import android.database.DataSetObserver;

/** Contact details by e-mail address, with observers told when they change. */
public interface ContactInfoSource {
    /** The contact of the address, or null when none is known (yet). */
    ContactInfo getContactInfo(String email);

    void registerObserver(DataSetObserver observer);

    void unregisterObserver(DataSetObserver observer);
}
