/*
 * Outcome of a delayed action: the original action, a success flag, a failure reason and a new
 * item id.
 */
package com.calvovik.dto.client;

public class ExchangeDelayedActionResponseDTO {

    private ActionSnoozeDTO originalAction;
    private boolean succeeded;
    private String failureReason;
    private String newItemId;
}
