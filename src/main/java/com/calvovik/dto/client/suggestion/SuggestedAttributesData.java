/*
 * One suggested attribute: a type, a value and extra string properties.
 */
package com.calvovik.dto.client.suggestion;

import java.util.Map;

public class SuggestedAttributesData {
	
	private Map<String, String> properties;
	private String type;
	private String value;

}
