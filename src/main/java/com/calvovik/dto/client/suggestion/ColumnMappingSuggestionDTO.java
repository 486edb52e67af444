/*
 * Describes the mapping suggested for one imported column. It holds the header, the detected type,
 * picklist values, the number format, whether the column is valid and example values formatted per
 * type, and toString renders all of this as text.
 */
package com.calvovik.dto.client.suggestion;

import com.calvovik.dto.client.AbstractDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ColumnMappingSuggestionDTO extends AbstractDTO {

	private static final long serialVersionUID = -1224346579805505601L;
	private String header;
	private ColumnType type;
	private Boolean isPicklist;
	private Set<String> listValues;
	private String numberFormat;
	private Boolean isValidColumn = true;
	private String errorMessage;
	private String exampleValue;
	/**
	 * Starts empty so toString can always print it, even when no examples were added.
	 */
	private Map<ColumnType, String> exampleFormatted = new HashMap<ColumnType, String>();
	private String suggestedHeader;

	@Override
	public String toString() {
		// Valid columns print the type, the number format ("NotANum" when null) and picklist
		// details, while invalid ones print the error message instead; unboxing isValidColumn
		// throws if it is ever null.
		return suggestedHeader + " [" + header + "] " + (isValidColumn ? type + "\t" + (numberFormat == null ? "NotANum" : numberFormat) + (isPicklist != null ? "\tisPicklist" : "") + (listValues != null ? "\n\t" + listValues.toString() : "") : "Invalid Row: "+ errorMessage) + "\n\t" + exampleFormatted.toString();
	}
	public enum ColumnType {
		STRING, NUMBER, DATE, COMPANYNAME, PERSONEMAIL, PERSONNAME, PERSONPHONE, CONTACT, IGNORE, PICKLIST, STATUS, LINKEDIN_URL, PERSON_FIRSTNAME, PERSON_LASTNAME, EMAIL_LIST
	}
}
