package com.calvovik.dto.client;

/**
 * DTO for push device registration. Use to pass the device token and some metadata between the server and client.
 */
public class PushDeviceRegistrationDTO {
    /**
     * Neither field has a getter in this class.
     */
    String deviceRegistrationId;
    boolean enableIdleForUserDataSources;

    public void setDeviceRegistrationId(String deviceRegistrationId) {
        this.deviceRegistrationId = deviceRegistrationId;
    }

    public void setEnableIdleForUserDataSources(boolean enableIdleForUserDataSources) {
        this.enableIdleForUserDataSources = enableIdleForUserDataSources;
    }
}
