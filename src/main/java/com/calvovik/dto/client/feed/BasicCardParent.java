/*
 * Identifies a card's parent by id and type and also carries a url. equals and hashCode use only
 * id and type, so parents that differ only in url are equal.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.interfaces.CardParent;

public class BasicCardParent implements CardParent {
    private String id;
    private Type type;
    private String url;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means an instance of any subclass never equals a
        // BasicCardParent.
        if (o == null || getClass() != o.getClass()) return false;

        BasicCardParent that = (BasicCardParent) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BasicCardParent{" +
               "id='" + id + '\'' +
               ", type=" + type +
               '}';
    }
}
