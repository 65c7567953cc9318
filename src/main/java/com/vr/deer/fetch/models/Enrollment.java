/*
 * Request body for enroll; Gson leaves out any field that is null.
 */
package com.vr.deer.fetch.models;

public class Enrollment {
    private String message;
    private String location;
    private String language;

    public Enrollment(String message, String location, String language) {
        this.message = message;
        this.location = location;
        this.language = language;
    }
}
