/*
 * Three-valued sharing state: explicitly on, explicitly off, or not yet decided.
 */
package com.calvovik.android.data.network.dto;

public enum SharingMarkerState {

    ON,
    OFF,
    UNDECIDED;

}
