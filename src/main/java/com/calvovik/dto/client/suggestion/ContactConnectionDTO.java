/*
 * Describes one candidate connection to a person: the connecting profile and person ids, the
 * reasons found and a score. compareTo sorts ascending by score and then by the number of reasons,
 * so the weakest connections come first.
 */
package com.calvovik.dto.client.suggestion;

import com.calvovik.dto.client.PersonDTO;

import java.io.Serializable;
import java.util.Set;

public class ContactConnectionDTO implements Comparable<ContactConnectionDTO>, Serializable {
	private String connectionProfileId; // Profile ID of a user
	private String personId;			// Person ID of the given user
	public String getPersonId() {
		return personId;
	}

	private Set<Reason> reasons;
	private PersonDTO connectionPerson;
	private Double score;
	
	public String getConnectionProfileId() {
		return connectionProfileId;
	}

	public PersonDTO getConnectionPerson() {
		return connectionPerson;
	}

	public void setConnectionPerson(PersonDTO connectionPerson) {
		this.connectionPerson = connectionPerson;
	}

	public Set<Reason> getReasons() {
		return reasons;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public enum Reason {
		RECENTCOMM, RECENTMEET, LICONNECT, FBCONNECT, NORESULTS
	}
	
	@Override
	public String toString() {
		// floatValue() throws if score was never set.
		return "Person: " + getPersonId() + ", Profile: " + getConnectionProfileId()
			  + ", Reasons: " + getReasons() + ", ReasonScore: " + getScore().floatValue();
	}

	public int compareTo(ContactConnectionDTO other) {
		// Equal scores fall through to the reason count; for example, scores 0.5 and 0.5 with 2
		// and 3 reasons give 2 - 3 = -1.
		if (!this.getScore().equals(other.getScore())) {
			return this.getScore().compareTo(other.getScore());
		}
		
		return this.getReasons().size() - other.getReasons().size();
	}
}
