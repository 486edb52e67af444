/*
 * Groups the experiences to add and the experiences to delete into one change. ExperienceDTO does
 * not override equals, so each set only rejects the same object twice.
 */
package com.calvovik.dto.client;

import java.util.Set;

public class ExperienceChangeDTO {
    private Set<ExperienceDTO> experiencesToAdd;
    private Set<ExperienceDTO> experiencesToDelete;

    @Override
    public String toString() {
        return "ExperienceChangeDTO{" +
                "experiencesToAdd=" + experiencesToAdd +
                ", experiencesToDelete=" + experiencesToDelete +
                '}';
    }
}
