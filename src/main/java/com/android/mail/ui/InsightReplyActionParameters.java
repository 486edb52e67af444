/*
 * Carries a message id and an insight id through a Parcel, so the pair can travel inside an Intent
 * or a Bundle.
 */
package com.android.mail.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a reply picked from an insight's actions is for: the message and the insight.
 */
public class InsightReplyActionParameters implements Parcelable {
    public final long messageId;
    public final long insightId;

    public InsightReplyActionParameters(long messageId, long insightId) {
        this.messageId = messageId;
        this.insightId = insightId;
    }

    /**
     * Reads the two longs in the same order writeToParcel writes them, message id first. Changing
     * the order on only one side would swap the ids.
     */
    private InsightReplyActionParameters(Parcel in) {
        messageId = in.readLong();
        insightId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(messageId);
        dest.writeLong(insightId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static field under this exact name to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<InsightReplyActionParameters> CREATOR =
            new Creator<InsightReplyActionParameters>() {
                @Override
                public InsightReplyActionParameters createFromParcel(Parcel in) {
                    return new InsightReplyActionParameters(in);
                }

                @Override
                public InsightReplyActionParameters[] newArray(int size) {
                    return new InsightReplyActionParameters[size];
                }
            };
}
