/*
 * An address book belonging to an organization and a user, with a display name.
 */
package com.calvovik.dto.client;

public class AddressBookDTO extends AbstractDTO {
	
	private String orgId;
	private String name;
	private String userId;

}
