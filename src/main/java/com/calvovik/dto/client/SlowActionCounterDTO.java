package com.calvovik.dto.client;

/**
 * Counts a named action's runs above, below and invalid against a threshold.
 */
public class SlowActionCounterDTO extends AbstractDTO {

    private String name;

    private int threshold;

    private int countAbove;

    private int countBelow;

    private int countInvalid;

    private long duration;

    @Override
    public String toString() {
        // Prints the name, threshold, and above and below counts only; countInvalid and duration
        // are left out.
        return "SlowActionCounterDTO{" +
                "name='" + name + '\'' +
                ", threshold=" + threshold +
                ", countAbove=" + countAbove +
                ", countBelow=" + countBelow +
                '}';
    }
}
