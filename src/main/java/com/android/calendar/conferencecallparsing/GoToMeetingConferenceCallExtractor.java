package com.android.calendar.conferencecallparsing;

import com.android.calendar.event.model.ConferenceDialInDTO;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Extractor that processes a given text for information and returns appropriate DTO object
 */
public class GoToMeetingConferenceCallExtractor {


    /**
     * Main pipelines that collates different functions into appropriate returned DTO object
     * Possible access codes have the format 'xxx-xxx-xxx' or 'xxxx-xxxx-xxx' (3-4, 3-4 and 3 digits),
     * or are a number 9-11 digits long on a line containing 'codes'
     * The URL must have a host containing gotomeeting
     *
     * @param string The text that is being parsed for conferencing information
     * @return A structured DTO object representing the data extracted
     */
    public static ConferenceDialInDTO process(String string) {
        ConferenceDialInDTO conferenceDialInDTO = new ConferenceDialInDTO();
        String[] txtByEmptySpace = ConferenceCallUtils.tokenizeByEmptySpace(string);
        String[] txtByLines = ConferenceCallUtils.tokenizeByLines(string);
        List<String> accessStrings = new ArrayList<>();
        String modifiedString;

        for (String word : txtByEmptySpace) {
            //cut out all non relevant data for access string
            modifiedString = word.replaceAll("[^0-9-]","");
            if (modifiedString.matches("\\d{3,4}-\\d{3,4}-\\d{3}")) {
                accessStrings.add(modifiedString);
            }
        }
        //also want to consider lines that fit this as a possible accessCode
        //probable match 'codes: [9-11 digits]'
        for (String line: txtByLines) {
            modifiedString = "";
            if (line.contains("codes")) {
                // Dashes are kept, so a dashed code on a "codes" line fails the all-digits 9-11
                // match. The check is also case-sensitive, so "Codes" will not match.
                modifiedString = line.replaceAll("[^0-9-]","");
                if (modifiedString.matches("\\d{9,11}")) {
                    accessStrings.add(modifiedString);
                }
            }
        }

        String[] splitBySpace = ConferenceCallUtils.tokenizeByEmptySpace(string);
        // splitBySpace is the same as txtByEmptySpace; only the URL from this split is used.
        URL url = ConferenceCallUtils.extractValidUrl(splitBySpace, "gotomeeting");
        //If we can't find a URL then we shouldn't make the decision to return anything by this
        //vendor
        if (url == null) {
            return conferenceDialInDTO;
        }

        List<ConferenceDialInDTO.AccessCode> accessCodes = compileAccessCodes(txtByLines, accessStrings);
        conferenceDialInDTO.setMeetingUrl(url.toString());
        conferenceDialInDTO.setAccessCodes(accessCodes);
        conferenceDialInDTO.setDialInNumbers(ConferenceCallUtils.phoneNumberRegionExtractor(string));
        return conferenceDialInDTO;
    }

    /**
     * These codes will largely appear in one set of 4-11 digits. We need to be range and
     * format independent
     *
     * @param txtByLines lines of a text as an array of strings
     * @param dialins A list of possible access codes found previously, added as participant codes
     * @return A compiled list of DTO access codes with appropriate structuring
     */
    private static List<ConferenceDialInDTO.AccessCode> compileAccessCodes(String[] txtByLines,
            List<String> dialins) {
        List<ConferenceDialInDTO.AccessCode> list = new ArrayList<>();
        String possibleCode;

        for (String line : txtByLines) {
            //==========SIZED AS 1===============
            //We don't want any dashes or spaces so scrape this
            possibleCode = line.replaceAll("[^\\d]", "");
            // Lines with 4-11 digits in total pass the filter. A line holding a 10-digit phone
            // number and a code together usually goes over 11 and is skipped.
            if (possibleCode.length() < 4 || possibleCode.length() > 11) {
                //Anything less than 4 digits is probably not a code and if it's
                // more than eleven we are straying into a phone number territory again
                continue;
            }

            //==========SIZED AS 2===============
            //Determine the role of the code from the line
            if (line.toLowerCase().contains("host")) {
                list.add(new ConferenceDialInDTO.AccessCode(possibleCode, "HOST", ""));
            } else if (line.toLowerCase().contains("participant") ||
                    line.toLowerCase().contains("client")) {
                list.add(new ConferenceDialInDTO.AccessCode(possibleCode, "PARTICIPANT", ""));
            }
        }
        //access codes previously found
        for (String accessCode : dialins) {
            list.add(new ConferenceDialInDTO.AccessCode(accessCode, "PARTICIPANT", ""));
        }
        return list;
    }
}
