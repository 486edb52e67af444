/*
 * Groups suggested attribute entries into sets keyed by a string.
 */
package com.calvovik.dto.client.suggestion;

import java.util.Map;
import java.util.Set;

public class SuggestedAttributesCollection {

	private Map<String, Set<SuggestedAttributesData>> attrs;
}
