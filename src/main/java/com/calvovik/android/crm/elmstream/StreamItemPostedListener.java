/*
 * Callback that hands over the stub of a newly posted stream event.
 */
package com.calvovik.android.crm.elmstream;

import com.calvovik.dto.client.EventStubDTO;

public interface StreamItemPostedListener {
	void onStreamItemPosted(EventStubDTO stub);
}
