/*
 * Robolectric tests of sign-in against the REST server that TestSupport starts, checked through
 * the "heymandi" preferences the activities write. A Facebook sign-in from RegistrationActivity
 * must store a token and uid and open EnrollActivity. An SMS sign-up made through the app's own
 * Retrofit API, followed by enrolment, must store the session, open MainActivity, and enrol again
 * when EnrollActivity gets a new intent.
 */
package com.vr.deer;

import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.PhoneNumber;
import com.vr.deer.fetch.models.SmsVerificationBody;
import com.vr.deer.fetch.models.VerificationResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Runs once before any test in the class, so both tests share one server.
     */
    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServer();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("heymandi", Context.MODE_PRIVATE);
    }

    @Test
    public void facebookSignInMakesAnAccountAndOpensEnrolment() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        activity.findViewById(R.id.btn_registration_fb_login).performClick();
        // The click's outcome arrives asynchronously, so the test polls until an activity start is
        // recorded, then consumes it with getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("facebook", prefs().getString("verification_type", null));
        assertNotNull(prefs().getString("TOKEN", null));
        assertNotEquals(0, prefs().getInt("uid", 0));
    }

    @Test
    public void enrolmentStoresTheSessionAndOpensHomeAndEnrolsAgainOnReturn() {
        String phone = "+85290001111";
        // Signs up through the app's own Retrofit client; blockingFirst waits for each response
        // before the next step uses its id or token.
        FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);
        Integer id = api.requestSms(new PhoneNumber(phone)).blockingFirst().body().getSmsVerificationID();
        VerificationResponse user = api.verifySmsCode(new SmsVerificationBody(
                TestSupport.server().smsCodeFor(phone), phone, id)).blockingFirst().body();
        // The username "hello there" stored here is what the enrolment screen must prefill, as the
        // assertion below checks.
        prefs().edit().putString("TOKEN", user.getToken()).putInt("uid", user.getUserID())
                .putInt("cid", user.getCandidateID()).putString("username", "hello there").commit();
        // Without this the enrol request made by EnrollActivity would not carry the new token.
        new Fetch().refreshAuthenticationToken(user.getToken());

        ActivityController<EnrollActivity> controller = Robolectric.buildActivity(EnrollActivity.class).setup();
        EnrollActivity enroll = controller.get();
        EditText message = enroll.findViewById(R.id.enroll_message);
        assertEquals("hello there", message.getText().toString());
        message.setText("looking for a chat");
        enroll.findViewById(R.id.btn_enroll).performClick();
        waitFor(() -> shadowOf(enroll).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(enroll).getNextStartedActivity().getComponent().getClassName());
        assertEquals("looking for a chat", prefs().getString("username", null));
        // Boxed to Integer so assertEquals compares two objects; the candidate id must survive
        // enrolment unchanged.
        assertEquals(user.getCandidateID(), (Integer) prefs().getInt("cid", 0));
        assertNotNull(prefs().getString(enroll.getString(R.string.interest_list), null));
        assertNotNull(prefs().getString("latestTransaction", null));
        assertNotNull(prefs().getString("system_language", null));

        // Removing the key makes its reappearance proof that the new intent triggered a second
        // enrolment.
        prefs().edit().remove("latestTransaction").commit();
        // newIntent delivers the intent to the existing activity instead of creating another one.
        controller.newIntent(new Intent(enroll, EnrollActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        waitFor(() -> prefs().getString("latestTransaction", null) != null);
    }
}
