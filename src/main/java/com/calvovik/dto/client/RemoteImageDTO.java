package com.calvovik.dto.client;

import com.calvovik.dto.client.utils.StringUtil;

public class RemoteImageDTO {

    public enum Status {
        DELETED, PRIMARY, SECONDARY, RECOMMENDED
    }

    public enum Size {
        Large, Medium, Small
    }

    /**
     * This class does not implement Serializable, so this field has no effect on its own.
     */
    private static final long serialVersionUID = 3099336461862846201L;

    private String sourceUrl;
    private boolean defaultImage;
    private Size size;
    private Status status;

    public String getSourceUrl() {
        return sourceUrl;
    }

    public Size getSize() {
        return size;
    }

    /**
     * Equality doesnt mean actual property equality because there isnt anything unique besides the url, this equals is just to prevent dups in Sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RemoteImageDTO) {
            RemoteImageDTO other = (RemoteImageDTO) obj;
            return StringUtil.equals(other.getSourceUrl(), this.getSourceUrl());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null URL hashes to 0, which matches equals treating two null URLs as equal.
        if (this.getSourceUrl() == null) return 0;
        return this.getSourceUrl().hashCode();
    }

}
