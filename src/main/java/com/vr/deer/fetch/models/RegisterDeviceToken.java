/*
 * Request body for a device token; device_type is 1 for every instance and has no setter.
 */
package com.vr.deer.fetch.models;

public class RegisterDeviceToken {
    private String token;
    private Integer device_type = 1;

    public RegisterDeviceToken(String token){
        this.token = token;
    }
}
