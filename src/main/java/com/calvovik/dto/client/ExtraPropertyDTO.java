package com.calvovik.dto.client;

import java.util.List;

/**
 * A property that also records which exports supplied it.
 */
public class ExtraPropertyDTO extends PropertyDTO {
    // source exports like
    // ie. ("salesforce_import", "twitter")
    private List<String> sources;

    public ExtraPropertyDTO() {
    }

}
