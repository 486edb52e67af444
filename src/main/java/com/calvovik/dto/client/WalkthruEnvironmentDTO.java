/*
 * Pairs an integer environment id with an integer publish status.
 */
package com.calvovik.dto.client;

public class WalkthruEnvironmentDTO {
    private int environmentid;
    private int publishstatus;
}
