package com.android.calendar.conferencecallparsing;

import android.util.Patterns;

import com.android.calendar.event.model.ConferenceDialInDTO;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Public utility class for helper functions that can be used between vendors
 */
public class ConferenceCallUtils  {

    /**
     * Used from the PhoneLib we need to utilize the phone format utilities to determine the region
     * of a appropriate found formatted phone number and the region and number type of these numbers.
     */
    private static final PhoneNumberUtil sPhoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Method using all current available vendors to check for valid request urls.
     * Determine if a URL is associated with any supported vendors.
     *
     * @param txtByEmptySpace text that is being parsed for conferencing information
     * @return A conference vendor name if a vendor is associated with the message,
     * blank string otherwise
     */
    public static String checkDomainVendor(String txtByEmptySpace) {
        URL url = null;
        Set<String> vendorValues = ConferenceCallConstants.getSupportedVendors();

        for (String vendor : vendorValues) {
            // The text is re-split for every vendor. Outer-loop order gives priority by vendor,
            // not by where the URL appears in the text.
            String[] splitBySpace = ConferenceCallUtils.tokenizeByEmptySpace(txtByEmptySpace);
            for (String word: splitBySpace) {
                try {
                    url = new URL(getProtocolForPossibleURL(word));
                } catch (MalformedURLException malformedURLException) {
                    continue;
                }
                // This is a substring match on the host, so a host such as "notatt.com" also
                // matches "att.com".
                if (url.getHost().contains(vendor)) {
                    return vendor;
                }
            }
        }

        return "";
    }


    /**
     * Method that will sift through an array of strings that are hopefully urls and returns
     * the first acceptable url it finds for a provided vendor
     * @param strings array of strings to parse for a valid url
     * @param vendor vendor the url has to belong to
     * @return a url representing a human click-able URL
     */
    public static URL extractValidUrl(String[] strings, String vendor) {
        URL url = null;
        //For every string that we are given we will want to double check that it is a valid URL
        for (String possibleString: strings) {
            try {
                // Tokens that new URL rejects are skipped. Tokens carrying an unknown scheme and
                // no "http" remain unparsed and are dropped here.
                url = new URL(getProtocolForPossibleURL(possibleString));
            } catch (MalformedURLException malformedURLException) {
                continue;
            }
            //After checking that it is a url we make sure that its host has the appropriate
            //containment traits to consider it a valid URL for the vendor

            //TODO: Should take into account possibility that the url in the provided url should have
            // TODO: end similarity rather than contains similarity
            switch (vendor) {
                case "gotomeeting": {
                    URL  validUrl = getValidUrlFromGtmUrlContainmentRule(url);
                    if (validUrl != null) {
                        return validUrl;
                    }
                }
                break;
                case "meet.google.com": {
                    URL validUrl = getValidUrlFromHangoutsUrlContainmentRule(url);
                    if (validUrl != null) {
                        return validUrl;
                    }
                }
                break;
                case "bluejeans.com" : {
                    URL validUrl = getValidUrlFromBlueJeansContainmentRule(url);
                    if (validUrl != null) {
                        return validUrl;
                    }
                }
                break;
                case "att.com": {
                    URL validUrl = getValidUrlFromATTUrlContainmentRule(url);
                    if (validUrl != null) {
                        return validUrl;
                    }
                }
                break;
                case "webex.com" : {
                    URL validUrl = getValidUrlFromWebExUrlContainmentRule(url);
                    if (validUrl != null) {
                        return validUrl;
                    }
                }
                break;
            }
        }
        //If we've made it to this point in the loop we didn't find a suitable URL to return
        return null;
    }

    /**
     * There's expected to be strings coming in that could easily contain non user created URLs
     * @param string string that could be a web address that could be processed as-is or
     *                 we need to add a protocol prefix for parsing
     * @return A string representation of the formatted string
     */
    private static String getProtocolForPossibleURL(String string) {
        if (Patterns.WEB_URL.matcher(string).matches() &&
                (!string.contains("http"))) {
            string = "https://" + string;
        }
        // Trimming happens after the prefix is added. Tokens from tokenizeByEmptySpace have no
        // inner whitespace, but a leading empty token (from text that starts with whitespace)
        // stays empty.
        string = string.trim();
       return string;
    }

    /**
     * Determine if this url is a gotomeeting URL and return it
     * param url URL to check against our band of valid URLs
     * return the confirmed valid URL of type gotomeeting, null otherwise
     */
    private static URL getValidUrlFromGtmUrlContainmentRule(URL url) {
        if (url.getHost().contains("gotomeeting")) {
            return url;
        }
        return null;
    }

