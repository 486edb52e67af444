/*
 * A support article record with an id, description, target, body, link, display date, an optional
 * rank and tags.
 */
package com.calvovik.dto.client;

import java.util.List;

/**
 * Defines support article search data
 * 
 */
public class SupportFAQDTO {

	private long	id;
	private String	description;
	private String	dataTarget;
	private String	body;
	private String	link;
	private String	prettyDate;

	private Long	rank;
	private List<String> tags;
}
