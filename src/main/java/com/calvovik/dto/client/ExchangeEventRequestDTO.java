/*
 * Calendar request: a date range, one appointment, item ids, a busy status and a calendar id, plus
 * inherited credentials and URL.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeEventRequestDTO extends ExchangeRequestBaseDTO {

    private long startDate;
    private long endDate;

    private ExchangeAppointmentDTO appointment;
    private List<String> itemIds;
    private String busyStatus;
    private String calendarId;

}
