/*
 * Links an email domain to its server URLs, kept in insertion order without duplicates.
 */
package com.calvovik.dto.client;

import java.util.LinkedHashSet;

public class ExchangeServerUrlDTO extends AbstractDTO {

    private String emailDomain;
    private LinkedHashSet<ServerUrlDTO> serverUrlDTOList;
}
