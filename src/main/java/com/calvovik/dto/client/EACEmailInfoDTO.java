package com.calvovik.dto.client;

/**
 * Links an email entity and an email template to a cadence step tracker by their ids.
 */
public class EACEmailInfoDTO
{
    private String cadenceStepTrackerId;

    private String emailEntityId;

    private String emailTemplateId;
}
