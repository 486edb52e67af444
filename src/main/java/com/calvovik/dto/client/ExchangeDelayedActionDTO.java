/*
 * Request wrapping one ActionSnoozeDTO, plus inherited credentials and URL.
 */
package com.calvovik.dto.client;

public class ExchangeDelayedActionDTO extends ExchangeRequestBaseDTO {

    private ActionSnoozeDTO action;

}
