/*
 * Pairs a data source id with a revisit time, both kept as strings.
 */
package com.calvovik.dto.client;

public class UnansweredFollowupInfoDTO {
    private String salesforceDsId;
    private String revisitTime;
}
