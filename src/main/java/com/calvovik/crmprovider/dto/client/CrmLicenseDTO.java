/*
 * License record with total and used counts and an expiration held as a Long; all three may be
 * null.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CrmLicenseDTO extends CrmDataDTO {
    private Integer totalLicenses;
    private Integer usedLicenses;
    private Long expirationDate;
}
