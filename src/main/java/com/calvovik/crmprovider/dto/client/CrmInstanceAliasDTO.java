/*
 * Alias record that ties a key to an instance key, with creation and update times held as strings.
 */
package com.calvovik.crmprovider.dto.client;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CrmInstanceAliasDTO {

    private String id;
    private String instanceKey;
    private String key;
    private String createdAt;
    private String updatedAt;
}
