/*
 * A domain name paired with a confidence score held as a double.
 */
package com.calvovik.dto.client;

public class ExchangeDomainDTO extends AbstractDTO {

    private String name;
    private double confidence;

}
