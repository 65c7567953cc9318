/*
 * Declares the REST endpoints as a Retrofit interface, with paths resolved against the base URL
 * that Fetch builds and bodies converted by its Gson. Each method returns an RxJava Observable of
 * Response<T>, so a non-2xx status still arrives as a Response to inspect rather than as an error,
 * and the request is only sent when the Observable is subscribed.
 */
package com.vr.deer.fetch;

import com.google.gson.JsonObject;
import com.vr.deer.controller.candidate.Candidate;
import com.vr.deer.controller.smsReg.DialCode;
import com.vr.deer.fetch.models.CloseConversation;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.Disenroll;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.Enrollment;
import com.vr.deer.fetch.models.FacebookToken;
import com.vr.deer.fetch.models.FlagCategory;
import com.vr.deer.fetch.models.FlagSuspect;
import com.vr.deer.fetch.models.Footprint;
import com.vr.deer.fetch.models.IgnoreTarget;
import com.vr.deer.fetch.models.Interest;
import com.vr.deer.fetch.models.InvitationReply;
import com.vr.deer.fetch.models.InvitationTarget;
import com.vr.deer.fetch.models.PastInvitation;
import com.vr.deer.fetch.models.PhoneNumber;
import com.vr.deer.fetch.models.RegisterDeviceToken;
import com.vr.deer.fetch.models.SmsRequestResponse;
import com.vr.deer.fetch.models.SmsVerificationBody;
import com.vr.deer.fetch.models.VerificationResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface FetchAPI {
    /**
     * Paths are sent exactly as written, so the trailing slash on some paths and not on others
     * changes the URL that is requested.
     */
    @POST("auth/facebook/verify/")
    Observable<Response<VerificationResponse>> verifyFb(@Body FacebookToken data);

    // Request sms
    @POST("auth/sms/request/")
    Observable<Response<SmsRequestResponse>> requestSms(@Body PhoneNumber phoneNumber);

    // Verify sms code
    @PUT("auth/sms/verify/")
    Observable<Response<VerificationResponse>> verifySmsCode(@Body SmsVerificationBody smsCode);

    /**
     * Gson writes the map as one JSON object, so only the keys put into it are sent.
     */
    @PUT("profile/update/")
    Observable<Response<Void>> updateProfile(@Body Map<String, Object> profile);

    @GET("interest")
    Observable<Response<List<Interest>>> getCategoryItem();

    // Get available dial code list
    @GET
    Observable<Response<List<DialCode>>> getDialCode(@Url String url);

    /**
     * With Response<Void> the body is discarded, and only the status code tells whether the call
     * succeeded.
     */
    @POST("apns/register")
    Observable<Response<Void>> registerDeviceToken(@Body RegisterDeviceToken body);

    @POST("distributor/enroll")
    Observable<Response<EnrollResult>> enroll(@Body Enrollment body);

    @PUT("distributor/leave")
    Observable<Response<Void>> disenroll(@Body Disenroll disenroll);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null conversationID sends no
     * cid at all.
     */
    @GET("conversation/state")
    Observable<Response<Boolean>> checkConversationState(@Query("cid") Integer conversationID);

    /**
     * Each Conversation in the list is built by ConversationGsonHandler, so all of them come back
     * with isClosed false and unread 0; a null isClosed omits the parameter.
     */
    @GET("conversation")
    Observable<Response<List<Conversation>>> getConversationList(@Query("isClosed") Integer isClosed);

    @GET("distributor/invitations")
    Observable<Response<List<PastInvitation>>> getPastInvitationList();

    /**
     * Candidate results, whether single or in lists, are parsed by the CandidateGsonHandler that
     * Fetch registers.
     */
    @GET("distributor/v2_random_single")
    Observable<Response<Candidate>> randomSingle();

    /**
     * Each list element becomes its own exclude[] parameter, so excluding ids 3 and 7 adds two
     * parameters, and an empty list adds none.
     */
    @GET("distributor/v2_random_batch")
    Observable<Response<List<Candidate>>> random(@Query("exclude[]") List<Integer> exclude);

    @PUT("distributor/invite")
    Observable<Response<Integer>> invite(@Body InvitationTarget target);

    @POST("distributor/v110reply")
    Observable<Response<Conversation>> reply(@Body InvitationReply body);

    @PUT("conversation/v110leave")
    Observable<Response<Void>> leaveConversation();

    @PUT("conversation/v110close")
    Observable<Response<Void>> closeConversation(@Body CloseConversation body);

    /**
     * The version=1 query is fixed in the path, so it is sent on every call.
     */
    @GET("profile/footprint?version=1")
    Observable<Response<Footprint>> getFootprint();

    @POST("ignore/add/")
    Observable<Response<Candidate>> addCandidateToIgnoreList(@Body IgnoreTarget target);

    @PUT("ignore/clear/")
    Observable<Response<Void>> clearIgnoreList();

    @GET("flag/category/")
    Observable<Response<List<FlagCategory>>> getFlagCategory();

    @POST("flag/candidate/")
    Observable<Response<Candidate>> flag(@Body FlagSuspect body);

    /**
     * The JsonObject is sent as it is, and the reply is kept as an untyped tree, so no model class
     * is involved on either side.
     */
    @POST("payment/restore_playstore/")
    Observable<Response<JsonObject>> restoreSubscription(@Body JsonObject body);

    /**
     * Each map entry becomes a string-valued property of one JSON object.
     */
    @POST("payment/validate_playstore/")
    Observable<Response<JsonObject>> updateSubscription(@Body Map<String, String> receipt);
}
