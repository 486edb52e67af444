/*
 * Lets views ask the host whether the navigation drawer is in use.
 */
package com.android.mail.ui;

/**
 * The navigation drawer of the mail screen.
 */
public interface DrawerController {
    boolean isDrawerEnabled();
}
