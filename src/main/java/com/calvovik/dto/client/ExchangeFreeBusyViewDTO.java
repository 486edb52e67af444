/*
 * A list of appointments tagged with one FreeBusyViewType constant.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeFreeBusyViewDTO {

    /**
     * Six constants; the ordinals follow declaration order, with NONE at 0.
     */
    public static enum FreeBusyViewType {NONE, MERGED_ONLY, FREE_BUSY, FREE_BUSY_MERGED, DETAILED, DETAILED_MERGED};

    private List<ExchangeAppointmentDTO> appointments;
    private FreeBusyViewType freeBusyViewType;

}
