/*
 * A suggested company contact: its name, company, address book, person ids, importance score, last
 * event and modification times, and a linked company with its id.
 */
package com.calvovik.dto.client;

import java.util.HashSet;
import java.util.Set;

public class CompanyContactSuggestionDTO extends AbstractDTO {
	/**
	 * Starts empty, so it is never null on a newly built instance.
	 */
	private Set<String> personIds = new HashSet<String>();
	private String addressBookId;
	private String name;
	private String companyId;
	private long lastEventDate;
	private long lastModified;
	private double importance;
	private CompanyDTO linkedInCompany;
	private String linkedInCompanyId;
}
