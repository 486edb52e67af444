/*
 * Sharing flags for a stream view: shared and own settings only default to true, cherry-pick only
 * defaults to false.
 */
package com.calvovik.dto.client;

public class StreamViewSharingOptions {

	boolean	isShared				= true;
	boolean	onlyCherryPickSettings	= false;
	boolean	onlyMySettings			= true;
}
