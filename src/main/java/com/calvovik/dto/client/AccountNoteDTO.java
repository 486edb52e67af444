/*
 * A note tied to one account through its account id.
 */
package com.calvovik.dto.client;

public class AccountNoteDTO extends NoteBaseDTO {

	private String accountId;
}
