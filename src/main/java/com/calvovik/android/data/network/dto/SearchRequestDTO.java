package com.calvovik.android.data.network.dto;

/**
 * The body of a search request: the typed text, the address book to search and the most results
 * wanted.
 */
public class SearchRequestDTO {

    private final String query;
    private final String addressBookId;
    private final int maxResults;

    public SearchRequestDTO(String query, String addressBookId, int maxResults) {
        this.query = query;
        this.addressBookId = addressBookId;
        this.maxResults = maxResults;
    }
}
