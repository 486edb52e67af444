/*
 * Static helpers for the event screens: showing or hiding a child view by id, hiding the soft
 * keyboard, and turning email addresses and attendee lists into display text. None of them keeps
 * state.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.calendar.CalendarEventModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Small view and text helpers of the event screens.
 */
public class EventViewUtils {
    private EventViewUtils() {
    }

    /** Sets the visibility of the view with that id under parent, if there is one. */
    public static void setVisibilityCommon(View parent, int id, int visibility) {
        View v = parent.findViewById(id);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // When nothing has focus, the window's root view supplies the token, so the keyboard is
        // still hidden.
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** "john.doe@example.com" gives "john.doe"; text without '@' comes back as it is. */
    public static String stripEmailDomain(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    /** "John <john@Example.com>" or "john@example.com" gives "example.com"; null without a domain. */
    public static String extractDomainNameFromEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        String address = email.trim();
        // In angle-bracket form, the address is taken from between the last '<' and the closing
        // '>'.
        if (address.endsWith(">") && address.indexOf('<') >= 0) {
            address = address.substring(address.lastIndexOf('<') + 1, address.length() - 1);
        }
        int at = address.lastIndexOf('@');
        if (at < 0 || at == address.length() - 1) {
            return null;
        }
        // Locale.US keeps lowercasing the same on devices set to languages with special case
        // rules, such as Turkish.
        return address.substring(at + 1).toLowerCase(Locale.US);
    }

    /** The attendees as a recipient list, e.g. "\"Ann Lee\" <ann@x.com>, bob@y.com". */
    public static String attendeesListToString(ArrayList<CalendarEventModel.Attendee> attendees) {
        StringBuilder sb = new StringBuilder();
        if (attendees == null) {
            return "";
        }
        for (CalendarEventModel.Attendee attendee : attendees) {
            // Attendees without an email are skipped, and no separator is written for them.
            if (TextUtils.isEmpty(attendee.mEmail)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // A name equal to the email is dropped, so such an attendee appears as the bare
            // address.
            String name = TextUtils.equals(attendee.mName, attendee.mEmail) ? null : attendee.mName;
            sb.append(new Rfc822Token(TextUtils.isEmpty(name) ? null : name, attendee.mEmail, null).toString());
        }
        return sb.toString();
    }
}
