/*
 * Records one slow action by name, start and duration, with a compact brace-wrapped toString.
 */
package com.calvovik.dto.client;

public class SlowActionDTO extends AbstractDTO {

    private long start;

    private String name;

    private long duration;

    @Override
    public String toString() {
        return "{" +
                "start=" + start +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                '}';
    }
}
