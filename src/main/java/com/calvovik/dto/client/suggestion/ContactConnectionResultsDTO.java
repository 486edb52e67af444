/*
 * Collects connection lookup results: a map from a key string to its list of ContactConnectionDTO,
 * plus sets of persons and user picker views and a source label.
 */
package com.calvovik.dto.client.suggestion;

import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactConnectionResultsDTO implements Serializable{

	private Map<String, List<ContactConnectionDTO>> connectionsMap;
	private Set<PersonDTO> persons;
	private String source;
	private Set<UserPickerViewDTO> userPickerViews;
	public ContactConnectionResultsDTO() {
		// LinkedHashMap keeps keys in insertion order, and toString prints them in that order.
		connectionsMap = new LinkedHashMap<String, List<ContactConnectionDTO>>();
		persons = new HashSet<PersonDTO>();
		userPickerViews = new HashSet<UserPickerViewDTO>();
	}
	
	public Map<String, List<ContactConnectionDTO>> getConnectionsMap() {
		// Returns the live map, so callers fill this result by adding entries to it directly.
		return connectionsMap;
	}
	public Set<PersonDTO> getPersons(){
		return this.persons;
	}
	
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Writes one "key: [list]" line per entry; an empty map yields an empty string.
		for (String s : connectionsMap.keySet()) {
			sb.append(s + ": " + connectionsMap.get(s) + "\n");
		}
		
		return sb.toString();
	}

}
