/*
 * value is typed Object because its shape depends on the property name, so readers must check its
 * type before casting it.
 */
package com.calvovik.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * One property of a ContactIQ section. The value is a string, or for "social" properties a
 * ContactIQSocialPropertyDTO (a list of them as the server sends it); displayValue is the
 * server's text for it, when given.
 */
@Getter
@Setter
public class ContactIQPropertyDTO
{
    private String name;
    private Object value;
    private String displayValue;
    private boolean primary;
}
