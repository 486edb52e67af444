/*
 * Stores a user's password under that username.
 */
package com.calvovik.android.auth;

public interface PasswordCache {
    void cachePassword(String username, String password);
}
