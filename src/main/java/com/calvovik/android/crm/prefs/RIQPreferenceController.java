/*
 * Lists the navigation and messaging actions that the settings host activity must provide. Each
 * settings fragment checks in onAttach that its host implements this interface, then calls these
 * methods instead of switching screens itself. Every method returns void, so any result is handled
 * by the host.
 */
package com.calvovik.android.crm.prefs;

import androidx.fragment.app.Fragment;

import com.calvovik.android.data.model.SalesforceCrmObject;

import java.util.ArrayList;

public interface RIQPreferenceController {
    void showAbout();
    void showConnectedAccounts();
    void showInsightHubPreferences();
    void showNotificationPreferences();
    void showEmailSettings();
    void showEditEmailSignature();
    void showMyWorkHours();
    void showSalesforceSuggestedRecordSettings();
    void showSalesforceFavoriteObjectSettings();
    void showSalesforceObjectPickerForReceiver(Fragment fragment,
                                               ArrayList<SalesforceCrmObject> objects,
                                               int targetVal);
    void showUploadContacts();
    void showCalendarPreferences();
    void showOrganizationPicker();
    void showCredits();
    void showOrganizationSettings();
    void showEnvironmentSettings(String accountName, String accountId);
    /**
     * The notification screen passes the email address of the clicked account here.
     */
    void showMailSettings(String accountName);
    void showEula();

    void showSnackbarMessage(String message, int duration);
}
