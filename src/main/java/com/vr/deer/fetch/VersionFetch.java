/*
 * Fetches the app's public store listing page as a raw response body, separately from the API
 * client in Fetch. get() builds a new OkHttp client and Retrofit on every call, with the same
 * timeouts as Fetch. It returns an Observable that issues the request only when it is subscribed.
 */
package com.vr.deer.fetch;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.google.gson.GsonBuilder;
import com.vr.deer.fetch.models.Conversation;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class VersionFetch {
    private interface VersionFetchAPI {
        @GET("store/apps/details?id=com.vr.deer")
        Observable<ResponseBody> getVersion();
    }

    public static Observable<ResponseBody> get() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(8, TimeUnit.SECONDS);
        builder.addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder().build()));

        OkHttpClient httpClient = builder.build();
        // The base is the store host with a trailing slash; the relative path and the fixed
        // package-id query in VersionFetchAPI complete the page address.
        String host = String.format("%s://%s/", "https", "play.google.com");

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Conversation.class, new Conversation.ConversationGsonHandler()); // Deserialize conversation

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        // The body is handed back unread, so the subscriber has to consume or close it to release
        // the connection.
        return retrofit.create(VersionFetchAPI.class).getVersion();
    }
}
