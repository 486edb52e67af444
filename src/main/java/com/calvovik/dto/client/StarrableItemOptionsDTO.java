/*
 * Options naming item types to exclude and whether to include last event dates, which is off by
 * default.
 */
package com.calvovik.dto.client;

import java.util.List;

public class StarrableItemOptionsDTO {

	private List<StarrableItemDTO.StarrableTypeDTO> excludedTypes;
	private boolean includeLastEventDate=false;
}
