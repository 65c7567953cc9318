package com.vr.deer.fetch;

import android.util.Log;

import c.aa;
import c.x;

import com.google.gson.g;
import com.vr.deer.controller.candidate.Candidate;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.FootprintFlag;
import com.vr.deer.fetch.models.PastInvitation;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps one client and one Retrofit in static fields that every instance shares.
 */
public class Fetch {
    public static String HOST = "api.service.example";
    public static String HOST_PROTOCOL = "https";
    private static x mHttpClient;
    private static Retrofit mRetrofit;

    public Fetch() {
        // Only the first construction builds them. Later ones reuse the static objects, so
        // changing HOST or HOST_PROTOCOL afterwards has no effect.
        if (mHttpClient != null || mRetrofit != null) {
            return;
        }

        x.a_2 builder = new x().y();
        builder.b(10, TimeUnit.SECONDS);
        builder.a(8, TimeUnit.SECONDS);
        builder.a(chain ->
                chain.a(chain.a().e().a()));

        x httpClient = builder.b();
        String host = String.format("%s://%s/api/", HOST_PROTOCOL, HOST);
        Log.d("Retrofit", "Host: " + host);

        g gsonBuilder = new g();
        gsonBuilder.a(Conversation.class, new Conversation.ConversationGsonHandler()); // Deserialize conversation
        gsonBuilder.a(PastInvitation.class, new PastInvitation.PastInvitationGsonHandler());
        gsonBuilder.a(FootprintFlag.class, new FootprintFlag.FootprintFlagGsonHandler());
        gsonBuilder.a(Candidate.class, new Candidate.CandidateGsonHandler());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.b()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        mRetrofit = retrofit;
        mHttpClient = httpClient;
    }

    /**
     * Rebuilds from the current client, clearing what builder.a() holds and adding a lambda that
     * puts "TOKEN" and the token into each request. Services created from the previous Retrofit
     * keep the old client, so call getRetrofit() again afterwards.
     */
    public Fetch refreshAuthenticationToken(String token) {
        x.a_2 builder = mHttpClient.y();
        builder.a().clear();
        builder.a(chain -> {
            aa request = chain.a().e().b("TOKEN", token).a();
            Log.d("Retrofit", "Request with token");
            return chain.a(request);
        });
        mHttpClient = builder.b();
        mRetrofit = mRetrofit.newBuilder().client(mHttpClient).build();
        return this;
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }
}
