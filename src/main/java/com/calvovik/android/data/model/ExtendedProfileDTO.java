/*
 * Overrides the demo-user and two-factor setters so each value is kept in a local field and also
 * passed on to ProfileDTO's setter, leaving both copies equal after every call.
 */
package com.calvovik.android.data.model;

import com.calvovik.dto.client.ProfileDTO;

public class ExtendedProfileDTO extends ProfileDTO {

    private boolean demoUser;
    private boolean twoFactor;


    @Override
    public void setDemoUser(boolean demoUser) {
        this.demoUser = demoUser;
        super.setDemoUser(demoUser);
    }

    @Override
    public void setTwoFactor(boolean twoFactor) {
        this.twoFactor = twoFactor;
        super.setTwoFactor(twoFactor);
    }
}
