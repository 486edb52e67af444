/*
 * Holds a Walkthru's id, name, creation date string and publish data per environment, keyed by
 * string.
 */
package com.calvovik.dto.client;

import java.util.HashMap;

public class WalkthruDTO {
    private long id;
    private String name;
    private String creationdate;
    private HashMap<String, WalkthruEnvironmentDTO> publishdatabyenvs;
}
