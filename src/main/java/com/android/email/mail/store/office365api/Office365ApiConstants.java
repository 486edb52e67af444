/*
 * Non-instantiable holder of a source-only annotation that leaves no trace at runtime.
 */
package com.android.email.mail.store.office365api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Office365ApiConstants {
    private Office365ApiConstants() { }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CalendarResponse {}
}
