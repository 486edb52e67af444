/*
 * Holds the total record count, the page number and the page size for a response.
 */
package com.calvovik.dto.client;

public class UservoiceResponseDataDTO
{
	private short total_records;
	private short page;
	private short per_page;

}
