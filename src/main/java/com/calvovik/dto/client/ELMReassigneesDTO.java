package com.calvovik.dto.client;

import java.util.List;

/**
 * For one list member, holds the related persons and the list's collaborators, and declares a
 * fixed serialization version.
 */
public class ELMReassigneesDTO extends AbstractDTO
{
    private static final long serialVersionUID = 7439324354660352874L;

    private String listId;
    private String memberId;

    private List<PersonDTO> personsInRelationship;
    private List<UserPickerViewDTO> collaboratorsOnList;

}
