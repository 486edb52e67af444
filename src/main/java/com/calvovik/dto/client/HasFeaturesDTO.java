/*
 * Holds the string true, the value that marks a feature flag as on.
 */
package com.calvovik.dto.client;

public interface HasFeaturesDTO {
    public static final String FEATURE_ON_FLAG = "true";
}
