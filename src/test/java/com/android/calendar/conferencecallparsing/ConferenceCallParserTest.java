/*
 * Checks that ConferenceCallParser.parseConferenceCall turns free text into a ConferenceDialInDTO
 * only for recognized meeting services. A bare Meet address comes back as a full https URL and
 * nothing else. A WebEx invite also yields its meeting number as a participant access code and its
 * dial-in number. Text from no recognized service, or null, gives a DTO with a null URL and empty
 * lists rather than null lists.
 */
package com.android.calendar.conferencecallparsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.calendar.event.model.ConferenceDialInDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Conference-call details found in an event's location and description. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallParserTest {

    @Test
    public void aMeetLinkGivesOnlyTheMeetingUrl() {
        ConferenceDialInDTO dto = ConferenceCallParser.parseConferenceCall("Weekly sync\nJoin meet.google.com/abc-defg-hij now");
        assertEquals("https://meet.google.com/abc-defg-hij", dto.mMeetingUrl);
        assertTrue(dto.mDialInNumbers.isEmpty());
        assertTrue(dto.mAccessCodes.isEmpty());
    }

    @Test
    public void aWebExInviteGivesUrlMeetingNumberAndDialIn() {
        ConferenceDialInDTO dto = ConferenceCallParser.parseConferenceCall(
                "Join https://acme.webex.com/meet/ann\nMeeting number: 123 456 789\nCall in +1 650-253-0000");
        assertEquals("https://acme.webex.com/meet/ann", dto.mMeetingUrl);
        assertEquals(1, dto.mAccessCodes.size());
        // The spacing of the meeting number is kept as written, and it is typed as a participant
        // code.
        assertEquals("123 456 789", dto.mAccessCodes.get(0).mCode);
        assertEquals("PARTICIPANT", dto.mAccessCodes.get(0).mType);
        assertEquals(1, dto.mDialInNumbers.size());
        // The dial-in is country code, " - ", then the national digits without separators: "+1
        // 650-253-0000" becomes "1 - 6502530000".
        assertEquals("1 - 6502530000", dto.mDialInNumbers.get(0).mPhoneNumber);
    }

    @Test
    public void textWithoutASupportedVendorGivesNothing() {
        // A plain web link and a bare phone number with no recognized meeting service yield no URL
        // and no dial-in.
        ConferenceDialInDTO dto = ConferenceCallParser.parseConferenceCall("Lunch at https://example.org/menu, call 650-253-0000");
        assertNull(dto.mMeetingUrl);
        assertTrue(dto.mDialInNumbers.isEmpty());
        // Even null input returns a DTO whose lists are empty, so callers can iterate without a
        // null check.
        assertTrue(ConferenceCallParser.parseConferenceCall(null).mAccessCodes.isEmpty());
    }
}
