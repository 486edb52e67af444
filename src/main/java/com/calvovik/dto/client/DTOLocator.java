package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IDataTransferObject;
import com.calvovik.dto.client.interfaces.ILocator;

/**
 * Points to a DTO by its class and an id of any type.
 */
public class DTOLocator implements ILocator<Class<? extends IDataTransferObject>,Object>
{
    Object id;
    Class<? extends IDataTransferObject> klass;

    public Object getId()
    {
        return id;
    }

    public Class<? extends IDataTransferObject> getType()
    {
        return klass;
    }

    /**
     * Prints the class name, a colon and the id, for example com.example.Foo:42; klass must be
     * set.
     */
    @Override
    public String toString()
    {
        return this.klass.getName() + ":" + this.id;
    }

    /**
     * Equal only when both type and id match; the other locator's type and id must be non-null.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof DTOLocator)
        {
            DTOLocator other = (DTOLocator) obj;
            if(other.getType().equals(this.getType()) && other.getId().equals(this.getId()))
                return true;
        }
        return false;
    }

    /**
     * Hashes by id alone, which stays consistent with equals because equal locators share an id.
     * Ids that are equal across different classes share a hash. The id must be non-null.
     */
    @Override
    public int hashCode()
    {
        return this.getId().hashCode();
    }
}
