package com.calvovik.dto.client;

/**
 * Identifies one delayed action by source id, event identifier and target time. The constructor is
 * empty, so all three values are supplied through setters afterwards.
 */
public class DelayedActionIdentifierDTO
{
    private String dsId;
    private String uniqueEventIdentifier;
    /**
     * Stays 0 until setTargetTime is called.
     */
    private long targetTime;

    public DelayedActionIdentifierDTO()
    {
    }

    public void setDsId( final String dsId )
    {
        this.dsId = dsId;
    }

    public void setUniqueEventIdentifier( final String uniqueEventIdentifier )
    {
        this.uniqueEventIdentifier = uniqueEventIdentifier;
    }

    public void setTargetTime( final long targetTime )
    {
        this.targetTime = targetTime;
    }

    /**
     * Quotes the two string fields, so a null one prints as 'null' in quotes, while targetTime
     * prints bare.
     */
    @Override
    public String toString()
    {
        return "DelayedActionIdentifierDTO{" + "dsId='" + dsId + '\'' + ", uniqueEventIdentifier='" + uniqueEventIdentifier + '\'' +
               ", targetTime=" + targetTime + '}';
    }
}
