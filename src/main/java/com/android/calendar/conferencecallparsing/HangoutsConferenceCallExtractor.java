package com.android.calendar.conferencecallparsing;

import com.android.calendar.event.model.ConferenceDialInDTO;

import java.net.URL;

/**
 * Extractor that processes a given text for information and returns appropriate DTO object
 */
public class HangoutsConferenceCallExtractor {

    /**
     * Main pipeline that collates different functions into appropriate returned DTO object
     * No vendor specific access codes are presented.
     * We're defaulting this vendor to only capture the accessible URL
     *
     * @param string The text that is being parsed for conferencing information
     * @return The DTO filled with the meeting url, if found
     */
    public static ConferenceDialInDTO process(String string) {
        ConferenceDialInDTO conferenceDialInDTO = new ConferenceDialInDTO();
        String[] txtByEmptySpace = ConferenceCallUtils.tokenizeByEmptySpace(string);
        // Only the meeting URL is set; access codes and dial-in numbers stay at the DTO defaults.
        URL url = ConferenceCallUtils.extractValidUrl(txtByEmptySpace, "meet.google.com");
        //If we can't find a URL then we shouldn't make the decision to return anything by this
        //vendor
        if (url == null) {
            return conferenceDialInDTO;
        }

        conferenceDialInDTO.setMeetingUrl(url.toString());
        return conferenceDialInDTO;
    }

}
