/*
 * Address-book entry for a company: the company link by id (companyId) and the nested CompanyDTO
 * itself, with the entry's own name and notes.
 */
package com.calvovik.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * A company in an address book, with the company record it links to.
 */
@Getter
@Setter
public class CompanyContactDTO extends AbstractDTO {
    private String name;
    private String addressBookId;
    private String companyId;
    private String notes;
    private CompanyDTO company;
}
