/*
 * Result of an Exchange request: success flag and failure reason, server version parts, one page
 * of contacts, messages, appointments and items, plus morePages and nextOffset for paging, and an
 * unread count.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeResponseDTO {

    private boolean succeeded;
    private String failureReason;

    private String version;
    private int majorBuild;
    private int majorVersion;
    private int minorBuild;
    private int minorVersion;

    private boolean morePages;
    private List<ExchangeContactDTO> contacts;
    private List<ExchangeMessageDTO> messages;
    private List<ExchangeAppointmentDTO> appointments;
    private List<ExchangeItemDTO> items;
    private int nextOffset;

    private int unreadCount;
}
