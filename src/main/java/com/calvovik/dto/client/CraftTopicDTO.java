package com.calvovik.dto.client;

import java.util.Date;
import java.util.List;

/**
 * One article with its id, title, URL, content, post date, tags and a short promoted value.
 */
public class CraftTopicDTO
{

    private Long id;

    private String title;

    private String url;

    private CraftTopicContentDTO content;

    private Date postDate;

    private short promoted;

    private List<CraftTagDTO> tags;

}
