/*
 * Holds a suggestion's id, title, url, vote count, state and creation time string.
 */
package com.calvovik.dto.client;

public class UservoiceSuggestionDTO
{
	private long id;
	private String title;
	private String url;
	private int vote_count;
	private String state;
	private String created_at;
}
