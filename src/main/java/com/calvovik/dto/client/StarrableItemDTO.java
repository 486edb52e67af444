/*
 * Describes an item a user can star, which is a person, account, entity list or list member, with
 * its organization, title, starred flag and activity times. Identity rests on itemId,
 * secondaryItemId and type together, so the same item id with a different type or secondary id
 * counts as a distinct item. Three nested comparators sort these items by organization name, by
 * title, or by last event date with the newest first.
 */
package com.calvovik.dto.client;

import java.util.Comparator;

public class StarrableItemDTO extends AbstractDTO {
	private String orgId;
	private String orgName;
	private String itemId;
	private String title;
	private StarrableTypeDTO type;
	private boolean starred;
	private Long lastEventDate;
	private Long lastTimeViewed;
	private Long lastTimeStreamVisited;
	
	/**
	 * Forms the identity key together with itemId and type; null is allowed and matches only
	 * another null.
	 */
	private String secondaryItemId;
	private String parentTitle;

	public static enum StarrableTypeDTO {
		PERSON, ACCOUNT, ENTITY_LIST, ENTITY_LIST_MEMBER
	}

	public boolean isStarred() {
		return this.starred;
	}
	
	public Long getLastEventDate() {
		return this.lastEventDate;
	}

	public String getItemId() {
		return this.itemId;
	}
	
	public String getTitle() {
		return this.title;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds itemId, secondaryItemId and type with the usual multiplier of 31, with a null
		// field adding 0; these are the same fields equals checks.
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime
				* result
				+ ((secondaryItemId == null) ? 0 : secondaryItemId.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		StarrableItemDTO other = (StarrableItemDTO) obj;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (secondaryItemId == null) {
			if (other.secondaryItemId != null)
				return false;
		} else if (!secondaryItemId.equals(other.secondaryItemId))
			return false;
		// Enum constants are singletons, so a reference comparison is enough and also covers null.
		if (type != other.type)
			return false;
		return true;
	}
	
	public String getOrgName() {
		return this.orgName;
	}
	
	@Override
	public String toString() {
		return super.toString() + "Item ID: " + getItemId() + " Starred: " + isStarred();
	}
	
	public static class CompareByOrgName implements Comparator<StarrableItemDTO> {
		@Override
		public int compare(StarrableItemDTO dto1, StarrableItemDTO dto2) {
			// A null name sorts as an empty string, ahead of any non-empty name; case is ignored,
			// so "acme" and "ACME" tie.
			String name1 = dto1.getOrgName() == null ? "" : dto1.getOrgName();
			String name2 = dto2.getOrgName() == null ? "" : dto2.getOrgName();
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	public static class CompareByTitle implements Comparator<StarrableItemDTO> {
		@Override
		public int compare(StarrableItemDTO dto1, StarrableItemDTO dto2) {
			String name1 = dto1.getTitle() == null ? "" : dto1.getTitle();
			String name2 = dto2.getTitle() == null ? "" : dto2.getTitle();
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	public static class CompareByLastEventDate implements Comparator<StarrableItemDTO> {
		@Override
		public int compare(StarrableItemDTO dto1, StarrableItemDTO dto2) {
			// A missing date counts as 0, and comparing time2 against time1 reverses the order:
			// 200 sorts before 100, and undated items come last.
			Long time1 = dto1.getLastEventDate() == null ? 0 : dto1.getLastEventDate();
			Long time2 = dto2.getLastEventDate() == null ? 0 : dto2.getLastEventDate();
			return time2.compareTo(time1);
		}
	}
}
