package com.android.calendar.event.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the phone numbers and access codes to join a conference call.
 */
public class ConferenceDialInDTO {

    /**
     * List of more phone numbers used to join conference call.
     */
    public List<DialInNumber> mDialInNumbers = new ArrayList<>();

    /**
     * List of access codes to join conference event.
     */
    public List<AccessCode> mAccessCodes = new ArrayList<>();

    /**
     * Meeting URL which one can use to join conference.
     */
    public String mMeetingUrl;

    /**
     * Setters replace the whole list, so a null argument leaves the field null instead of an empty
     * list.
     */
    public void setDialInNumbers(List<DialInNumber> dialInNumbers) {
        this.mDialInNumbers = dialInNumbers;
    }

    public void setAccessCodes(List<AccessCode> accessCodes) {
        this.mAccessCodes = accessCodes;
    }

    public void setMeetingUrl(String meetingUrl) {
        this.mMeetingUrl = meetingUrl;
    }

    public static class DialInNumber {
        /**
         * Phone number used to join a conference call
         */
        public String mPhoneNumber;

        /**
         * Country code of the phone number
         */
        public String mCountry;

        /**
         * Metadata about the phone number.
         */
        public String mMetadata;

        public DialInNumber(String phoneNumber, String country, String metadata) {
            mPhoneNumber = phoneNumber;
            mCountry = country;
            mMetadata = metadata;
        }
    }

    public static class AccessCode {

        /**
         * Type of the access code.
         */
        public String mType;

        /**
         * Code that is used to join a conference call.
         */
        public String mCode;

        /**
         * The name argument is accepted but never stored.
         */
        public AccessCode(String code, String type, String name) {
            mCode = code;
            mType = type;
        }
    }
}
