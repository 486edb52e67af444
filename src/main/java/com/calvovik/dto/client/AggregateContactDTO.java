/*
 * Merges several PersonDTO records into one contact. It maps person ids to persons and address
 * books to person ids, and keeps aggregate properties together with the person ids behind each of
 * them.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregateContactDTO extends AbstractDTO implements Serializable {

	/**
	 * A new aggregate starts included, not marked as new and unvalidated, and not marked as
	 * missing contributable kids.
	 */
	private boolean isNewAndUnvalidated = false;

	private boolean isIncluded = true;
	
	private boolean isMissingContributableKids = false;

	/**
	 * Every collection starts empty rather than null.
	 */
	private Map<String, PersonDTO> personIdToPersonMap = new HashMap<String, PersonDTO>(); 
	private Set<String> personIds = new HashSet<String>();
	private Map<String, Collection<String>> addressBookIdToPersonIdMap = new HashMap<String, Collection<String>>();

	private List<AggregatePropertyDTO> properties = new ArrayList<AggregatePropertyDTO>();
	private Map<String, Collection<String>> aggPropIdToPersonIdMap = new HashMap<String, Collection<String>>();

	Set<String> possibleFormerIds = new HashSet<String>();
	
}
