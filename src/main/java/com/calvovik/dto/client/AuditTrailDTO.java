/*
 * Records when an item was created, last modified and deleted.
 */
package com.calvovik.dto.client;

import java.util.Date;

public class AuditTrailDTO {

	
	private Date _created;
	private Date _lastModified;
	private Date _deleted;
}
