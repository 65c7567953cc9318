package com.vr.deer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.Enrollment;
import com.vr.deer.fetch.models.PhoneNumber;
import com.vr.deer.fetch.models.VerificationResponse;
import com.vr.deer.socket.XMPPConnectionService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Shared by the tests: one REST server replacement, users signed in through the app's own API,
 * and waiting for answers.
 */
public final class TestSupport {
    private static ApiServer server;
    private static final Random random = new Random();

    private TestSupport() {
    }

    /** Starts the server (once) and sets the properties the app reads at start; call in @BeforeClass. */
    public static void startServer() throws IOException {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("deer.host", "127.0.0.1:" + server.port());
        System.setProperty("deer.protocol", "http");
        System.setProperty("deer.xmpp.host", "127.0.0.1");
        System.setProperty("deer.dialcode.url", "http://127.0.0.1:" + server.port() + "/static/dial_code.json");
        // Fetch builds its Retrofit once per class loader, maybe already for another host: drop it so
        // that the app builds it again when it starts.
        try {
            for (String name : new String[]{"mRetrofit", "mHttpClient"}) {
                Field field = Fetch.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ApiServer server() {
        return server;
    }

    /** The app's API with the given user's token on every request. */
    public static FetchAPI api(String token) {
        return new Fetch().refreshAuthenticationToken(token).getRetrofit().create(FetchAPI.class);
    }

    /** A new user, signed in by SMS code and enrolled with the given message. */
    public static EnrollResult newUser(String message) {
        String phone = "+8536" + (1000000 + random.nextInt(9000000));
        FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);
        Integer id = api.requestSms(new PhoneNumber(phone)).blockingFirst().body().getSmsVerificationID();
        VerificationResponse user = api.verifySmsCode(new com.vr.deer.fetch.models.SmsVerificationBody(
                server.smsCodeFor(phone), phone, id)).blockingFirst().body();
        return api(user.getToken()).enroll(new Enrollment(message, null, "en")).blockingFirst().body();
    }

    /** Stores the user as sign-in and enrolment do, and sends the app's requests as this user. */
    public static void signIn(EnrollResult user) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", user.getTOKEN())
                .putInt("uid", user.getUid())
                .putInt("cid", user.getCid())
                .putString(context.getString(R.string.interest_list), new Gson().toJson(user.getInterestList()))
                .putString(context.getString(R.string.profile), user.getProfile().toString())
                .putString("latestTransaction", user.getLatestTransaction().toString())
                .putString("username", "me")
                .commit();
        new Fetch().refreshAuthenticationToken(user.getTOKEN());
    }

    /** Stores a valid subscription as a purchase would. */
    public static void subscribe() {
        RuntimeEnvironment.getApplication().getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit()
                .putString("latestTransaction", "{\"is_valid\":true,\"expiry_date\":\"2030-01-31 12:00:00.000000+0000\"}")
                .commit();
    }

    /** The home screen; its XMPP service binding gets a messenger that takes no part. */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPConnectionService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers arrive on it), for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lays a list out so that its rows exist. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The text of the alert banner on screen, or null. */
    public static String alertText(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof com.tapadoo.alerter.Alert) {
                return ((com.tapadoo.alerter.Alert) decor.getChildAt(i)).getText().getText().toString();
            }
        }
        return null;
    }
}
