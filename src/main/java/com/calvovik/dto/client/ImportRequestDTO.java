/*
 * Import request with grid import mappings, an org id, a list title and two option flags. The
 * strings start empty, the flags false and the mappings null.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.suggestion.GridImportMappingSuggestionDTO;

public class ImportRequestDTO extends AbstractDTO {
    GridImportMappingSuggestionDTO mappings = null;
    private String orgId = "";
    private String listTitle = "";
    private boolean createAccountsForNoMatch = false;
    private boolean multiplePointsOfContact = false;
}
