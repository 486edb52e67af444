/*
 * String constants naming front-end experiments, so code that checks or stores an experiment uses
 * one shared spelling. The values are case-sensitive and follow no single style: some are
 * camelCase like exchangeEnableTrace, some capitalized like Grid, and one is hyphenated,
 * Lab-Sounds. Several differ from their constant's name, e.g. SEND_FAILURE_EMAIL is
 * delayedActionFailureEmail and EXPERIMENT_PUSH_CONTACT_IQ is pushContactIQ. Comparisons must
 * therefore use these constants or the exact strings, never a spelling derived from a constant's
 * name.
 */
package com.calvovik.dto.client;

public class FrontEndExperiments {
    public final static String CONTROL = "control";
    public final static String FEED_COMMENTS = "FeedComments";
    public final static String DEMO_DATA = "DemoData";
    public final static String LAB_SOUNDS = "Lab-Sounds";
    public final static String EXCHANGE_TRACE = "exchangeEnableTrace";
    public final static String EXCHANGE_TEST_CREDENTIALS = "exchangeTestCredentials";
    public final static String EXCHANGE_TURN_OFF_CERT_VALIDATION = "exchangeTurnOffCertValidation";
    public final static String GRID = "Grid";
    public final static String RICH_EMAIL_SIGNATURE = "RichEmailSignature";
    public final static String SEND_FAILURE_EMAIL = "delayedActionFailureEmail";
    public final static String PUSHY_APNS = "pushyApns";
    public final static String FEED_READ_RECEIPT_LOCATION = "FeedReadReceiptLocation";
    public final static String GCM_JSON_PUSH_NOTIFICATION = "jsonGcmPushNotification";
    public final static String UNREAD_DELETED_EMAIL_PUSH_NOTIFICATION = "unreadDeletedEmailPushNotification";
    public final static String EMAIL_PUSH_BODY_ATTACHMENT = "emailPushBodyAttachment";
    public final static String MARKETO = "Marketo";
    public final static String FILTER_INTEGRATIONS_ORG_FEED = "FilterIntegrations";
    public final static String FEED_SUGGESTED_FOLLOWUPS = "FeedSuggestedFollowups";
    public final static String FEED_NUM_LIKES = "FeedNumLikes";
    public final static String ONBOARDING_SENT = "OnboardingSent";
    public final static String OFFLINE_RELOAD = "OfflineReload";
    public final static String EXPERIMENT_PUSH_CONTACT_IQ = "pushContactIQ";

    public final static String DEFAULT_FIELDS_LEGACY = "DefaultFieldsLegacy";

    public final static String ORG62_SYNC = "Org62Sync";
}
