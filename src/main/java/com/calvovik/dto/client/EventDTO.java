/*
 * Holds the short string codes that name event types, plus enums for how an event relates to a
 * member and how a field change was applied.
 */
package com.calvovik.dto.client;

public class EventDTO {

    /**
     * Each code is a distinct, case-sensitive string, so a code read back maps to exactly one
     * constant; a new code must not reuse an existing value.
     */
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_EMAIL_VIEW = "emailview";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_PHONECALL = "call";
    public static final String TYPE_FIELD="field";
    public static final String TYPE_MEETING="mtg";
    public static final String TYPE_SCHEDULED_MEETING="smtg";
    public static final String TYPE_RESCHEDULED_MEETING="rsmtg";
    public static final String TYPE_DELETED_MEETING="dmtg";
    public static final String TYPE_FOLLOWUP="fup";
    public static final String TYPE_PLAYMODE_CHANGED="pm";
    public static final String TYPE_FUP_COMPLETED="fupc";
    public static final String TYPE_COMMENT="comment";
    public static final String TYPE_API_GENERIC="api_generic";
    public static final String TYPE_UNCATEGORIZED = "uncategorized";
    public static final String TYPE_COLLAPSED = "clps";


    public static enum EventCategory {
        DIRECT,

        /**
         * Events that are indirectly linked to a member - for example the
         * participants for an email, meeting, etc.
         */
        INDIRECT,

        /**
         * Custom types
         */
        OTHER
    }

    /**
     * Constants are mixed case, so valueOf needs the exact spelling: valueOf("Set") works, but
     * valueOf("set") throws IllegalArgumentException.
     */
    public static enum FieldChangeOperation { Set, AddItem, RemoveItem };


}
