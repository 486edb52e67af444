/*
 * Asks for free/busy data for several email addresses over one start-to-end range.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeAvailabilityRequestDTO extends ExchangeRequestBaseDTO {

    private List<String> emails;
    private long startDate;
    private long endDate;

}
