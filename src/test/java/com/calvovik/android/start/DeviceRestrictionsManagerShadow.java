/*
 * Wraps the restrictions shadow so getApplicationRestrictions never returns null: the superclass's
 * bundle is passed through and a null becomes an empty one.
 */
package com.calvovik.android.start;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

/**
 * RestrictionsManager as a device answers it: with no managed restrictions set, an empty bundle
 * (Robolectric's own shadow answers null, which the application's start reads as a bundle).
 */
@Implements(RestrictionsManager.class)
public class DeviceRestrictionsManagerShadow extends ShadowRestrictionsManager {
    @Implementation
    @Override
    protected Bundle getApplicationRestrictions() {
        Bundle restrictions = super.getApplicationRestrictions();
        // A new Bundle on each null answer, so a caller that changes it does not alter later
        // answers.
        return restrictions != null ? restrictions : new Bundle();
    }
}
