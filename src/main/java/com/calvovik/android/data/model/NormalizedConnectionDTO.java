/*
 * Carries one connection entry: mailbox, name, a raw and a normalized score, short and long
 * rationales, and filter tags. It is Parcelable, and its only constructor is private and reads a
 * Parcel; CREATOR calls it to rebuild what writeToParcel wrote. Getters cover mailbox, name,
 * normalized score and both rationales.
 */
package com.calvovik.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class NormalizedConnectionDTO implements Parcelable {

    public static final Parcelable.Creator<NormalizedConnectionDTO> CREATOR
            = new Parcelable.Creator<NormalizedConnectionDTO>() {

        @Override
        public NormalizedConnectionDTO createFromParcel(Parcel source) {
            return new NormalizedConnectionDTO(source);
        }

        @Override
        public NormalizedConnectionDTO[] newArray(int size) {
            return new NormalizedConnectionDTO[size];
        }
    };

    private String mailbox;
    private String name;
    /**
     * rawScore and filterTags have no getters here, but both still go through the Parcel round
     * trip.
     */
    private double rawScore;
    private int normalizedScore;
    private String shortRationale;
    private String longRationale;
    private List<String> filterTags;


    /**
     * Reads mailbox, name, rawScore, normalizedScore, both rationales, then tags, the same order
     * writeToParcel writes them. Changing one side alone would misalign every later field.
     */
    private NormalizedConnectionDTO(Parcel in) {
        this.mailbox = in.readString();
        this.name = in.readString();
        this.rawScore = in.readDouble();
        this.normalizedScore = in.readInt();
        this.shortRationale = in.readString();
        this.longRationale = in.readString();
        this.filterTags = in.createStringArrayList();
    }

    public int getNormalizedScore() {
        return normalizedScore;
    }

    public String getShortRationale() {
        return shortRationale;
    }

    public String getLongRationale() {
        return longRationale;
    }

    public String getMailbox() {
        return mailbox;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flags are ignored and every field is written, nulls included, because writeString and
     * writeStringList can encode null for the reader to restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mailbox);
        dest.writeString(this.name);
        dest.writeDouble(this.rawScore);
        dest.writeInt(this.normalizedScore);
        dest.writeString(this.shortRationale);
        dest.writeString(this.longRationale);
        dest.writeStringList(this.filterTags);
    }
}
