/*
 * Has getters only. The all-arguments constructor takes name and then email, in the order the
 * fields are declared.
 */
package com.calvovik.dto.client;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A mail address with its display name.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeAddressDTO {
    private String name;
    private String email;
}
