/*
 * Deprecated user message carrying a type, namespace, id, creation time, removal flag and payload;
 * its identity rests on namespace, type and id alone.
 */
package com.calvovik.dto.client.umq;

import java.util.regex.Pattern;

@Deprecated
public class UserMessageDTO {
	/**
	 * Matches exactly 24 hex digits of either case, anchored at both ends; 23 or 25 characters
	 * fail.
	 */
	public static final Pattern VALID_ID_PATTERN = Pattern.compile("^[A-Fa-f0-9]{24}$");

	public UserMessageValueTypeDTO type;
	public ChannelNamespaceDTO namespace;

	public String id;
	public long createdAt;
	public boolean removal;
	public UserMessagePayload value;

	@Override
	public String toString() {
		return "UserMessageDTO{type=" + type + ", namespace=" + namespace + ", id='" + id + "', removal=" + removal + ", value=" + value + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserMessageDTO that = (UserMessageDTO) o;

		// Enums compare by reference; createdAt, removal and value are ignored, so two messages
		// differing only in payload are equal.
		if (namespace != that.namespace) return false;
		if (type != that.type) return false;
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, and needs all three to be non-null.
		int result = namespace.hashCode();
		result = 31 * result + type.hashCode();
		result = 31 * result + id.hashCode();
		return result;
	}

	public static class Builder {
		private ChannelNamespaceDTO namespace;
		private String id;
		/**
		 * Null means no creation time has been set.
		 */
		private Long createdAt = null;
		private boolean removal = false;
		private UserMessagePayload value = null;
	}
}
