/*
 * Immutable holder for the contact details and newsletter choice sent with a trial license
 * request; the values are set once in the constructor and read through getters.
 */
package com.renritor.model.license.validate;

public class LicenseRequest {
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String companyName;
    private final boolean newslettersInterested;

    /**
     * Stores each argument as given, without validation, so null or empty values are passed on to
     * the request unchanged.
     */
    public LicenseRequest(String email, String firstName, String lastName, String companyName, boolean newslettersInterested) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.newslettersInterested = newslettersInterested;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isNewslettersInterested() {
        return newslettersInterested;
    }
}
