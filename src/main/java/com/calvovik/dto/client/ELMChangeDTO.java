/*
 * Describes one change to a list member, of type ADD, EDIT or DELETE. It carries the person ids to
 * retain and those before the change, field changes, play mode, company info and an auto-share
 * setting, and it can be sent as a message payload. The no-argument constructor delegates to the
 * three-argument one, giving null ids and type ADD. Collections start empty and fireEvents starts
 * true.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.DTOwithElmIds;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ELMChangeDTO extends AbstractDTO implements DTOwithElmIds, UserMessagePayload, UmqValue
{
    /**
     * Fixed serialization version id for this class.
     */
    private static final long serialVersionUID = -2577535711875205952L;

    private String listId;
    private String memberId;
    private String newName;
    private Set<String> personIdsToRetain = new HashSet<String>();
    private Set<String> personIdsBeforeChange = new HashSet<String>();
    /**
     * Both constructors overwrite this default with their type argument.
     */
    private Type type = Type.ADD;
    private EntityListMemberDTO.PlayMode playMode;
    private boolean isSinglePerson;
    private CompanyContactDTO companyInfo;
    private List<EntityListMemberFieldChangeDTO> fieldChanges = new ArrayList<EntityListMemberFieldChangeDTO>();
    /**
     * Boxed so it can stay null, which is distinct from both true and false.
     */
    private Boolean newAutoShare = null;

    private boolean fireEvents = true;

    /**
     * Sets only the list id, member id and type; every other field keeps its initial value.
     */
    public ELMChangeDTO( final String listId, final String memberId, final Type type )
    {
        this.listId = listId;
        this.memberId = memberId;
        this.type = type;
    }

    public ELMChangeDTO()
    {
        this( null, null, Type.ADD );
    }

    public enum Type
    {
        ADD,
        EDIT,
        DELETE
    }

    @Override
    public String toString()
    {
        return "ELMChangeDTO{" + "listId='" + listId + '\'' + ", memberId='" + memberId + '\'' +
               ", newName='" + newName + '\'' + ", personIdsToRetain=" + personIdsToRetain +
               ", personIdsBeforeChange=" + personIdsBeforeChange + ", type=" + type + ", playMode=" + playMode +
               ", isSinglePerson=" + isSinglePerson + ", companyInfo=" + companyInfo + ", fieldChanges=" +
               fieldChanges + ", newAutoShare=" + newAutoShare + ", fireEvents=" + fireEvents + '}';
    }
}
