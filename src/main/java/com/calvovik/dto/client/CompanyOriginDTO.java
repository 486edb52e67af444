package com.calvovik.dto.client;

/**
 * Lists where a company record can come from, such as user entry or import.
 */
public enum CompanyOriginDTO
{
    CORPUS,
    USER,
    LINKEDIN,
    EMAIL_CRAWLER,
    IMPORT
}
