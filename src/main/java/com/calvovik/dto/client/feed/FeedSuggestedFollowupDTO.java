/*
 * Holds a suggested follow-up: the related company, person and task, with display names and image
 * URLs kept alongside them. Getters expose the task, the person, the person's name and both image
 * URLs.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.CompanyDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.TaskDTO;

public class FeedSuggestedFollowupDTO extends AbstractDTO {
    private CompanyDTO companyDTO;
    private String companyImgUrl;
    private String companyName;
    private PersonDTO personDTO;
    private String personImgUrl;
    private String personName;
    private TaskDTO taskDTO;

    public TaskDTO getTaskDTO() {
        return taskDTO;
    }

    public PersonDTO getPersonDTO() {
        return personDTO;
    }

    public String getPersonName() {
        return personName;
    }

    public String getPersonImgUrl() {
        return personImgUrl;
    }

    public String getCompanyImgUrl() {
        return companyImgUrl;
    }
}
