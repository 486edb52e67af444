/*
 * Three boxed admin flags, each starting at false rather than null.
 */
package com.calvovik.dto.client;

public class AdminDTO extends AbstractDTO{

	
	private Boolean isAdmin = false;
	private Boolean enableFeedback = false;
	private Boolean enableUserModify = false;
	
}
