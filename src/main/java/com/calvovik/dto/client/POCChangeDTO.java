/*
 * Describes a change to one list's people, as a list of person ids to add and a list of person ids
 * to delete.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class POCChangeDTO extends AbstractDTO {

    private String elmId;
    private String listId;
    private List<String> personIdsToAdd = new ArrayList<String>();
    private List<String> personIdsToDelete = new ArrayList<String>();

    /**
     * Both lists start empty; each setter swaps in the caller's list as given, so later edits to
     * that list show here.
     */
    public void setPersonIdsToAdd(List<String> personIdsToAdd) {
        this.personIdsToAdd = personIdsToAdd;
    }

    public void setPersonIdsToDelete(List<String> personIdsToDelete) {
        this.personIdsToDelete = personIdsToDelete;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public void setElmId(String elmId) {
        this.elmId = elmId;
    }
}
