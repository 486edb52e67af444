/*
 * Holds a server URL with a numeric confidence, a type and an insertion-ordered set of exchange
 * domain entries.
 */
package com.calvovik.dto.client;

import java.util.LinkedHashSet;

public class ServerUrlDTO extends AbstractDTO {

    private String url;

    private double confidence;

    private String type;

    protected LinkedHashSet<ExchangeDomainDTO> exchangeDomainDTOList;
}
