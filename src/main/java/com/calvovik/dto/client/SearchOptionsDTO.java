/*
 * Collects search settings: the query, which result kinds to include, per-kind limits, and flags
 * for exclusions and preferences. The class declares no methods, so each field keeps its declared
 * default here.
 */
package com.calvovik.dto.client;

import java.util.HashSet;
import java.util.Set;

public class SearchOptionsDTO {

    private String query;

    private boolean includeItems;

    private String itemTypeId;

    private String addressBookId;

    private String teamOrgId;

    private boolean onlyShowCompaniesWithNoAccount;

    /**
     * The overall limit starts at 10, while each per-kind limit below starts at 0.
     */
    int limit = 10;

    /**
     * Index persons and persons are included by default; the other kinds default to false.
     */
    boolean includeIndexPersons = true;
    boolean includePersons = true;
    boolean includeEntityLists;
    boolean includeELMs;
    boolean includeCompanies;
    boolean includeIntegrations;
    boolean includeUsers;

    int personsLimit = 0;
    int entityListsLimit = 0;
    int usersLimit = 0;
    int elmsLimit = 0;
    int companiesLimit = 0;
    int companiesForRealLimit = 0;
    int integrationsLimit = 0;

    private boolean includeCompaniesForReal;

    @Deprecated
    private boolean excludePrototypeCompanies;

    private boolean useLinkedIn = false;

    private boolean includePersonalAddressBook = true;

    private boolean hidePersonalIfOrgFound = false;

    private boolean excludeAccounts;

    private Set<String> excludedPersonIds = new HashSet<String>();

    private boolean useLinkedInForCompanySearch = true;

    private boolean allowEmptyELMs = true;

    private boolean allowSinglePersonELMs = true;

    private boolean preferPrimaryEmailDomain = false;
}
