/*
 * Makes FieldDTO parcelable so field definitions can travel through Android Parcels. writeToParcel
 * and the Parcel constructor handle the same properties in the same order. Booleans travel as
 * single bytes, enums as ordinals or -1 for null, and lists and the rename map use Parcel's own
 * helpers. CREATOR rebuilds instances through that constructor.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovik.dto.client.FieldDTO;

public class Field extends FieldDTO implements Parcelable {

    public static final Creator<Field> CREATOR = new Creator<Field>() {
        @Override
        public Field createFromParcel(Parcel source) {return new Field(source);}

        @Override
        public Field[] newArray(int size) {return new Field[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeInt(getSearchOrdinal());
        dest.writeString(getName());

        // Enums are written as ordinals, with -1 meaning null, so reordering FieldType or
        // FieldDataType constants changes which constant a stored number reads back as.
        dest.writeInt(getFieldType() == null ? -1 : getFieldType().ordinal());
        dest.writeInt(getFieldDataType() == null ? -1 : getFieldDataType().ordinal());

        dest.writeString(getMetricId());
        dest.writeByte((byte) (isHasList() ? 1 : 0));
        dest.writeString(getEntityListId());
        dest.writeStringList(getList());
        dest.writeString(getFormat());
        dest.writeByte((byte) (isCurrency() ? 1 : 0));
        dest.writeByte((byte) (isPercent() ? 1 : 0));
        dest.writeInt(getDecimals());
        dest.writeString(getDateFormat());

        dest.writeByte((byte) (isFilterable() ? 1 : 0));
        dest.writeByte((byte) (isReportable() ? 1 : 0));
        dest.writeByte((byte) (isMetricEditable() ? 1 : 0));
        dest.writeByte((byte) (isDeletable() ? 1 : 0));
        dest.writeByte((byte) (isIncompatibleDataType() ? 1 : 0));

        // Written with writeMap so that readHashMap in the constructor can read it back at the
        // same position.
        dest.writeMap(getValueRenameMap());

        dest.writeString(getViewFieldId());

        dest.writeString(getDescription());
        dest.writeString(getItemTypeId());

        dest.writeInt(getOrder());
        dest.writeByte((byte) (isHiddenForUser() ? 1 : 0));
        dest.writeInt(getMaxListOptionId());
        dest.writeByte((byte) (isDateIsDefaultNow() ? 1 : 0));
    }

    /**
     * No-argument constructor for building a field directly instead of from a Parcel.
     */
    public Field() {}

    /**
     * Must read values in exactly the order writeToParcel wrote them. A new property has to go in
     * at the same position in both methods, or every later read picks up the wrong value.
     */
    protected Field(Parcel in) {
        setId(in.readString());
        setSearchOrdinal(in.readInt());
        setName(in.readString());

        int tmpFieldType = in.readInt();
        // A stored 2 becomes FieldType.values()[2], and -1 becomes null.
        setFieldType(tmpFieldType == -1 ? null : FieldType.values()[tmpFieldType]);

        int tmpFieldDataType = in.readInt();
        setFieldDataType(tmpFieldDataType == -1 ? null : FieldDataType.values()[tmpFieldDataType]);

        setMetricId(in.readString());
        // Any non-zero byte reads as true, matching the 1 or 0 written for each boolean.
        setHasList(in.readByte() != 0);
        setEntityListId(in.readString());
        setList(in.createStringArrayList());
        setFormat(in.readString());
        setCurrency(in.readByte() != 0);
        setPercent(in.readByte() != 0);
        setDecimals(in.readInt());
        setDateFormat(in.readString());

        setFilterable(in.readByte() != 0);
        setReportable(in.readByte() != 0);
        setMetricEditable(in.readByte() != 0);
        setDeletable(in.readByte() != 0);
        setIncompatibleDataType(in.readByte() != 0);

        setValueRenameMap(in.readHashMap(String.class.getClassLoader()));

        setViewFieldId(in.readString());

        setDescription(in.readString());
        setItemTypeId(in.readString());

        setOrder(in.readInt());
        setHiddenForUser(in.readByte() != 0);
        setMaxListOptionId(in.readInt());
        setDateIsDefaultNow(in.readByte() != 0);
    }
}
