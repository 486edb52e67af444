/*
 * Holds an organization's identity, external account ids, current and future plans, per-user
 * settings and admin locking flags, and can be sent as a user message payload. Organizations are
 * ordered by name through compareTo. The plan and settings are held as nested DTOs and are
 * returned directly by their getters.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class OrganizationDTO extends AbstractSharableDTO implements Comparable<OrganizationDTO>, UserMessagePayload, UmqValue {

    private String externalId;
    private String name;
    private String addressBookId;
    private String recurlyAccountId;
    private String org62AccountId;
    private String org62Id;
    private String zuoraAccountId;
    private PlanDTO plan;
    private PlanDTO futurePlan;
    private UserOrganizationSettingsDTO userOrganizationSettings;
    private boolean demo;

    private boolean org62Converted;
    private boolean adminControlsRowLocking;
    private boolean adminControlsColumnLocking;
    private boolean adminControlsImportExportLocking;
    private boolean isFullContactDisabled;

    private boolean legacyMonthlyOrg;
    private boolean autoRenew;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressBookId() {
        return addressBookId;
    }

    public void setAddressBookId(String addressBookId) {
        this.addressBookId = addressBookId;
    }

    @Override
    public int compareTo(OrganizationDTO organizationDTO) {
        // Orders with String's case-sensitive natural order, so "Zeta" sorts before "alpha"
        // because uppercase letters come first; both names must be non-null, since a null on
        // either side throws.
        return getName().compareTo(organizationDTO.getName());
    }

    public PlanDTO getPlan() {
        return plan;
    }

    public UserOrganizationSettingsDTO getUserOrganizationSettings() {
        return userOrganizationSettings;
    }

    public void setUserOrganizationSettings(UserOrganizationSettingsDTO userOrganizationSettingsDTO) {
        userOrganizationSettings = userOrganizationSettingsDTO;
    }

    public boolean isAdminControlsRowLocking() {
        return adminControlsRowLocking;
    }

    public void setAdminControlsRowLocking(boolean adminControlsRowLocking) {
        this.adminControlsRowLocking = adminControlsRowLocking;
    }

}
