/*
 * Pairs a list of suggestions with the paging data of the response.
 */
package com.calvovik.dto.client;

import java.util.List;

public class UservoiceSuggestionsDTO
{
	private List<UservoiceSuggestionDTO> suggestions;
	private UservoiceResponseDataDTO response_data;
}
