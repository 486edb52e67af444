/*
 * Namespace for two empty source-retained annotations, which exist only at compile time and are
 * absent from class files.
 */
package com.calvovik.android.data.network.dto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SalesforceSharingSettings {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SupportedSharingStatus {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SupportedEventIdType {
    }

}
