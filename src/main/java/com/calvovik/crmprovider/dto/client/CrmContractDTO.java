/*
 * Contract record that adds only a contract number to the base CRM data fields.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CrmContractDTO extends CrmDataDTO {
    private String contractNumber;
}
