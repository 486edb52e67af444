/*
 * Groups CRM search results by record kind in public fields that callers fill and read directly,
 * with no methods of its own.
 */
package com.calvovik.android.data.model;

import com.calvovik.crmprovider.dto.client.CrmAccountDTO;
import com.calvovik.crmprovider.dto.client.CrmCaseDTO;
import com.calvovik.crmprovider.dto.client.CrmContractDTO;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmOpportunityDTO;
import com.calvovik.crmprovider.dto.client.CrmOrderDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmSolutionDTO;
import com.calvovik.crmprovider.dto.client.CrmTaskDTO;
import com.calvovik.dto.client.CompanyDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SalesforceCrmResponse {
    /**
     * Starts at 0; no code here keeps it in step with the list sizes.
     */
    public int mSize = 0;
    /**
     * Fields without an initializer stay null until assigned, while mOpportunities, mLeads,
     * mContacts, mCases, mAccounts, mEmailTemplates, mFolders, mTasks and mUsers start as empty
     * lists, so readers must null-check only the former.
     */
    public List<CrmDataDTO> mAssets;
    public List<CrmDataDTO> mCampaigns;
    public List<CompanyDTO> mCompanies;
    public List<CrmOpportunityDTO> mOpportunities = new ArrayList<>();
    public List<CrmPersonDTO> mLeads = new ArrayList<>();
    public List<CrmPersonDTO> mContacts = new ArrayList<>();
    public List<CrmCaseDTO> mCases = new ArrayList<>();
    public List<CrmAccountDTO> mAccounts = new ArrayList<>();
    public List<CrmContractDTO> mContracts;
    /**
     * Maps a string key to the records listed under it; null until assigned.
     */
    public Map<String, List<CrmDataDTO>> mCustomObjects;
    public List<CrmEmailTemplateDTO> mEmailTemplates = new ArrayList<>();
    public List<CrmDataDTO> mFolders = new ArrayList<>();
    public List<CrmDataDTO> mOrganizations;
    public List<CrmOrderDTO> mOrders;
    public List<CrmDataDTO> mProducts;
    public List<CrmDataDTO> mSites;
    public List<CrmSolutionDTO> mSolutions;
    public List<CrmTaskDTO> mTasks = new ArrayList<>();
    public List<CrmPersonDTO> mUsers = new ArrayList<>();
    public List<CrmDataDTO> mUserLicenses;
}
