/*
 * Query options for fetching people: which ids or address book to read, which related data to
 * include, a filter, and paging. Defaults are start 0, limit 50, filter ALL, and address book info
 * included, while notes, follow-ups, future events, merge suggestions and unmerge flags are left
 * out.
 */
package com.calvovik.dto.client;

import java.util.List;

public class PersonOptionsDTO {


    public static enum Filter {
        ALL,
        FOLLOWUPS,
        FUTURE_EVENTS,
        LAST_INTERACTION,
        ARCHIVED

    }

    private List<String> personIds = null;
    private String addressBookId = null;
    private boolean includeNotes = false;
    private boolean includeFollowUps = false;
    private boolean includeFutureEvents = false;
    private boolean includeAddressBookInfo = true;
    private boolean includeMergeSuggestion = false;
    private boolean includeIsUnmergeCandidate = false;
    private Filter filter = Filter.ALL;
    private int start = 0;
    private int limit = 50;
    private String query;

    @Override
    public String toString() {
        // Only the ids and three include flags are printed; the address book, filter, paging and
        // query are left out.
        return "PersonOptionsDTO [personIds=" + personIds + ", includeNotes=" + includeNotes + ", , includeFollowUps=" +
                includeFollowUps + ", includeFutureEvents=" + includeFutureEvents + "]";
    }

}
