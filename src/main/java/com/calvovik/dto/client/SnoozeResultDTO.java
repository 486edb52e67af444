/*
 * Lists the item ids that succeeded or failed, plus a boxed success flag.
 */
package com.calvovik.dto.client;

import java.util.List;

public class SnoozeResultDTO extends AbstractDTO {

    private List<String> listOfSuccessfulItemId;

    private List<String> listOfFailedItemId;

    private Boolean success;
}