    /**
     * Determine if this url is a AT&T URL and return it
     * param url URL to check against our band of valid URLs
     * return the confirmed valid URL of type AT&T, null otherwise
     */
    private static URL getValidUrlFromATTUrlContainmentRule(URL url) {
        if (url.getHost().contains("att.com")) {
            return url;
        }
        return null;
    }

    /**
     * Determine if this url is a Google Hangout URL and return it
     * param url URL to check against our band of valid URLs
     * return the confirmed valid URL of type Google Hangout, null otherwise
     */
    private static URL getValidUrlFromHangoutsUrlContainmentRule(URL url) {
        if (url.getHost().contains("meet.google.com")) {
            return url;
        }
        return null;
    }

    /**
     * Determine if this url is a WebEx URL and return it
     * param url URL to check against our band of valid URLs
     * return the confirmed valid URL of type WebEx, null otherwise
     */
    private static URL getValidUrlFromWebExUrlContainmentRule(URL url) {
        if (url.getHost().contains("webex.com")) {
            return url;
        }
        return null;
    }

    /**
     * Determine if this url is a BlueJeans URL and return it
     * param url URL to check against our band of valid URLs
     * return the confirmed valid URL of type BlueJeans, null otherwise
     */
    private static URL getValidUrlFromBlueJeansContainmentRule(URL url) {
        if (url.getHost().contains("bluejeans.com")) {
            return url;
        }
        return null;
    }

    /**
     * Uses the Google PhoneLib to take in a string and determine how many numbers are contained
     * within said string. With these numbers provided we are then able to extract their region by
     * country and their number type
     *
     * @param string String to be analyzed for included phone numbers
     * @return The dial in numbers found, labeled with their region and number type
     */
    public static List<ConferenceDialInDTO.DialInNumber> phoneNumberRegionExtractor(String string) {
        // Numbers without a "+" prefix are read as US numbers.
        Iterable<PhoneNumberMatch> phoneMatches = ConferenceCallUtils.sPhoneUtil.findNumbers(string, "US");
        List<Phonenumber.PhoneNumber> numbers = new ArrayList<>();
        List<ConferenceDialInDTO.DialInNumber> dialIn = new ArrayList<>();
        for (PhoneNumberMatch match : phoneMatches) {
            //Extract all phone numbers available in list
            numbers.add(match.number());
        }

        for (Phonenumber.PhoneNumber number : numbers ) {
            // An unknown region gives a region code that Locale cannot map, so the display country
            // may come out empty.
            String region = new Locale("", sPhoneUtil.getRegionCodeForNumber(number)).getDisplayCountry();
            PhoneNumberUtil.PhoneNumberType numType = sPhoneUtil.getNumberType(number);
            dialIn.add(new ConferenceDialInDTO.DialInNumber(Integer.toString(number.getCountryCode()) + " - " +
                    Long.toString(number.getNationalNumber()), region, numType.toString()));
        }

        return dialIn;
    }

    /**
     * Groups phone numbers by their country code.
     * @param numbers A list of parsed PhoneNumber objects
     * @return Map where entry contains a region country code and at least 1 number that matches that regional code
     */
    public static Map<Integer, List<Phonenumber.PhoneNumber>> regionPhoneNumberCompiler(List<Phonenumber.PhoneNumber> numbers) {
        // The output lists keep the same order as the input, so the first element of each list is
        // the first number found in the text.
        int currentCounter = 0;
        Map<Integer, List<Phonenumber.PhoneNumber>> map = new HashMap<>();

        while (currentCounter < numbers.size()) {
            //Check if the country code of this number is already a map key
            int countryCode = numbers.get(currentCounter).getCountryCode();
            if (map.containsKey(countryCode)) {
                //append to the list
                map.get(countryCode).add(numbers.get(currentCounter));
            } else {
                //first record of our region -- create a first entry
                List<Phonenumber.PhoneNumber> tmpList = new ArrayList<>();
                tmpList.add(numbers.get(currentCounter));
                map.put(countryCode, tmpList);
            }
            currentCounter++;
        }
        return map;
    }

    /**
     * Splits a text body up by empty spaces and returns the dissected contents
     * @param txt  String content to be split
     * @return String array of split contents delimited by empty space
     */
    public static String [] tokenizeByEmptySpace(String txt) {
        // Leading whitespace yields an empty first token, which callers have to tolerate.
        return txt.split("\\s+");
    }

    /**
     * Splits a text body up by lines and returns the dissected contents
     * @param txt  String content to be split
     * @return String array of split contents delimited by lines of input
     */
    public static String[] tokenizeByLines(String txt) {
        // Only "\n" is split on, so a "\r" left over from CRLF text stays at the end of each line.
        return txt.split("\\n");
    }

}
