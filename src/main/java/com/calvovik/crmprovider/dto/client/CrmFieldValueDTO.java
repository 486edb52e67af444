/*
 * The value is untyped; the type string tells the reader how to read it.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * A field's value, with the field's type.
 */
@Getter
@Setter
public class CrmFieldValueDTO {
    private String type;
    private Object value;
}
