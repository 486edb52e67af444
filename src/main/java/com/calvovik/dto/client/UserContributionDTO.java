/*
 * One user's contribution to a shared item: ownership, sharing level, cherry-pick state and time,
 * full name, and a per-user event key. Equality and hashing use only userId and sharingLevel, so
 * the same user at two sharing levels counts as two contributions.
 */
package com.calvovik.dto.client;

public class UserContributionDTO {
	private String userId;
	private boolean mine;
	private int sharingLevel;
	private boolean cherryPicked;
	private String userFullName;
	private Long cherryPickedTimestamp;
	private String eventKeyForUser;
	private String	sharingLevelText;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the two fields equals compares with a multiplier of 31, and a null userId adds 0.
		result = prime * result + sharingLevel;
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserContributionDTO other = (UserContributionDTO) obj;
		if (sharingLevel != other.sharingLevel)
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}
}
