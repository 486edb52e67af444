/*
 * Structured event identity: the identifier value plus action, client, page and a list of
 * components.
 */
package com.calvovik.dto.client.tracking.common;

import java.util.List;

public class EventName {

    public EventName() {

    }

    public String value; // This is the event identifier
    public String action;

    public String client;
    public String page;
    public List<String> components;

}
