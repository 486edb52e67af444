/*
 * Wraps a list of per-article thumbs-up and thumbs-down records.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ThumbsDTO {
    
    private List<ThumbsDataObject> thumbs;

}
