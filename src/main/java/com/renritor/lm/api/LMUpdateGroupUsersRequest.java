package com.renritor.lm.api;

import java.util.List;

/**
 * Changes to the user list of a group license, sent to the license service as JSON.
 */
public class LMUpdateGroupUsersRequest {

    private final List<String> addedUsers;
    private final List<String> deletedUsers;
    private final List<String> updatedUsers;
    /**
     * Set after construction; stays null until setLicenseText is called.
     */
    private String licenseText;

    /**
     * The lists are kept as given, so later changes by the caller show up in the request.
     */
    public LMUpdateGroupUsersRequest(List<String> addedUsers, List<String> deletedUsers, List<String> updatedUsers) {
        this.addedUsers = addedUsers;
        this.deletedUsers = deletedUsers;
        this.updatedUsers = updatedUsers;
    }

    public List<String> getAddedUsers() {
        return addedUsers;
    }

    public List<String> getDeletedUsers() {
        return deletedUsers;
    }

    public List<String> getUpdatedUsers() {
        return updatedUsers;
    }

    /**
     * The group license, Base64-encoded.
     */
    public void setLicenseText(String licenseText) {
        this.licenseText = licenseText;
    }
}
