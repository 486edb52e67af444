/*
 * Groups the list views of one object type with a done flag.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.List;

public class CrmListviewsDTO {
    private String sobjectType;
    private Boolean done;
    private List<CrmListviewDTO> listviews;
}
