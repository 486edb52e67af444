/*
 * Names the settings page views as string constants: organization pages are prefixed "org-", and
 * user-level pages carry no prefix.
 */
package com.calvovik.dto.client;

public class SettingsPageViews {
    public static final String ORG_GENERAL = "org-general";
    public static final String ORG_LISTS = "org-lists";
    public static final String ORG_TEAMS = "org-teams";
    public static final String ORG_USERS = "org-users";
    public static final String ORG_ACCOUNT_PROPS = "org-account-props";
    public static final String ORG_BILLING = "org-billing";
    public static final String ORG_INTEGRATIONS = "org-integrations";

    /**
     * Constants for the per-user settings pages, kept apart from the org-prefixed organization
     * pages above.
     */
    public static final String USER = "user";
    public static final String SECURITY = "security";
    public static final String NOTIFICATIONS = "notifications";
    public static final String ACCOUNTS = "accounts";


}
