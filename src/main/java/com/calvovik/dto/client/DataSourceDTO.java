/*
 * Describes one connected data source: its current and last status, categories, run counters,
 * display name, URI, owner and a list of key/value properties. getProperties finds properties by
 * key, ignoring case. getPropertyValue builds on it and returns the first match's value.
 * setProperties replaces the contents of the existing list, not the list itself.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataSourceDTO extends AbstractDTO implements UserMessagePayload, UmqValue
{
    private DataSourceStatus status;

    private DataSourceStatus lastStatus;

    private boolean isPrimary;

    private boolean demo;

    private List<DataSourceTypeDTO.DataSourceCategory> categories;
    
    private List<String> emailAliases;

    private Date lastRunTime;

    private String lastRunResult;

    private int createdEntities;

    private int curRunEntities;

    private int createdEvents;

    private int curRunEvents;

    private String displayName;

    private String uri;

    private String userId;

    private String iconUrl;

    protected List<PropertyDTO> properties = new ArrayList<PropertyDTO>();

    public DataSourceDTO.DataSourceStatus getStatus()
    {
        return this.status;
    }

    public void setStatus( final DataSourceStatus status )
    {
        this.status = status;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName( final String displayName )
    {
        this.displayName = displayName;
    }

    /**
     * Returns null both when no property has the key and when the first match's value is null.
     * With duplicate keys, only the first in list order counts.
     */
    public String getPropertyValue( final String key )
    {
        List<PropertyDTO> list = getProperties( key );
        if( list.isEmpty() == false )
        {
            return list.get( 0 ).getValue();
        }
        return null;
    }

    /**
     * Builds a new list on each call, so edits to the result leave the DTO unchanged. Properties
     * with a null key are skipped, and a null key argument matches nothing, since
     * equalsIgnoreCase(null) is false. For example, key host matches HOST and Host.
     */
    public List<PropertyDTO> getProperties( final String key )
    {
        List<PropertyDTO> count = new ArrayList<PropertyDTO>();
        for( PropertyDTO p : properties )
        {
            if( p.getKey() != null && p.getKey().equalsIgnoreCase( key ) )
            {
                count.add( p );
            }
        }
        return count;
    }

    /**
     * Clears, then copies, so the field keeps its list instance; a null argument throws only after
     * the clear has already emptied the list.
     */
    public void setProperties( final List<PropertyDTO> list )
    {
        this.properties.clear();
        this.properties.addAll( list );
    }

    public String getUri()
    {
        return this.uri;
    }

    public void setUri( final String uri )
    {
        this.uri = uri;
    }

    /**
     * Each status carries display text. PENDING and PROCESSING both show Processing..., and
     * DISABLED shows Archived.
     */
    public enum DataSourceStatus
    {
        PENDING( "Processing..." ),
        PROCESSING( "Processing..." ),
        ACTIVE( "Active" ),
        NEEDSATTENTION( "Needs Attention" ),
        DISABLED( "Archived" ),
        INITIALIZING( "Initializing" ),
        DELETED( "Deleted" ),
        IDLE_STREAMING( "Streaming" );

        private String prettyStatus;

        private DataSourceStatus( String prettyStatus )
        {
            this.prettyStatus = prettyStatus;
        }
    }

}
