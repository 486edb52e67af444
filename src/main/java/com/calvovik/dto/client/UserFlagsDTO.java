/*
 * Per-user flag state: int bitmasks for general, migration, notification, onboarding and browser
 * onboarding flags, a labs list, per-organization migration maps, a snooze time and several
 * feature toggles. The list and maps start empty and non-null, so getMigrationOrgFlags returns a
 * usable map on a new instance.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFlagsDTO extends AbstractDTO {
    private static final long serialVersionUID = 1272791912732213994L;

    /**
     * Each int field packs up to 32 on/off flags as separate bits.
     */
    private int flagBits;
    private int migrationFlagBits;
    private int notificationFlagBits;
    private String iosTutorialVersion;
    private List<String> labs = new ArrayList<String>();
    private Map<String, Boolean> migrationOrgFlags = new HashMap<String, Boolean>();
    private Map<String, Boolean> migrationDeletedListsOrgFlags = new HashMap<String, Boolean>();
    private int moreUserFlagBits;
    private long snoozeTime;
    private int onBoardingFlagBits;
    private int onBoardingFlag2Bits;
    private boolean importEnabled;
    private int chromeOnboardingFlagBits;
    private boolean showChromeAwareness;
    private int numVisitsToListsWithMembers;
    private boolean hasList;
    private boolean eventDebugging;

    public int getMoreUserFlagBits() {
        return moreUserFlagBits;
    }

    public Map<String, Boolean> getMigrationOrgFlags() {
        return migrationOrgFlags;
    }
}
