/*
 * Models a contact as a flat list of keyed PropertyDTO entries, plus images, events, scores and
 * address book details. Named values such as name, phone and email are resolved by
 * getBestPropertyValue. It tries getPrimaryPropertyValue, then getFirstActivePropertyValue, then
 * getFirstPropertyValue, and each of these reads getProperties(key). That call filters by key
 * ignoring case and sorts by defaultPropertyCompare, highest precedence first. addProperty is the
 * only method shown that changes the list, and it clears the cached pretty description. People
 * sort by their resolved name.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.constants.client.PropertyType;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;
import com.calvovik.dto.client.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonDTO extends AbstractDTO implements HasRemoteImagesDTO, Comparable<PersonDTO>, Serializable, UserMessagePayload, UmqValue {

    public static interface PersonValidator {
    }

    public static class DefaultPersonValidator implements PersonValidator {
        private String lastInValidReasonMsg = "";
    }

    /**
     * A single shared validator instance; PersonValidator declares no methods.
     */
    public static final DefaultPersonValidator DEFAULT_VALIDATOR = new DefaultPersonValidator();

    /**
     * Compares two properties by precedence: primary, then active, then source type, then value.
     *
     * @param prop1 the first property to compare
     * @param prop2 the second property to compare
     * @return positive if prop1 has higher precedence, negative if prop2 has higher precedence
     */
    public static int defaultPropertyCompare(PropertyDTO prop1, PropertyDTO prop2) {
        // The primary property ranks higher than the non-primary one.
        if (prop1.isPrimary() && !prop2.isPrimary())
            return 1;
        if (!prop1.isPrimary() && prop2.isPrimary())
            return -1;

        // careful here as reverse logic of above -- /active/ properties rank higher.
        if (prop1.isInactive() && !prop2.isInactive())
            return -1;
        if (!prop1.isInactive() && prop2.isInactive())
            return 1;

        // A lower type rank means higher precedence under this compare, and getProperties sorts in
        // descending order.
        final int val1 = getPropertyTypeValue(prop1);
        // Example: a property whose "stype" is at index 0 of its key's list scores 0. A property
        // with a type not listed for its key scores 98, so the first returns 1 and ranks above it.
        final int val2 = getPropertyTypeValue(prop2);
        if (val1 < val2)
            return 1;
        if (val1 > val2)
            return -1;

        // Reached only when both properties agree on primary, active and type rank.
        final String v1 = prop1.getValue();
        final String v2 = prop2.getValue();

        // same property type -- a present value ranks above a missing one
        if (v1 != null && v2 == null)
            return 1;
        if (v1 == null && v2 != null)
            return -1;

        // When both values are present they compare by lowercase text. In the descending sort from
        // getProperties, "bob" therefore comes before "Alice", because "bob" is greater than
        // "alice".
        return StringUtil.emptyOrValue(v1).toLowerCase().compareTo(StringUtil.emptyOrValue(v2).toLowerCase());
    }

    /**
     * Ranks a property by its "stype" metadata entry. No entry gives 99, which is the lowest
     * precedence. A type listed for the property's key gives its index in that list. Any other
     * type gives 98, so it still ranks above an untyped property.
     */
    private static int getPropertyTypeValue(PropertyDTO prop) {
        final String sType = (String) prop.getMetadata().get("stype");
        if (sType == null) {
            return 99;
        }
        final List<String> types = PropertyType.DO_NOT_MODIFY_ME_HAS_SOURCE_TYPE.get(prop.getKey());
        if (types != null && types.contains(sType)) {
            return types.indexOf(sType);
        } else {
            return 98;
        }
    }

    /**
     * Adapts defaultPropertyCompare to a Comparator; getProperties wraps the shared instance in
     * reverseOrder.
     */
    public static class DefaultPropCompare<T extends PropertyDTO> implements Comparator<T> {
        @Override
        public int compare(T arg0, T arg1) {
            return defaultPropertyCompare(arg0, arg1);
        }
    }

    public static final transient Comparator<PropertyDTO> defaultPropCompare = new DefaultPropCompare<PropertyDTO>();

    /**
     * Transient, so Java serialization skips it and it starts empty in a fresh instance.
     */
    private final transient Set<EventDTO> events = new HashSet<EventDTO>();
    Set<String> entityKeyIds = new HashSet<String>();
    List<PropertyDTO> properties = new ArrayList<PropertyDTO>();
    List<ExperienceDTO> experiences = new ArrayList<ExperienceDTO>();
    private int state;
    private long lastModified;
    private List<FutureCalendarEventDTO> upcomingEvents;
    private List<TaskDTO> upcomingFollowups;
    private Double realPersonScore;
    private List<RemoteImageDTO> remoteImages = new ArrayList<RemoteImageDTO>();
    private Set<RemoteImageDTO> deletedRemoteImages = new HashSet<RemoteImageDTO>();
    private Set<PropertyDTO> deletedProperties = new HashSet<PropertyDTO>();

    String imgSmallUrl;
    String imgMedUrl;
    String imgLgUrl;

    private Double personImportanceScore;
    /**
     * Filled lazily by getPrettyDescriptionCached and reset by clearDescriptionCache; prettyDesc2
     * is only ever reset in this class.
     */
    private transient String prettyDesc1 = null;
    private transient String prettyDesc2 = null;

    private String matchedPropertyValue;
    private String matchedPropertyKey;

    private String addressBookName;
    private String addressBookId;

    private String contactMergeSuggestionId;
    private Long lastInteractionTime;
    private String lastInteractionType;
    private boolean syncRequested;
    private boolean currentUser;
    private boolean myPrivateContact;
    private boolean unmergeCandidate;


    /**
     * The JsonIgnore getters are derived from properties, so they are not written as separate JSON
     * fields.
     */
    @JsonIgnore
    public String getName() {
        return getBestPropertyValue("name");
    }

    @JsonIgnore
    public String getPhone() {
        return getBestPropertyValue("phone");
    }

    @JsonIgnore
    public String getEmail() {
        return getBestPropertyValue("email");
    }

    @Override
    public int compareTo(PersonDTO other) {
        final String n1 = getName();
        final String n2 = other.getName();

        // A null name sorts after any non-null name. Two null names compare as equal.
        if (n1 == null && n2 == null) return 0;
        if (n1 == null && n2 != null) return 1;
        if (n1 != null && n2 == null) return -1;

        // Trimming and ignoring case means " bob" and "Bob" compare equal, and "alice" sorts
        // before "Bob".
        return String.CASE_INSENSITIVE_ORDER.compare(n1.trim(), n2.trim());
    }

    @JsonIgnore
    public String getPrettyDescription() {
        // Fallback order is name, then matched property value, then email, then phone. Each step
        // is tried only if the earlier ones are null or empty, and the result is "" when all of
        // them are.
        if (getName() != null && (!"".equals(getName()))) {
            return getName();
        }
        if (!StringUtil.isNullOrEmpty(getMatchedPropertyValue())) {
            return getMatchedPropertyValue();
        }
        if (getEmail() != null && (!"".equals(getEmail()))) {
            return getEmail();
        }
        if (getPhone() != null && (!"".equals(getPhone()))) {
            return getPhone();
        }
        return "";
    }

    @JsonIgnore
    public String getPrettyDescriptionCached() {
        // getPrettyDescription never returns null, so after the first call the cached value stays.
        // It is reset only through addProperty; edits made directly on the list from
        // getProperties() leave a stale description.
        if (prettyDesc1 != null) return prettyDesc1;
        prettyDesc1 = getPrettyDescription();
        return prettyDesc1;
    }

    private void clearDescriptionCache() {
        this.prettyDesc1 = null;
        this.prettyDesc2 = null;
    }

    public int getState() {
        return state;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getImgLgUrl() {
        return imgLgUrl;
    }

    public void setImgLgUrl(String imgLgUrl) {
        this.imgLgUrl = imgLgUrl;
    }

    public String getImgMedUrl() {
        return imgMedUrl;
    }

    public void setImgMedUrl(String imgMedUrl) {
        this.imgMedUrl = imgMedUrl;
    }

    public String getImgSmallUrl() {
        return imgSmallUrl;
    }

    public void setImgSmallUrl(String imgSmallUrl) {
        this.imgSmallUrl = imgSmallUrl;
    }

    public List<PropertyDTO> getProperties() {
        // Returns the live backing list, so changes made through it alter this person.
        return properties;
    }

    public String getFirstPropertyValue(String key) {
        // Takes the top-ranked property for the key whether or not it is active or primary.
        final PropertyDTO p = getFirstProperty(getProperties(key));
        return (p != null) ? p.getValue() : null;
    }
    public String getFirstActivePropertyValue(String key) {

        for (PropertyDTO property : getProperties(key)) {
            final Map<String, ?> meta = property.getMetadata();
            // A property counts as active when it has no metadata, or when its "inactive" entry is
            // anything other than the String "true".
            final boolean active = (meta == null) || !"true".equals(meta.get("inactive"));
            if (active) {
                return property.getValue();
            }
        }

        return null;
    }
    public String getPrimaryPropertyValue(String key) {
        for (PropertyDTO property : getProperties(key)) {
            final Map<String, ?> meta = property.getMetadata();
            final boolean active = (meta == null) || !"true".equals(meta.get("inactive"));
            // Primary requires metadata whose "primary" entry is the String "true". Missing
            // metadata means not primary.
            final boolean primary = (meta != null) && "true".equals(meta.get("primary"));
            if (active && primary) {
                return property.getValue();
            }
        }
        return null;
    }

    public String getBestPropertyValue(String key) {
        // Example: property A is primary but inactive, and property B is active. The primary
        // lookup skips A, so B is returned. getFirstPropertyValue alone would return A, because
        // being primary ranks A first in the sort.
        final String primaryValue = getPrimaryPropertyValue(key);
        if (primaryValue != null) {
            return primaryValue;
        }
        final String firstActivePropertyValue = getFirstActivePropertyValue(key);
        if (firstActivePropertyValue != null) {
            return firstActivePropertyValue;
        }
        return getFirstPropertyValue(key);
    }

    public static <T extends PropertyDTO> T getFirstProperty(List<T> properties) {
        // Returns the first element in iteration order, or null for an empty list.
        for (T p : properties) {
            return p;
        }
        return null;
    }

    /**
     * Key match ignores case, and the result is a new list. The sort is descending by
     * defaultPropertyCompare, so the highest-precedence property comes first.
     */
    public List<PropertyDTO> getProperties(String key) {
        // Properties with a null key are skipped. A null key argument also matches nothing,
        // because equalsIgnoreCase(null) is false.
        final List<PropertyDTO> propertiesToReturn = new ArrayList<PropertyDTO>();
        for (PropertyDTO p : properties) {
            if (p.getKey() != null && p.getKey().equalsIgnoreCase(key)) {
                propertiesToReturn.add(p);
            }
        }

        // Reversing the comparator puts the property that defaultPropertyCompare ranks highest at
        // index 0.
        Collections.sort(propertiesToReturn, Collections.reverseOrder(defaultPropCompare));
        return propertiesToReturn;
    }

    public PropertyDTO addProperty(String key, String value) {
        // A null key or value adds nothing and returns null.
        if (key == null || value == null) {
            return null;
        }
        PropertyDTO property = new PropertyDTO();
        property.setKey(key);
        property.setValue(value);
        // Duplicates are judged by PropertyDTO.equals. On a match, the existing instance is
        // returned and the new one is discarded.
        if (!properties.contains(property)) {
            properties.add(property);
        } else {
            property = properties.get(properties.indexOf(property));
        }
        // The cache is cleared even when nothing was added.
        clearDescriptionCache();
        return property;
    }

    public String getMatchedPropertyValue() {
        return matchedPropertyValue;
    }

    public String getAddressBookId() {
        return addressBookId;
    }

    public void setAddressBookId(String addressBookId) {
        this.addressBookId = addressBookId;
    }

    public List<RemoteImageDTO> getRemoteImages() {
        return remoteImages;
    }

    @Override
    public String toString() {
        // Lists the id followed by every property in stored order, not in precedence order.
        String result = "Person Id : " + this.getId();
        for (PropertyDTO property : this.getProperties()) {
            result = result + " " + property;
        }
        return result;
    }

}
