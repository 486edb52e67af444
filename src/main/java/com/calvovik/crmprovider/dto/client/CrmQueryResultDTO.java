/*
 * Collects everything a CRM query can return: one list per record kind (leads, contacts,
 * opportunities, accounts, cases, users and more), custom objects keyed by type string,
 * permissions, HTTP status with error details, and a per-email preferred record map. Most lists
 * start as empty LinkedLists and the getters hand back those live lists, so callers fill a result
 * by adding to them.
 */
package com.calvovik.crmprovider.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.calvovik.dto.client.CompanyDTO;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Jackson writes type and typeString before all other properties; the rest follow in default
 * order.
 */
@JsonPropertyOrder(value = { "type", "typeString" })
public class CrmQueryResultDTO {
    private boolean allEmailsInternal = false;
    // A count held apart from the lists; nothing here keeps it equal to their sizes.
    private int totalSize;
    // LinkedList keeps records in insertion order with cheap appends; getLeads returns this very
    // list.
    private List<CrmPersonDTO> leads = new LinkedList<CrmPersonDTO>();
    private List<CrmPersonDTO> contacts = new LinkedList<CrmPersonDTO>();
    private List<CrmOpportunityDTO> opportunities = new LinkedList<CrmOpportunityDTO>();
    private List<CrmAccountDTO> accounts = new LinkedList<CrmAccountDTO>();
    private List<CompanyDTO> companies = new LinkedList<CompanyDTO>();
    private List<CrmOpportunityStageDTO> opportunityStages = new LinkedList<>();
    // type and typeString both name the result's kind; only typeString has a getter here.
    private CrmDataTypeEnum type;
    private String typeString;
    private List<CrmCaseDTO> cases = new LinkedList<CrmCaseDTO>();
    // Records of custom object types, keyed by type string; it starts empty and callers add lists
    // under new keys through getCustomObjectsByType.
    private Map<String, List<CrmDataDTO>> customObjectsByType = new HashMap<String, List<CrmDataDTO>>();
    private List<CrmEmailTemplateDTO> emailTemplates = new LinkedList<CrmEmailTemplateDTO>();
    private List<CrmDataDTO> folders = new LinkedList<CrmDataDTO>();
    private List<CrmPersonDTO> users = new LinkedList<CrmPersonDTO>();
    private List<CrmDataDTO> assets = new LinkedList<CrmDataDTO>();
    private List<CrmDataDTO> campaigns = new LinkedList<CrmDataDTO>();
    private List<CrmContractDTO> contracts = new LinkedList<CrmContractDTO>();
    private List<CrmOrderDTO> orders = new LinkedList<CrmOrderDTO>();
    private List<CrmDataDTO> organizations = new LinkedList<CrmDataDTO>();
    private List<CrmDataDTO> products = new LinkedList<CrmDataDTO>();
    private List<CrmDataDTO> sites = new LinkedList<CrmDataDTO>();
    private List<CrmSolutionDTO> solutions = new LinkedList<CrmSolutionDTO>();
    private List<CrmDataDTO> userlicenses = new LinkedList<CrmDataDTO>();
    private List<CrmRecordTypeDTO> recordTypeMappings = new LinkedList<CrmRecordTypeDTO>();
    private List<CrmTaskDTO> tasks = new LinkedList<>();
    private List<CrmStreamActivityAccessDTO> streamActivityAccess = new LinkedList<>();
    private List<CrmCollaborationGroupDTO> collaborationGroups = new LinkedList<>();
    private List<CrmCollaborationGroupMemberDTO> collaborationGroupMembers = new LinkedList<>();
    private List<CrmQuoteDTO> quotes = new LinkedList<>();

    @Deprecated
    /**
     * Old permissions model for CRMs which do not support Field Level Security.
     */
    private CrmProfilePermissionsDTO userProfilePermissions;
    /**
     * New permissions model for CRMs which do support Field Level Security.
     */
    private CrmUserPermissionsDTO userPermissions;
    private int httpResponseCode;
    private String errorCode;
    private String errorMessage;
    // versions holds untyped objects and starts null.
    private List<Object> versions;
    // Jackson ignores this field both ways, so the organization never appears in serialized
    // results.
    @JsonIgnore
    private CrmOrganizationDTO organization;
    // Unlike the lists above, these three start null, so readers must check before iterating.
    private List<CrmEmailMessageDTO> emailMessages;
    private List<CrmEventDTO> events;
    private List<CrmListviewDTO> listviews;
    // pricebook2s and flexiPages start empty like the other lists.
    private List<CrmDataDTO> pricebook2s = new LinkedList<CrmDataDTO>();

    private List<CrmDataDTO> flexiPages = new LinkedList<CrmDataDTO>();


    // Maps an email to one preferred record string; starts empty, and a second put for the same
    // email replaces the first.
    private Map<String, String> emailToPreferredRecord = new HashMap<>();

    public String getTypeString() {
        return typeString;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public boolean isAllEmailsInternal() {
        return allEmailsInternal;
    }

    public List<CrmPersonDTO> getLeads() {
        return leads;
    }

    public List<CrmPersonDTO> getContacts() {
        return contacts;
    }

    public List<CrmOpportunityDTO> getOpportunities() {
        return opportunities;
    }

    public List<CrmAccountDTO> getAccounts() {
        return accounts;
    }

    public List<CrmCaseDTO> getCases() {
        return cases;
    }

    public List<CompanyDTO> getCompanies() {
        return companies;
    }

    public List<CrmEmailTemplateDTO> getEmailTemplates() {
        return emailTemplates;
    }

    // Replaces the list outright; passing null makes getEmailTemplates return null.
    public void setEmailTemplates(List<CrmEmailTemplateDTO> emailTemplates) {
        this.emailTemplates = emailTemplates;
    }

    public List<CrmPersonDTO> getUsers() {
        return users;
    }

    public List<CrmDataDTO> getAssets() {
        return assets;
    }

    public List<CrmDataDTO> getCampaigns() {
        return campaigns;
    }

    public List<CrmContractDTO> getContracts() {
        return contracts;
    }

    public List<CrmOrderDTO> getOrders() {
        return orders;
    }

    public List<CrmDataDTO> getProducts() {
        return products;
    }

    public List<CrmDataDTO> getSites() {
        return sites;
    }

    public List<CrmSolutionDTO> getSolutions() {
        return solutions;
    }

    public List<CrmDataDTO> getUserlicenses() {
        return userlicenses;
    }

    public List<CrmDataDTO> getOrganizations() {
        return organizations;
    }

    public List<CrmDataDTO> getFolders() {
        return folders;
    }

    // Returns the live map, so changes made through it alter this result.
    public Map<String, List<CrmDataDTO>> getCustomObjectsByType() {
        return customObjectsByType;
    }

    public List<CrmTaskDTO> getTasks() {
        return tasks;
    }
}
