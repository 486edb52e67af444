/*
 * Splits the people linked to a company into a suggested list and an others list, both starting
 * empty.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class AssociatedCompanyPeopleDTO  extends AbstractDTO  {

	private List<PersonDTO> suggested = new ArrayList<PersonDTO>();
	private List<PersonDTO> others = new ArrayList<PersonDTO>();
}
