/*
 * Describes a share aimed at one target: a profile, team, email address or integration, with
 * invite text, an admin flag and a workflow status. A new stub starts as non-admin and Unsaved.
 * Two stubs are equal when their types match and the one target field for that type is equal.
 * Stubs that differ only in message, status or admin flag therefore collapse in sets.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.List;

public class SharingStubDTO extends AbstractDTO implements UserMessagePayload {

    public enum TargetType {
        /**
         * Share with RIQ user
         */
        Profile,
        /**
         * Share with RIQ Team
         */
        Team,

        Email,

        Integration
    }

    public enum SharingStatus {
        Unsaved,
        Pending,
        Active,
        Removed;
    }

    private String inviteMessage;
    private TargetType targetType;
    private boolean admin;
    private String targetObjectEmail;
    private String targetObjectName;
    private String targetObjectProfileId;
    private List<String> targetObjectUserIds;
    private String imageUrl;
    private boolean suggested;

    //if the share's target is a team, that team
    private TeamDTO targetObjectTeam;

    /**
     * status to figure out where in the workflow this is
     */
    private SharingStatus status;

    private IntegrationAppInstanceDTO targetObjectIntegration;

    /**
     * Goes through the setters, so each new stub starts with admin false and status Unsaved.
     */
    public SharingStubDTO() {
        this.setAdmin(false);
        this.setStatus(SharingStatus.Unsaved);
    }


    public TeamDTO getTargetObjectTeam() {
        return targetObjectTeam;
    }

    public IntegrationAppInstanceDTO getTargetObjectIntegration() {
        return targetObjectIntegration;
    }


    public TargetType getTargetType() {
        return targetType;
    }

    public void setStatus(SharingStatus status) {
        this.status = status;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getTargetObjectProfileId() {
        return targetObjectProfileId;
    }

    public String getTargetObjectEmail() {
        return targetObjectEmail;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SharingStubDTO)) {
            return false;
        }
        SharingStubDTO stub = (SharingStubDTO) other;

        // The argument must have a targetType: a null type there throws NullPointerException,
        // while a null type on this side gives false.
        if (!stub.getTargetType().equals(this.getTargetType())) {
            return false;
        }

        // Compares only the target field that matches the type. For example, two Email stubs with
        // the same targetObjectEmail are equal even if their profile ids differ. That field must
        // be non-null on the argument.
        switch (this.getTargetType()) {
            case Profile:
                return stub.getTargetObjectProfileId().equals(this.getTargetObjectProfileId());
            case Email:
                return stub.getTargetObjectEmail().equals(this.getTargetObjectEmail());
            case Team:
                return stub.getTargetObjectTeam().equals(this.getTargetObjectTeam());
            case Integration:
                return stub.getTargetObjectIntegration().equals(this.getTargetObjectIntegration());
            default:
                return super.equals(other);
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals by XOR-ing the type's hash with the hash of the same target field, so
        // stubs that are equal hash alike; a null type or a null target field throws
        // NullPointerException.
        switch (this.getTargetType()) {
            case Profile:
                return this.getTargetType().hashCode() ^ this.getTargetObjectProfileId().hashCode();
            case Email:
                return this.getTargetType().hashCode() ^ this.getTargetObjectEmail().hashCode();
            case Team:
                return this.getTargetType().hashCode() ^ this.getTargetObjectTeam().hashCode();
            case Integration:
                return this.getTargetType().hashCode() ^ this.getTargetObjectIntegration().hashCode();
            default:
                return super.hashCode();
        }
    }

}
