/*
 * Base for requests, holding credentials and the target URL; both are protected, so subclasses
 * such as the query DTO read them directly.
 */
package com.calvovik.dto.client;

public class ExchangeRequestBaseDTO {

    protected ExchangeAuthenticationDTO credentials;

    protected String url;

}
