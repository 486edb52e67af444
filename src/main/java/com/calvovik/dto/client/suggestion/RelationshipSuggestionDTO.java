/*
 * Represents a suggested relationship with people, carrying a status, timestamps, reasons, ids and
 * a confidence. compareTo sorts suggestions by that confidence.
 */
package com.calvovik.dto.client.suggestion;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.PersonDTO;

import java.util.HashSet;
import java.util.Set;

public class RelationshipSuggestionDTO extends AbstractDTO implements
		Comparable<RelationshipSuggestionDTO> {
	private static final long serialVersionUID = 1L;
	Status status;
	Long generatedTime;
	Set<PersonDTO> suggestedPerson;
	/**
	 * Uses the nested ReasonType, not the package-level enum of the same name.
	 */
	Set<ReasonType> reasonSet = new HashSet<RelationshipSuggestionDTO.ReasonType>();
	String ELMID;
	String ELID;
	String addressBookId;
	Double confidence;
	Long reviewedTime;
	Boolean isRead;
	
	/**
	 * Nulls sort first, then higher confidence before lower: for this=0.9 and u2=0.4 it computes
	 * 0.4 compared with 0.9, which is -1, so 0.9 comes first.
	 */
	public int compareTo(RelationshipSuggestionDTO u2) {
		if (this.getConfidence()!=null){
			if (u2.getConfidence()!=null){
				return u2.getConfidence().compareTo(this.getConfidence());
			}else{
				return 1;
			}
		} else {
			if (u2.getConfidence()!=null){
				return -1;
			}else{
				return 0;
			}
		} 
	}

	public enum Status {
		UNREVIEWED, ACCEPTED, REJECTED,GENDELETED
	}
	public enum ReasonType {
		EMAIL_EXACTMATCH, COMPANY_DOMAIN, COMPANY_NAME, API_LIST, IMPORTANCE
	}
	public Double getConfidence() {
		return confidence;
	}
}
