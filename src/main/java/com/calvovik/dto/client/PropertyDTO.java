/*
 * Models a key/value property with a string metadata map and a default order. The order sorts
 * known key kinds in a fixed sequence, then compares values. Equality and hashing use only key and
 * value. The primary and inactive flags are read from the metadata map on each call.
 */
package com.calvovik.dto.client;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A real-world property (attribute/value pair).
 */
public class PropertyDTO {

    /**
     * The different property types that exist.
     * This enum exists only so that we can
     * do some light weight sorting of properties.
     */
    public enum PropertyType {
        NAME,
        EMAIL,
        PHONE,
        ADDRESS;

        /**
         * Scans values() in declaration order and returns the first constant whose name matches
         * key ignoring case, so "phone" and "PHONE" both give PHONE; an unknown or null key gives
         * null.
         */
        public static PropertyType tryCreate(String key) {
            for (int i = 0; i < PropertyType.values().length; ++i) {
                if (PropertyType.values()[i].name().equalsIgnoreCase(key))
                    return PropertyType.values()[i];
            }

            return null;
        }
    }

    ;

    /**
     * Orders by key through keyComparator, then by value when the keys tie; a null key or a null
     * value in a compared pair throws NullPointerException.
     */
    public static final transient Comparator<PropertyDTO> defaultComparator = new Comparator<PropertyDTO>() {
        @Override
        public int compare(PropertyDTO p1, PropertyDTO p2) {
            if (PropertyDTO.keyComparator.compare(p1.getKey(), p2.getKey()) == 0) {
                return p1.getValue().compareTo(p2.getValue());
            }

            return PropertyDTO.keyComparator.compare(p1.getKey(), p2.getKey());
        }
    };

    private static Comparator<String> keyComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            if (o1.equals(o2)) {
                return 0;
            }

            // When both keys name a PropertyType, enum order wins over spelling: "address" against
            // "name" puts NAME first, even though "address" sorts first as text.
            PropertyType key1 = PropertyType.tryCreate(o1);
            PropertyType key2 = PropertyType.tryCreate(o2);

            if (key1 != null && key2 != null) {
                return key1.compareTo(key2);
            }

            // If either key is not a known type, plain case-sensitive String order applies, for
            // example "name" before "website".
            return (o1.compareTo(o2));
        }
    };

    private String key;
    private String value;
    /**
     * Set to the construction time; no method here reads or changes it.
     */
    private Date lastUpdated = new Date();
    private Map<String, String> metadata = new HashMap<String, String>();

    public PropertyDTO() {
    }

    public PropertyDTO(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns meta data based on the key provided
     *
     * @param key
     * @return
     */
    public String getMetaData(String key) {
        return getMetadata().get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PropertyDTO))
            return false;

        PropertyDTO that = (PropertyDTO) o;

        if (key != null ? !key.equals(that.key) : that.key != null)
            return false;

        if (value != null ? !value.equals(that.value) : that.value != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;

        result = 31 * result + (value != null ? value.hashCode() : 0);

        return result;
    }

    public boolean isInactive() {
        // A missing entry means false; otherwise Boolean.parseBoolean yields true only for "true"
        // in any case, so "yes" or "1" read as false.
        return getMetadata().get("inactive") == null ? false : Boolean.parseBoolean(getMetadata().get("inactive"));
    }

    public boolean isPrimary() {
        return getMetadata().get("primary") == null ? false : Boolean.parseBoolean(getMetadata().get("primary"));
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "PropertyDTO{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", metadata=" + metadata +
                '}';
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

}
