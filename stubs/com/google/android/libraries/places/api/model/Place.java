// Stand-in for the Places SDK place (see stubs/.../places/api/Places.java): the id, name and
// address the code reads and builds.
package com.google.android.libraries.places.api.model;

public final class Place {
    /**
     * Only three fields, where the SDK's Place.Field has many more, such as LAT_LNG.
     */
    public enum Field { ID, NAME, ADDRESS }

    private final String mId;
    private final String mName;
    private final String mAddress;

    private Place(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mAddress = builder.mAddress;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public static final class Builder {
        private String mId;
        private String mName;
        private String mAddress;

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
