/*
 * Models a suggestion asking the user to attend to a person or event, with its status, timestamps,
 * UI state, feedback, reasons, importance and confidence. equals and hashCode depend only on
 * serverSuggestionObjIds, so instances with equal id sets collapse into one in hash-based
 * collections. compareTo, by contrast, orders by time, so a sorted collection may keep instances
 * that equals treats as the same.
 */
package com.calvovik.dto.client.suggestion;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.PersonDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class UserAttentionSuggestionDTO extends AbstractDTO implements Comparable<UserAttentionSuggestionDTO>{
	Status 				status;
	String 				reasonEventResourceId;
	String 				origServerManualMsg;
	String 				manualMsg;
	String 				textFeedback;
	Set<String> 		origServerSuggestionPersonIds;
	Set<String> 		origServerProfileIds;
	Set<String> 		serverSuggestionObjIds;
	PersonDTO 			srcPerson;
	HashSet<PersonDTO>	suggestionPersons;
	Long 				reviewedTime;
	Long 				generatedTime;
	Long 				scheduledTime;
	Long 				earliestTime;
	Long 				lastUpdatedTime;
	SuggestionType 		suggestionType;
	UIState 			uiState;
	Long 				origServerSnoozeUntilTime;
	Boolean 			isManualSuggAutoDismiss;
	Boolean 			origServerIsManualSuggAutoDismiss;
	Boolean 			isGeneratedForElm;
	DismissFeedback 	dismissFeedback;
	Boolean 			isUserInLastInteraction;
	HashSet<ReasonType> reasonSet;
	Double 				importance;
	Double 				confidence;
	Boolean 			isSnoozedToNow;
	Boolean 			isRead;
	HashMap<String,PersonDTO> targetUsersProfileToPersonMap;
	Map<String, String> elmIdToListId;
	
	public Long getGeneratedTime() {
		return generatedTime;
	}
	@Override
	public boolean equals(Object obj){
		// The instanceof test also rejects null before the cast.
		if ( !(obj instanceof UserAttentionSuggestionDTO))
			return false;
		
		UserAttentionSuggestionDTO other=(UserAttentionSuggestionDTO)obj;
		if (this==other)
			return true;
		else 
			return Objects.equals(this.getServerSuggestionObjIds(), other.getServerSuggestionObjIds());
	}
	@Override
	public int hashCode(){
		// Kept consistent with equals; a null id set hashes to 0.
		return Objects.hashCode(this.getServerSuggestionObjIds());
	}

	public int compareTo(UserAttentionSuggestionDTO dto) {
		// scheduledTime wins when set, otherwise generatedTime is used; for example, generated
		// 1000 with no schedule against scheduled 500 returns positive, so the scheduled one sorts
		// first. If either chosen time is null, compareTo throws.
		Long timeOne =  (this.getScheduledTime() == null) ? this.getGeneratedTime() : this.getScheduledTime();
		Long timeTwo =  (dto.getScheduledTime() == null) ? dto.getGeneratedTime() : dto.getScheduledTime();
		
		return timeOne.compareTo(timeTwo);
	}
	public Long getScheduledTime() {
		
		return scheduledTime;
	}
	public Set<String> getServerSuggestionObjIds() {
		return serverSuggestionObjIds;
	}
	
	
	
	public enum Status {
		
		UNREVIEWED, ACCEPTED, REJECTED,GENDELETED,REASSIGNED, SNOOZED
	}

	public enum SuggestionType {
		NORMAL, 
		TESTING,
		MANUAL
	}
	public enum UIState {
		Created, Edited, Cancelled,Completed,Deleted
	}
	public enum DismissFeedback {
		NOTUSEFUL,
		NOFEEDBACK
	}
}
