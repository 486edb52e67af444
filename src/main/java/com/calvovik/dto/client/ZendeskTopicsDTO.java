/*
 * Holds one page of articles plus the next_page value used for paging.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ZendeskTopicsDTO
{
    private String next_page;
    private List<ZendeskTopicDTO> articles;
}
