/*
 * Summarizes a grid import analysis: the row count, a mapping suggestion per column, the first
 * erroneous row's content, the import record id, and the reason for each invalid row keyed by its
 * row number.
 */
package com.calvovik.dto.client.suggestion;

import com.calvovik.dto.client.AbstractDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridImportMappingSuggestionDTO extends AbstractDTO {

	private static final long serialVersionUID = 482748238358711085L;
	private int rowCount;
	private List<ColumnMappingSuggestionDTO> mappingSuggestions;
	private String firstErrorRowContent;

	private String importRecordId;
	private Map<Integer,String> invalidRowsAndReasons = new HashMap<Integer,String>(); 
}
