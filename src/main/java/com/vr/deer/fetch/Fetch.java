/*
 * Holds one process-wide OkHttp client and Retrofit instance for the REST API, in static fields
 * shared by every Fetch object. The first construction builds both from HOST_PROTOCOL and HOST,
 * with fixed timeouts and Gson adapters for the custom model types. Later constructions return at
 * once and reuse them. refreshAuthenticationToken swaps in a client that adds the token header,
 * and getRetrofit returns whichever Retrofit is current, so the order is construct, then refresh,
 * then create services.
 */
package com.vr.deer.fetch;

import android.util.Log;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import com.google.gson.GsonBuilder;
import com.vr.deer.controller.candidate.Candidate;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.FootprintFlag;
import com.vr.deer.fetch.models.PastInvitation;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Fetch {
    /**
     * Read only by the first construction, so changing it or HOST_PROTOCOL afterwards does not
     * affect the Retrofit already built.
     */
    public static String HOST = "api.service.example";
    public static String HOST_PROTOCOL = "https";
    private static OkHttpClient mHttpClient;
    private static Retrofit mRetrofit;

    public Fetch() {
        // Either static field being set means an earlier Fetch already built both, so this
        // instance just shares them.
        if (mHttpClient != null || mRetrofit != null) {
            return;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(8, TimeUnit.SECONDS);
        // Forwards a rebuilt copy of each request with no changes; refreshAuthenticationToken
        // clears it when it installs the token interceptor.
        builder.addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder().build()));

        OkHttpClient httpClient = builder.build();
        String host = String.format("%s://%s/api/", HOST_PROTOCOL, HOST);
        Log.d("Retrofit", "Host: " + host);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Conversation.class, new Conversation.ConversationGsonHandler()); // Deserialize conversation
        gsonBuilder.registerTypeAdapter(PastInvitation.class, new PastInvitation.PastInvitationGsonHandler());
        // These adapters also apply to nested values, such as FootprintFlag elements inside
        // Footprint and Candidate values read inside Conversation.
        gsonBuilder.registerTypeAdapter(FootprintFlag.class, new FootprintFlag.FootprintFlagGsonHandler());
        gsonBuilder.registerTypeAdapter(Candidate.class, new Candidate.CandidateGsonHandler());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        mRetrofit = retrofit;
        mHttpClient = httpClient;
    }

    /**
     * Rebuilds from the current client, clearing what builder.interceptors() holds and adding a lambda that
     * puts "TOKEN" and the token into each request. Services created from the previous Retrofit
     * keep the old client, so call getRetrofit() again afterwards.
     */
    public Fetch refreshAuthenticationToken(String token) {
        OkHttpClient.Builder builder = mHttpClient.newBuilder();
        // Clearing first means a second refresh replaces the old token interceptor instead of
        // stacking another TOKEN header onto each request; because the fields are static, the new
        // token applies to every Fetch.
        builder.interceptors().clear();
        builder.addInterceptor(chain -> {
            Request request = chain.request().newBuilder().addHeader("TOKEN", token).build();
            Log.d("Retrofit", "Request with token");
            return chain.proceed(request);
        });
        mHttpClient = builder.build();
        mRetrofit = mRetrofit.newBuilder().client(mHttpClient).build();
        return this;
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }
}
