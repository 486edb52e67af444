/*
 * Shows how one source contributes events to a list member, with a contribution type, a display
 * name and a profile.
 */
package com.calvovik.dto.client;

public class EventContributionViewDTO {

    /**
     * Each type carries a rank and a label: All ranks 2, Locked and Blacklisted share rank 1, and
     * None ranks 0.
     */
    public enum ContributionType {
        All(2, "Shared"),
        None(0, "Hidden"),
        Locked(1, "Unshared"),
        Blacklisted(1, "Blacklisted");

        private int prevalenceOrder;
        private String friendlyName;

        private ContributionType(int prevalenceOrder, String friendlyName) {
            this.prevalenceOrder = prevalenceOrder;
            this.friendlyName = friendlyName;
        }
    }

    private String displayName;

    private String profileId;

    private ContributionType contributionType;

    private String sourceKeyId;

    private String destinationEntityListMemberId;
}
