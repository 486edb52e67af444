package com.android.calendar.conferencecallparsing;

import android.text.TextUtils;

import com.android.calendar.event.model.ConferenceDialInDTO;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsing options for WebEx in a decent "guesstimate" way
 */
public class WebExConferenceCallExtractor {

    /**
     * Main pipeline that collates different functions into appropriate returned DTO object
     * <p>
     * Meeting numbers match 'xxx xxx x' where the last group can be 1-3 digits long
     *
     * @param string a text body that we need to scan for conferencing information
     */
    public static ConferenceDialInDTO process(String string) {
        ConferenceDialInDTO conferenceDialInDTO = new ConferenceDialInDTO();
        String[] txtByEmptySpace = ConferenceCallUtils.tokenizeByEmptySpace(string);
        String[] txtByLines = ConferenceCallUtils.tokenizeByLines(string);
        List<String> accessStrings = new ArrayList<>();
        String modifiedString;
        // Slots 0 and 1 are only ever written as blanks by a later match, so the first two words
        // can never be captured on their own.
        String[] deconstructedString = new String[txtByEmptySpace.length];
        //The meeting number is spread over three words 'XXX XXX X' (the last one being 1-3 digits),
        //so join three consecutive words of that shape into one entry and blank out the first two
        for (int counter = 2; counter < txtByEmptySpace.length; counter++) {

            if (txtByEmptySpace[counter].matches("\\d{1,3}")) {
                if (txtByEmptySpace[counter - 1].matches("\\d{3}")) {
                    if (txtByEmptySpace[counter - 2].matches("\\d{3}")){
                        deconstructedString[counter] = txtByEmptySpace[counter-2]
                                + " " + txtByEmptySpace[counter-1] + " " + txtByEmptySpace[counter];
                        // The earlier words were already copied into their own slots on previous
                        // iterations; blanking them here stops them from being reused.
                        deconstructedString[counter - 1] = "";
                        deconstructedString[counter - 2] = "";
                        continue;
                    }
                }
            }
            // Later words overwrite their slots, so in a run such as "123 456 789 012" the slot at
            // 789 is written as "456 789 012", and the joined "123 456 789" is lost.
            deconstructedString[counter] = txtByEmptySpace[counter];
        }
        for (String word: deconstructedString) {
            // isEmpty guards the null slots at indices 0 and 1 before matches() is called.
            if (!TextUtils.isEmpty(word) && word.matches("\\d{3}\\s\\d{3}\\s\\d{1,3}")) {
                accessStrings.add(word);
            }
        }

        String[] splitBySpace = ConferenceCallUtils.tokenizeByEmptySpace(string);
        URL url = ConferenceCallUtils.extractValidUrl(splitBySpace, "webex.com");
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
     * Looks for host and participant codes on the lines of the text and adds the meeting numbers
     * found previously as participant codes
     * <p>
     * param txtByLines lines of a text as an array of strings
     * param dialIns A list of possible meeting numbers found previously
     * return A compiled list of DTO access codes with appropriate structuring
     */
    private static List<ConferenceDialInDTO.AccessCode> compileAccessCodes(String[] txtByLines,
            List<String> dialIns) {
        List<ConferenceDialInDTO.AccessCode> list = new ArrayList<>();
        String possibleCode;

        for (String line : txtByLines) {
            //==========SIZED AS 1===============
            //Keep only the digits of the line
            possibleCode = line.replaceAll("[^\\d]", "");

            // The 4-16 digit range allows a phone number and a code to sit on one line.
            if (possibleCode.length() < 4 || possibleCode.length() > 16) {
                continue;
            }

            //==========SIZED AS 2===============
            //Based on the lines content we can determine how to set the enum values
            //for the given access code (if deemed the access code based on size)
            if (line.toLowerCase().contains("host") && possibleCode.matches("\\d{7,9}")) {
                list.add(new ConferenceDialInDTO.AccessCode(possibleCode, "HOST", ""));
            } else if ((line.toLowerCase().contains("participant") ||
                    line.toLowerCase().contains("client") ||
                    line.toLowerCase().contains("attendee")) && possibleCode.matches("\\d{7,9}")) {
                list.add(new ConferenceDialInDTO.AccessCode(possibleCode, "PARTICIPANT", ""));
            }
        }
        //access codes previously found
        for (String dialIn : dialIns) {
            list.add(new ConferenceDialInDTO.AccessCode(dialIn, "PARTICIPANT", ""));
        }
        return list;
    }
}
