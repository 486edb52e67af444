/*
 * Holds the identifying and display details of a list element that acts as a card parent, with
 * value semantics built on a subset of those details. equals, hashCode and toString all use
 * exactly id, elmName, listName and listType. The status, list id and revenue fields never affect
 * equality or hashing, so two instances that differ only in those fields count as one key in a
 * hash set or map.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.CardParent;

public class ElmCardParent implements CardParent {

    private String id;
    private String elmName;
    private String listName;
    private EntityListDTO.ItemType listType;
    private String decodedStatusFieldValue;
    private String statusFieldId;
    private String listId;
    private String revenueFieldId;
    private String revenueFieldName;
    private String revenueFieldFormat;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ElmCardParent that = (ElmCardParent) o;
        // Each string comparison treats two nulls as equal and a null against a non-null as
        // unequal; listType is an enum, so the final == check is enough.
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (elmName != null ? !elmName.equals(that.elmName) : that.elmName != null) {
            return false;
        }
        if (listName != null ? !listName.equals(that.listName) : that.listName != null) {
            return false;
        }
        return listType == that.listType;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (elmName != null ? elmName.hashCode() : 0);
        result = 31 * result + (listName != null ? listName.hashCode() : 0);
        result = 31 * result + (listType != null ? listType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ElmCardParent{" +
                "id='" + id + '\'' +
                ", elmName='" + elmName + '\'' +
                ", listName='" + listName + '\'' +
                ", listType=" + listType +
                '}';
    }
}
