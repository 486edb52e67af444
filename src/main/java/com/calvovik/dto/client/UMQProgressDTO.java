/*
 * Tracks the progress of processing a record: counts processed and still to process, an error flag
 * and a message. It serves as both a user message payload and a UmqValue.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class UMQProgressDTO extends AbstractDTO implements UserMessagePayload, UmqValue {
	private static final long	serialVersionUID	= 382452516674164011L;
	
	private String recordId;
	
	private int numProcessed;
	private int numToProcess;
	
	private boolean hasErrors;
	private String errorMessage;

}
