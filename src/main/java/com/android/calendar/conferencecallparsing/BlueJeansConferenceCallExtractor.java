package com.android.calendar.conferencecallparsing;

import android.util.Log;

import com.android.calendar.event.model.ConferenceDialInDTO;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the extraction for BlueJeans conference calls
 */
public class BlueJeansConferenceCallExtractor {
    private static PhoneNumberUtil sPhoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Main pipeline that collates different functions into appropriate returned DTO object
     * Possible meeting ids are words starting with "Meeting" and ending with 9 digits.
     * The conference URL must have a host containing bluejeans.com
     *
     * @param string the text being parsed
     * @return DTO object summarizing all the relevant information vendor specific
     */
    public static ConferenceDialInDTO process(String string) {
        ConferenceDialInDTO conferenceDialInDTO = new ConferenceDialInDTO();
        List<String> accessStrings = new ArrayList<>();
        String[] txtByEmptySpace = ConferenceCallUtils.tokenizeByEmptySpace(string);
        String[] txtByLines = ConferenceCallUtils.tokenizeByLines(string);
        // Numbers are parsed with "US" as the default region, so numbers without a "+" prefix are
        // read as North American.
        Iterable<PhoneNumberMatch> phoneMatches =  sPhoneUtil.findNumbers(string, "US");
        //These are found via possibilities of Meeting + \d{9}
        for (String possibleString : txtByEmptySpace) {
            // matches() has to cover the whole token, so "Meeting" must start it and nine digits
            // must end it, e.g. "Meeting:123456789".
            if(possibleString.matches("Meeting.*\\d{9}")) {
                accessStrings.add(possibleString);
            }
        }

        //An associated list that looks like: {1 : [PhoneNumber], 44 : [PhoneNumber]} etc if
        //conference has multiple possibilities
        Map<Integer, List<Phonenumber.PhoneNumber>> map;
        List<Phonenumber.PhoneNumber> numberList;
        List<ConferenceDialInDTO.DialInNumber> dialIns = new ArrayList<>();
        List<ConferenceDialInDTO.DialInNumber> tollFree = new ArrayList<>();
        numberList = new ArrayList<>();
        for (PhoneNumberMatch match : phoneMatches) {
            //Extract all phone numbers available in list
            numberList.add(match.number());
        }

        // The numbers are grouped by country code, and country code 1 is read below as the US
        // list.
        map = ConferenceCallUtils.regionPhoneNumberCompiler(numberList);
        URL url = ConferenceCallUtils.extractValidUrl(txtByEmptySpace, "bluejeans.com");
        //If we can't find a URL then we shouldn't make the decision to return anything by this
        //vendor
        if (url == null) {
            return conferenceDialInDTO;
        }
        // An empty PhoneNumber is the fallback, so with no US numbers the appended default entry
        // is built from its unset country code and national number.
        Phonenumber.PhoneNumber defaultNumber = new Phonenumber.PhoneNumber();
        try {
            //US numbers are assumed to be more valuable to the user than non US conferencing options
            List<Phonenumber.PhoneNumber> usNumbers = map.get(1);
            if (usNumbers != null) {
                // The first US number found becomes the default entry that is appended after the
                // loop.
                defaultNumber = usNumbers.get(0);
                for (Phonenumber.PhoneNumber number: usNumbers) {
                    ConferenceDialInDTO.DialInNumber tmp = new ConferenceDialInDTO.DialInNumber(Integer.toString(number.getCountryCode()) + " - " +
                            Long.toString(number.getNationalNumber()), "", "");
                    //Collate the possible toll free vs not toll free numbers
                    String startOfNumber = String.valueOf(number.getNationalNumber()).substring(0,3);
                    if (ConferenceCallConstants.NORTH_AMERICA_TOLL_FREE.contains(startOfNumber)) {
                        tollFree.add(tmp);
                    } else {
                        dialIns.add(tmp);
                    }
                }
            }
        } catch (IndexOutOfBoundsException indexOutOfBounds) {
            Log.e("BlueJeansConfCallExtr", "No appropriate number found meeting extraction " +
                    "requirements");
        }
        ConferenceDialInDTO.DialInNumber tmpDefaultNumber =
                new ConferenceDialInDTO.DialInNumber(Integer.toString(defaultNumber.getCountryCode())
                + " - " + Long.toString(defaultNumber.getNationalNumber()), "", "");

        List<ConferenceDialInDTO.AccessCode> accessCodes = compileAccessCodes(txtByLines, accessStrings);
        //Toll free numbers are preferred over the other US numbers if any were found; the first
        //US number found (or an empty default number) is always appended
        if (!tollFree.isEmpty()) {
            // Toll-free numbers replace the non toll-free list entirely, so both kinds are never
            // returned together.
            dialIns = tollFree;
        }
        // The default number is added again even if it is already in the list, so the first US
        // number can appear twice.
        dialIns.add(tmpDefaultNumber);

        conferenceDialInDTO.setMeetingUrl(url.toString());
        conferenceDialInDTO.setAccessCodes(accessCodes);
        conferenceDialInDTO.setDialInNumbers(dialIns);

        return conferenceDialInDTO;
    }

    /**
     * There are usually two codes used for a conference one for host another for participants
     * Host codes appear on a line that looks like
     * 'To start the meeting as a host please call [number]
     * and enter your passcode of [PIN]'
     *
     * The line for Participant numbers look like
     * To join as a participant please call [phoneNumber]
     * and enter your passcode of [PIN]
     *
     * @param txtByLines a line delimited array of strings to be parsed for access codes
     * @param accessCodes Strings identified as meeting ids, added as participant access codes
     * @return A list of DTO structured AccessCodes with appropriate structuring
     */
    private static List<ConferenceDialInDTO.AccessCode> compileAccessCodes(String[] txtByLines,
            List<String> accessCodes) {
        List<ConferenceDialInDTO.AccessCode> list = new ArrayList<>();
        String possibleCode;
        for (String line : txtByLines) {
            //==========SIZED AS 1===============
            //Keep only the digits of the line
            possibleCode = line.replaceAll("[^\\d]", "");

            //==========SIZED AS 2===============
            //Use the content on this line to determine the purpose of the line and that
            //will guide our decision making on how to chunk identifying data
            if (line.toLowerCase().contains("host")) {
                list.add(new ConferenceDialInDTO.AccessCode(possibleCode, "HOST", ""));
            } else if (line.toLowerCase().contains("participant") ||
                    line.toLowerCase().contains("client")) {
                list.add(new ConferenceDialInDTO.AccessCode(possibleCode, "PARTICIPANT", ""));
            }

        }
        for (String meetingId : accessCodes) {
            //Meeting ids found previously are added as participant access codes
            list.add(new ConferenceDialInDTO.AccessCode(meetingId, "PARTICIPANT", ""));
        }

        return list;
    }
}
