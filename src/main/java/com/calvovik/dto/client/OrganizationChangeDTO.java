/*
 * Carries an organization id with three flags marking whether a user was added, a user was
 * removed, or privileges changed, and can be sent as a user message payload.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class OrganizationChangeDTO extends AbstractDTO implements UserMessagePayload, UmqValue {

    private String orgId;
    private boolean userAdd;
    private boolean userRemove;
    private boolean privilegeChange;

}
