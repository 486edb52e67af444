/*
 * Connection settings: endpoint, domain, a nullable insecure-allowance flag and an attached
 * autodiscovery result.
 */
package com.calvovik.dto.client;

public class ExchangeConnectDTO extends AbstractDTO {

    private String endpoint;
    private String domain;
    private Boolean allowInsecure;
    private ExchangeAutodiscoverResponseDTO autodiscoverResponseDTO;

}
