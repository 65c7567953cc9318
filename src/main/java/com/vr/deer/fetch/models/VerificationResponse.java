/*
 * Response model mapping snake_case JSON keys onto camelCase fields, while id and token keep their
 * own names. Every field is boxed or a String, so each getter returns null when its key is
 * missing. There are no setters.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class VerificationResponse {

    private Integer id;

    @SerializedName("verification_id")
    private Integer verificationID;

    @SerializedName("candidate_id")
    private Integer candidateID;

    @SerializedName("verification_type")
    private String verificationType;

    @SerializedName("user_id")
    private Integer userID;

    private String token;

    //Getter
    public Integer getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }

    public Integer getId() {
        return id;
    }

    public Integer getCandidateID() {
        return candidateID;
    }

    public Integer getVerificationID() {
        return verificationID;
    }

    public String getVerificationType() {
        return verificationType;
    }

}
