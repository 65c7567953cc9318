package com.vr.deer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vr.deer.controller.candidate.Invitation;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.socket.XMPPConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.ApiServer;

/**
 * The home tests' set-up: their own REST server, users signed up through it by SMS code and
 * enrolment with a client of their own (the app's client carries the app user's token), the app's
 * user stored as EnrollActivity stores it, and the XMPP service either real or a silent binder.
 */
final class HomeTestSupport {
    static ApiServer server;
    private static final OkHttpClient http = new OkHttpClient();
    private static final Gson gson = new Gson();
    private static int phones = 0;
    private static final List<User> enrolled = new ArrayList<>();

    static final class User {
        String token;
        int uid, cid;
        JsonElement interests;
    }

    private HomeTestSupport() {
    }

    /**
     * A REST server of the home tests' own (prosody must be running, as CI starts it): other
     * classes' users stay enrolled on theirs, and these tests count the candidates.
     */
    static synchronized void startServer() throws Exception {
        if (server == null) server = ApiServer.start(0);
        System.setProperty("deer.host", "127.0.0.1:" + server.port());
        System.setProperty("deer.protocol", "http");
        System.setProperty("deer.xmpp.host", "127.0.0.1");
    }

    /**
     * Points the app's REST client at the test server. Its client is static and built once per
     * JVM, by whichever test ran first: it is dropped (by reflection) and built again.
     */
    static void pointAppAtServer() throws ReflectiveOperationException {
        for (String name : new String[]{"mHttpClient", "mRetrofit"}) {
            java.lang.reflect.Field field = Fetch.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Fetch.HOST = System.getProperty("deer.host");
        Fetch.HOST_PROTOCOL = System.getProperty("deer.protocol");
        new Fetch();
    }

    /** Calls the REST server as the user with this token; the JSON answer, or null. */
    static JsonElement call(String method, String path, String token, Object body) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + server.port() + "/api/" + path);
        if (token != null) request.header("TOKEN", token);
        request.method(method, method.equals("GET") ? null
                : RequestBody.create(MediaType.parse("application/json"), body == null ? "{}" : gson.toJson(body)));
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (response.code() >= 300) throw new IllegalStateException(path + ": " + response.code() + " " + text);
            return text.isEmpty() ? null : new JsonParser().parse(text);
        }
    }

    /** A new account through the SMS code, enrolled with this message. */
    static User signUp(String message) throws Exception {
        String phone = String.format("+85290%06d", ++phones);
        JsonObject sms = new JsonObject();
        sms.addProperty("phone_number", phone);
        int verificationId = call("POST", "auth/sms/request/", null, sms).getAsJsonObject()
                .get("sms_verification_id").getAsInt();
        JsonObject verify = new JsonObject();
        verify.addProperty("otp", server.smsCodeFor(phone));
        verify.addProperty("phone_number", phone);
        verify.addProperty("sms_verification_id", verificationId);
        String token = call("PUT", "auth/sms/verify/", null, verify).getAsJsonObject().get("token").getAsString();
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("message", message);
        enrolment.addProperty("language", "en");
        JsonObject result = call("POST", "distributor/enroll", token, enrolment).getAsJsonObject();
        User user = new User();
        user.token = token;
        user.uid = result.get("uid").getAsInt();
        user.cid = result.get("cid").getAsInt();
        user.interests = result.get("interest");
        enrolled.add(user);
        return user;
    }

    /** Stores the user as EnrollActivity does after enrolment, and sends the token from now on. */
    static void signInApp(User user, String message) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", user.token)
                .putInt("uid", user.uid)
                .putInt("cid", user.cid)
                .putString("interest_list", gson.toJson(user.interests))
                .putString("username", message)
                .commit();
        new Fetch().refreshAuthenticationToken(user.token);
    }

    static void leave(User user) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("cid", user.cid);
        call("PUT", "distributor/leave", user.token, body);
    }

    /** Takes every user of the test out of the candidate pool, so the next test starts empty. */
    static void leaveAll() throws Exception {
        for (User user : enrolled) leave(user);
        enrolled.clear();
    }

    /** The in-memory Realm outlives a test: empty it. */
    static void clearRealm() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.where(Invitation.class).findAll().deleteAllFromRealm();
            r.where(RealmMessage.class).findAll().deleteAllFromRealm();
            r.where(Conversation.class).findAll().deleteAllFromRealm();
            r.where(ConversationUser.class).findAll().deleteAllFromRealm();
        });
        realm.close();
    }

    /** MainActivity binds a service that answers nothing. */
    static void silentXmppService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPConnectionService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    /** MainActivity binds the app's XMPP service, logged in as the stored user. */
    static ServiceController<XMPPConnectionService> realXmppService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, XMPPConnectionService.class);
        ServiceController<XMPPConnectionService> controller = Robolectric.buildService(XMPPConnectionService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPConnectionService.class), binder);
        return controller;
    }

    static void stop(ServiceController<XMPPConnectionService> controller) {
        controller.get().onUnbind(new Intent());
        controller.destroy();
    }

    /** Logs the user in to prosody as another device would, passing on the headlines' bodies. */
    static org.jivesoftware.smack.tcp.XMPPTCPConnection xmppLogin(User user, java.util.function.Consumer<JsonObject> onHeadline) throws Exception {
        org.jivesoftware.smack.tcp.XMPPTCPConnection connection = new org.jivesoftware.smack.tcp.XMPPTCPConnection(
                org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain("ejabberd")
                        .setHostAddress(java.net.InetAddress.getByName("127.0.0.1"))
                        .setPort(5222)
                        .setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled)
                        .build());
        connection.addAsyncStanzaListener(stanza -> onHeadline.accept(new JsonParser().parse(
                ((org.jivesoftware.smack.packet.Message) stanza).getBody()).getAsJsonObject()),
                org.jivesoftware.smack.filter.MessageTypeFilter.HEADLINE);
        connection.connect().login(String.valueOf(user.uid), user.token);
        return connection;
    }

    /** Whether the service's client is logged in (read by reflection: the tests' only look inside). */
    static boolean xmppConnected(XMPPConnectionService service) {
        try {
            java.lang.reflect.Field field = XMPPConnectionService.class.getDeclaredField("mClient");
            field.setAccessible(true);
            Object client = field.get(service);
            return client != null && String.valueOf(client.getClass().getMethod("getConnectionState").invoke(client)).equals("connected");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most about seconds. */
    static void waitFor(String what, double seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void idle(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The texts of the rows on screen, by the id of a TextView in them. */
    static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The row on screen whose TextView textId shows text. */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + rowTexts(list, textId));
    }

    /** All texts of the Alerter banners on the activity's window. */
    static String alerts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof com.tapadoo.alerter.Alert) collect(decor.getChildAt(i), texts);
        }
        return texts.toString();
    }

    static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The Alerter banner's button with this text. */
    static View alertButton(Activity activity, String text) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof com.tapadoo.alerter.Alert) {
                ArrayList<View> found = new ArrayList<>();
                decor.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                for (View view : found) if (view instanceof android.widget.Button) return view;
            }
        }
        throw new AssertionError("no alert button " + text + " in " + alerts(activity));
    }
}
