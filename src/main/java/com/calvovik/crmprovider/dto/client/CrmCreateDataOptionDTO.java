/*
 * One candidate set of records for a create flow: persons, companies, accounts and single
 * opportunity, case, task and event entries.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.CompanyDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Getter
@NoArgsConstructor
public class CrmCreateDataOptionDTO {
    private List<CrmPersonDTO> persons;
    private Set<CompanyDTO> companies;
    /**
     * Only accounts starts as an empty set; the other collections start null.
     */
    private Set<CrmAccountDTO> accounts = new HashSet<>();
    private CrmOpportunityDTO opportunity;
    private CrmCaseDTO salesforceCase;
    private List<CrmPersonDTO> existingPersons;
    private CrmTaskDTO salesforceTask;
    /**
     * salesforceEvent is the only field here that has a setter.
     */
    @Setter
    private CrmEventDTO salesforceEvent;
}
