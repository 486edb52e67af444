/*
 * Carries a user's profile: identifiers, names and email addresses, boolean role and preference
 * flags, password state, an image and a flags object. Every method is a plain getter or setter
 * over one field, with no validation or copying. The object holds whatever values were last set,
 * and reference fields such as the email list are shared with callers. The id given to the
 * one-argument constructor goes to the inherited setId, apart from profileId and userId, which
 * have their own setters.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ProfileDTO extends AbstractDTO {

    /**
     * Creation time as a mutable Date; getCreated and setCreated pass the same instance in and
     * out, so a change made through either reference shows up in this object.
     */
    private Date created;

    protected String profileId;
    protected String userId;
    /**
     * Starts as an empty ArrayList, so getEmails returns a non-null list until setEmails stores
     * another value, which may be null.
     */
    protected List<String> emails = new ArrayList<String>();
    /**
     * No initializer, so it stays null until setVerifiedKeyIds is called, unlike emails.
     */
    protected Set<String> verifiedKeyIds;
    private boolean admin = false;
    private boolean adminDemoOrg = false;
    private boolean iQAdmin = false;
    private boolean employee = false;
    private boolean wantsFeedback = false;
    private boolean wantsUserMod = false;
    private boolean wantsSuggestions = false;
    private boolean wantsNewDashboard = false;
    private boolean hasPassword = false;
    /**
     * Declared without an initializer, so it starts false, like the flags above, by Java's default
     * for boolean fields.
     */
    private boolean iqReady;
    private boolean isTwoFactor = false;
    private boolean isDemoUser = false;
    private String userType;
    /**
     * Starts at 0; the setter stores any int, negatives included, with no range check.
     */
    private int passwordAge = 0;
    /**
     * A boxed Boolean rather than a boolean: it starts false, but setPasswordLockout accepts null,
     * and a caller that unboxes a null result of getPasswordLockout gets a NullPointerException.
     */
    private Boolean passwordLockout = false;
    private String firstname;
    private String lastname;
    private String email;
    private String fullname;
    private String emailSig;
    private String personalAddressBookId;
    private RemoteImageDTO image;
    private UserFlagsDTO userFlags;

    /**
     * Stores the given id through the inherited setId; profileId and userId stay null.
     */
    public ProfileDTO(String id) {
        setId(id);
    }

    /**
     * Leaves every field declared here at its default: emails empty, passwordLockout false, other
     * references null.
     */
    public ProfileDTO() {
    }

    public Set<String> getVerifiedKeyIds() {
        return verifiedKeyIds;
    }

    public void setVerifiedKeyIds(Set<String> verifiedKeyIds) {
        this.verifiedKeyIds = verifiedKeyIds;
    }

    public boolean isIqReady() {
        return iqReady;
    }

    public void setIqReady(boolean iqReady) {
        this.iqReady = iqReady;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isAdminDemoOrg() {
        return adminDemoOrg;
    }

    public void setAdminDemoOrg(boolean adminDemoOrg) {
        this.adminDemoOrg = adminDemoOrg;
    }

    public boolean isEmployee() {
        return employee;
    }

    public void setEmployee(boolean employee) {
        this.employee = employee;
    }

    public boolean isIQAdmin() {
        return iQAdmin;
    }

    public void setIQAdmin(boolean IQAdmin) {
        iQAdmin = IQAdmin;
    }

    public boolean isWantsFeedback() {
        return wantsFeedback;
    }

    public void setWantsFeedback(boolean wantsFeedback) {
        this.wantsFeedback = wantsFeedback;
    }

    public boolean isWantsUserMod() {
        return wantsUserMod;
    }

    public void setWantsUserMod(boolean wantsUserMod) {
        this.wantsUserMod = wantsUserMod;
    }

    public boolean isWantsSuggestions() {
        return wantsSuggestions;
    }

    public void setWantsSuggestions(boolean wantsSuggestions) {
        this.wantsSuggestions = wantsSuggestions;
    }

    public void setWantsNewDashboard(boolean wantsNewDashboard) {
        this.wantsNewDashboard = wantsNewDashboard;
    }

    public boolean isWantsNewDashboard() {
        return wantsNewDashboard;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public UserFlagsDTO getUserFlags() {
        return userFlags;
    }

    public void setUserFlags(UserFlagsDTO userFlags) {
        this.userFlags = userFlags;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getEmailSig() {
        return emailSig;
    }

    public void setEmailSig(String emailSig) {
        this.emailSig = emailSig;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public RemoteImageDTO getImage() {
        return image;
    }

    public void setImage(RemoteImageDTO image) {
        this.image = image;
    }

    public String getPersonalAddressBookId() {
        return personalAddressBookId;
    }

    public void setPersonalAddressBookId(String personalAddressBookId) {
        this.personalAddressBookId = personalAddressBookId;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's additions change this profile's
     * emails.
     */
    public List<String> getEmails() {
        return emails;
    }

    /**
     * Keeps the caller's list reference as it is; later changes to that list show up here.
     */
    public void setEmails(List<String> emails) {
        this.emails = emails;
    }


    /**
     * @return the isTwoFactor
     */
    public boolean isTwoFactor() {
        return isTwoFactor;
    }

    /**
     * @param isTwoFactor the isTwoFactor to set
     */
    public void setTwoFactor(boolean isTwoFactor) {
        this.isTwoFactor = isTwoFactor;
    }

    /**
     * @return the hasPassword
     */
    public boolean getHasPassword() {
        // Read with a get prefix instead of is, unlike the other boolean flags in this class.
        return hasPassword;
    }

    /**
     * @param hasPassword the hasPassword to set
     */
    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public boolean isDemoUser() {
        return isDemoUser;
    }

    public void setDemoUser(boolean demoUser) {
        isDemoUser = demoUser;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getPasswordAge() {
        return passwordAge;
    }

    public void setPasswordAge(int passwordAge) {
        this.passwordAge = passwordAge;
    }

    public Boolean getPasswordLockout() {
        return passwordLockout;
    }

    public void setPasswordLockout(Boolean passwordLockout) {
        this.passwordLockout = passwordLockout;
    }
}
