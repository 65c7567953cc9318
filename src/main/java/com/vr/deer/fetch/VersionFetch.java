package com.vr.deer.fetch;

import c.ad;
import c.x;

import com.google.gson.g;
import com.vr.deer.fetch.models.Conversation;

import io.b.l;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Each call builds a fresh client and Retrofit. Nothing is cached or shared with Fetch, though the
 * timeout values are the same.
 */
public class VersionFetch {
    private interface VersionFetchAPI {
        /**
         * The app id is fixed in this path, and the base URL supplies only the host.
         */
        @GET("store/apps/details?id=com.vr.deer")
        l<ad> getVersion();
    }

    public static l<ad> get() {
        x.a_2 builder = new x().y();
        builder.b(10, TimeUnit.SECONDS);
        builder.a(8, TimeUnit.SECONDS);
        builder.a(chain ->
                chain.a(chain.a().e().a()));

        x httpClient = builder.b();
        String host = String.format("%s://%s/", "https", "play.google.com");

        g gsonBuilder = new g();
        gsonBuilder.a(Conversation.class, new Conversation.ConversationGsonHandler()); // Deserialize conversation

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.b()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(VersionFetchAPI.class).getVersion();
    }
}
