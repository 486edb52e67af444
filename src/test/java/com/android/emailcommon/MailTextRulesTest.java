package com.android.emailcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The address-list and meeting-info encodings the mail stores and screens share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailTextRulesTest {
    @Test
    public void addressListsKeepValidAddressesWithTheirNames() {
        Address[] a = Address.parse("\"Lee, Ann\" <ann@example.test>, not-an-address, bob@example.test");
        assertEquals(2, a.length);
        assertEquals("Lee, Ann", a[0].getPersonal());
        assertEquals("ann@example.test", a[0].getAddress());
        assertEquals("bob", a[1].getSimplifiedName());
        assertEquals("bob@example.test", a[1].toFriendly());
        assertNull(Address.getEmailAddress(""));
    }

    @Test
    public void packedStringsSurviveDelimitersInValues() {
        PackedString.Builder b = new PackedString.Builder();
        b.put("TITLE", "a\u0001b\u0002c");
        b.put("LOC", "Room 1");
        b.put("LOC", null);
        PackedString p = new PackedString(b.toString());
        assertEquals("a\u0001b\u0002c", p.get("TITLE"));
        assertNull(p.get("LOC"));
    }
}
