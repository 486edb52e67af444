/*
 * Deprecated response grouping UserMessageDTO lists under string keys, with a version and a
 * nullable polling period.
 */
package com.calvovik.dto.client.umq;

import java.util.List;
import java.util.Map;

@Deprecated
public class UserMessageGroupedDTO {
	public enum GroupType {
		NONE, RENDER_TYPE, DTO_TYPE
	}

	public long version;
	public Long pollingPeriod;
	public Map<String, List<UserMessageDTO>> messages;
}
