package com.calvovik.dto.client;

/**
 * Holds a person's company and work experience.
 */
public class PersonCompanyInfoDTO extends AbstractDTO {

    protected ExperienceDTO experience;
    protected CompanyDTO company;

}
