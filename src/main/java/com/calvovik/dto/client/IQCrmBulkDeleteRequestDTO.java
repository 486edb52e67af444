/*
 * Bulk delete request carrying a list of org ids.
 */
package com.calvovik.dto.client;

import java.util.List;

public class IQCrmBulkDeleteRequestDTO {
    private List<String> orgIds;
}
