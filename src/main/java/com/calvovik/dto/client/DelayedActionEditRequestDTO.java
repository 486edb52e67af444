package com.calvovik.dto.client;

/**
 * Pairs the identifier of a delayed action with its new send-later settings; both are supplied
 * through setters only.
 */
public class DelayedActionEditRequestDTO
{
    private DelayedActionIdentifierDTO identifierDTO;
    private ActionSendLaterDTO sendLaterDTO;

    public void setIdentifierDTO( final DelayedActionIdentifierDTO identifierDTO )
    {
        this.identifierDTO = identifierDTO;
    }

    public void setSendLaterDTO( final ActionSendLaterDTO sendLaterDTO )
    {
        this.sendLaterDTO = sendLaterDTO;
    }
}
