/*
 * Pairs a property type with its string value for the edit screen's sections. Equality and hash
 * code cover both fields and tolerate nulls, which the save delta's list membership checks and
 * list comparisons rely on.
 */
package com.calvovik.android.crm.editcontact;

class EditableProperty {
    public enum Type {
        NAME, EMAIL, PHONE, TITLE, ADDRESS, COMPANY
    }

    private Type mType;
    private String mValue;

    EditableProperty(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a subclass instance never equals a base instance.
        if (o == null || EditableProperty.class != o.getClass()) {
            return false;
        }

        EditableProperty that = (EditableProperty) o;

        if (mType != that.mType) {
            return false;
        }
        if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = mType != null ? mType.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }
}
