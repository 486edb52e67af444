/*
 * Defines six fixed channel constants with no fields or behavior beyond the enum defaults.
 */
package com.calvovik.constants.client;

public enum ConsumerChannel {
    WEB_APP,
    MOBILE_IOS,
    MOBILE_ANDROID,
    CHROME_EXTENSION,
    OUTLOOK,
    SFDC
    ;
}
