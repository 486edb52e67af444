/*
 * Request carrying one ExchangeTaskDTO together with the base request fields.
 */
package com.calvovik.dto.client;

public class ExchangeTaskRequestDTO extends ExchangeRequestBaseDTO {

    private ExchangeTaskDTO task;

}
