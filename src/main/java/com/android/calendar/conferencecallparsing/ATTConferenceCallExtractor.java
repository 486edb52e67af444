package com.android.calendar.conferencecallparsing;

import android.text.TextUtils;

import com.android.calendar.event.model.ConferenceDialInDTO;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts AT&T conference call information: the meeting url, the dial-in numbers and the
 * participant access code, which is either on an explicit line of text or embedded in the url.
 */
public class ATTConferenceCallExtractor {
    /**
     * Used specifically to pull access codes embedded at the end of a url
     */
    private static Pattern sCompiledPattern = Pattern.compile("ExEventID=.*");

    /**
     * Main pipeline that collates different functions into appropriate returned DTO object.
     * The data we need is identified here and made available if successfully found
     *
     * @param data The text that is being parsed for conferencing information
     * @return A structured DTO object representing the data extracted
     */
    public static ConferenceDialInDTO process(String data) {
        ConferenceDialInDTO conferenceDialInDTO = new ConferenceDialInDTO();
        String[] txtByEmptySpace = ConferenceCallUtils.tokenizeByEmptySpace(data);
        String[] txtByLines = ConferenceCallUtils.tokenizeByLines(data);
        // The first whitespace token whose host contains "att.com" is used, even when several AT&T
        // links are present.
        URL url = ConferenceCallUtils.extractValidUrl(txtByEmptySpace, "att.com");
        //If we can't find a URL then we shouldn't make the decision to return anything by this
        //vendor
        if (url == null) {
            // Returning the empty DTO keeps callers from getting dial-in numbers or codes that
            // cannot be tied to an AT&T meeting.
            return conferenceDialInDTO;
        }
        List<ConferenceDialInDTO.AccessCode> accessCodes = compileAccessCodes(txtByLines, url);
        conferenceDialInDTO.setMeetingUrl(url.toString());
        conferenceDialInDTO.setAccessCodes(accessCodes);
        conferenceDialInDTO.setDialInNumbers(ConferenceCallUtils.phoneNumberRegionExtractor(data));
        return conferenceDialInDTO;
    }

    /**
     * Default structure of format ATT comes in is
     * 'Access Code:  12334455'
     * If the code can't be taken from that line it is looked up as ExEventID=12334455 in the url
     * A list is returned but it is expected to only have one entry
     *
     * @param txtByLines lines of a text as an array of strings
     * @param url        url that needs to be parsed for access code information if it isn't in the
     *                   default presented/expected structure
     * @return The participant access codes found
     */
    private static List<ConferenceDialInDTO.AccessCode> compileAccessCodes(String[] txtByLines,
            URL url) {
        List<ConferenceDialInDTO.AccessCode> list = new ArrayList<>();
        String identifiedCodeLine = null;
        String identifiedCodeString = null;
        // Only the first line mentioning "access code" or "event number" is used; later matching
        // lines are ignored.
        for (String line : txtByLines) {
            //Format 1: access code lines contain a line formatted as ...
            //'Access Code: 12234455'
            if (line.toLowerCase().contains("access code") || line.toLowerCase().contains("event number")) {
                identifiedCodeLine = line;
                break;
            }
        }
        String[] tmpStringHolder;
        if (!TextUtils.isEmpty(identifiedCodeLine)){
            //For the access code line selected we can go ahead and grab the last element in the
            //split string array which should be all our digits
            tmpStringHolder = identifiedCodeLine.replaceAll("(?<=\\d)[\\s-]+(?=\\d)", "")
                    .replaceAll("[^\\d]", " ").split(" ");
            if (tmpStringHolder.length > 0) {
                identifiedCodeString = tmpStringHolder[tmpStringHolder.length-1];
            }
        }
        //Format 2: embedded in URL
        if (TextUtils.isEmpty(identifiedCodeString) ) {
            Matcher matcher = sCompiledPattern.matcher(url.toString());
            if(matcher.find()) {
                // group() runs to the end of the url, so "ExEventID=123&x=4" splits into
                // three parts and the last one, "4", is taken.
                tmpStringHolder = matcher.group().split("=");
                //We most likely have two results: ExEventID, 12334455
                if(tmpStringHolder.length > 0 ) {
                    identifiedCodeString = tmpStringHolder[tmpStringHolder.length-1];
                }
            } else if (!TextUtils.isEmpty(identifiedCodeLine)) {
                //We did not find any access codes, return no entries
                return list;
            }
        }
        //Without an identified code the access code is left unset

        list.add(new ConferenceDialInDTO.AccessCode(identifiedCodeString, "PARTICIPANT", ""));
        return list;
    }
}
