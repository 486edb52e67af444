package com.android.calendar.conferencecallparsing;

import android.text.TextUtils;
import android.util.Log;

import com.android.calendar.event.model.ConferenceDialInDTO;
import com.android.emailcommon.utility.TextUtilities;

/**
 * Utility class that handles the compilation of parsed objects and related strings and returning
 * an appropriate DTO object
 * The parsing of this conference call attempts to identify an appropriate accessible URL, dial in,
 * and access codes for participants of different roles
 */
public class ConferenceCallParser {

    /**
     * Parses the content of a message and returns vendor specific conference information
     * param possibleConferenceCall The HTML content of a message that needs its conference call
     *                              information extracted
     * return ConferenceDialInDTO   DTO that allows for simple access to the information we're noting
     */
    public static ConferenceDialInDTO parseConferenceCall(String possibleConferenceCall) {
        ConferenceDialInDTO conferenceDialInDTO = new ConferenceDialInDTO();
        // Null or empty input returns an empty DTO right away, since the stripping and tokenizing
        // below would fail on null.
        if (TextUtils.isEmpty(possibleConferenceCall)) {
            return conferenceDialInDTO;
        }
        //Text is raw HTML and as such we should remove all HTML tags as this won't be considering
        //anything but the text we see on screen
        possibleConferenceCall = TextUtilities.stripTagsFromHtmlText(possibleConferenceCall, true);
        //Try to detect which vendor these are associated with first
        String vendor = ConferenceCallUtils.checkDomainVendor(possibleConferenceCall);
        switch (vendor) {
            case "gotomeeting":
                conferenceDialInDTO = GoToMeetingConferenceCallExtractor.process(possibleConferenceCall);
                break;
            case "webex.com":
                conferenceDialInDTO = WebExConferenceCallExtractor.process(possibleConferenceCall);
                break;
            case "att.com":
                conferenceDialInDTO = ATTConferenceCallExtractor.process(possibleConferenceCall);
                break;
            case "meet.google.com":
                conferenceDialInDTO = HangoutsConferenceCallExtractor.process(possibleConferenceCall);
                break;
            case "bluejeans.com":
                conferenceDialInDTO = BlueJeansConferenceCallExtractor.process(possibleConferenceCall);
                break;
            default:
                Log.d("ConferenceCallParser", "Text cannot be tied to any supported vendors.");
                break;
        }

        return conferenceDialInDTO;
    }
}
