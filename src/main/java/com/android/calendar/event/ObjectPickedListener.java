/*
 * Callback that gives a receiver the list of CRM records picked, tagged with an int request code.
 */
package com.android.calendar.event;

import com.calvovik.crmprovider.dto.client.CrmDataDTO;

import java.util.List;

/**
 * Receives the CRM records picked for an event (e.g. its primary Salesforce record).
 */
public interface ObjectPickedListener {
    void objectsPicked(int requestCode, List<CrmDataDTO> objects);
}
