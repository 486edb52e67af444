/*
 * Describes an attachment to log against several parent records, with its raw bytes in body.
 */
package com.calvovik.crmprovider.dto.client;

import com.calvovik.dto.client.AbstractDTO;
import lombok.Getter;
import lombok.ToString;

import java.util.Set;

/**
 * The generated toString omits body, so logging this object skips the raw bytes.
 */
@ToString(exclude = "body")
public class CrmLogAttachmentRequestDTO extends AbstractDTO {
    @Getter
    private String name;
    @Getter
    private Set<String> parentIdSet;
    @Getter
    private String description;
    @Getter
    private String contentType;
    private byte[] body;


}
