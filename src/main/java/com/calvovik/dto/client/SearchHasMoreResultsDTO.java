/*
 * Signals, as a user message payload, that a search has more results, carrying a data transfer
 * object in typeOfHasMore.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IDataTransferObject;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class SearchHasMoreResultsDTO extends AbstractDTO implements UserMessagePayload {

    private static final long serialVersionUID = 942283000472079043L;

    private IDataTransferObject typeOfHasMore;
}
