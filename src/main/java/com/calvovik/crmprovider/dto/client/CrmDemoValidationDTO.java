/*
 * Read-only verdict on whether something is valid for a demo, with a reason, plus HTTP code and
 * error fields.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;

@Getter
public class CrmDemoValidationDTO {
    private boolean validForDemo;
    private String inValidReason;
    private Integer httpResponseCode;
    private String errorMessage;
    private String errorCode;
}
