/*
 * Keeps a single process-wide static map from each Message to its last known sharing state, which
 * UpdateShareSettingsTask writes after a successful server update. Lookups depend on Message
 * equality, and an unknown message gives null.
 */
package com.calvovik.android.crm.share;

import com.android.mail.providers.Message;
import com.calvovik.android.data.network.dto.SharingMarkerState;

import java.util.HashMap;

/**
 * Holds the sharing marker state of each message.
 */
public class SharingStatus {
  private static HashMap<Message, SharingMarkerState> mMessageSharingState = new HashMap<Message, SharingMarkerState>();

  public static SharingMarkerState getMessageShareState(Message message) {
    return mMessageSharingState.get(message);
  }

  /**
   * Maps true to ON and false to OFF.
   */
  public static void setMessageSharingState(Message message, boolean isSharing) {
    if (isSharing) {
      mMessageSharingState.put(message, SharingMarkerState.ON);
    } else {
      mMessageSharingState.put(message, SharingMarkerState.OFF);
    }
  }

  public static void setMessageSharingState(Message message, SharingMarkerState markerState) {
    mMessageSharingState.put(message, markerState);
  }

  public static void clear() {
    mMessageSharingState.clear();
  }
}
