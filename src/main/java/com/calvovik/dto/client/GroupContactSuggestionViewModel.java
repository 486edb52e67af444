/*
 * Marker interface with no members, for group contact suggestion view models.
 */
package com.calvovik.dto.client;

public interface GroupContactSuggestionViewModel {
}
