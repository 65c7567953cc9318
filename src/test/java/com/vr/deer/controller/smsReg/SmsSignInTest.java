/*
 * Covers phone sign-in across SmsRegisterActivity, SmsRegionSelectActivity and SmsVerifyActivity
 * against the test server, which records the code it sends for each number. The register screen
 * loads dial codes and gets the picker's choice back as an activity result. It checks the number
 * and starts the verify screen with the formatted number and a verification ID. The verify screen
 * checks the code, starts enrollment and stores a token. Two tests swap RxJava's io or computation
 * scheduler for a TestScheduler to hold requests or the resend countdown still, so the @After hook
 * resets the plugins for the next test.
 */
package com.vr.deer.controller.smsReg;

import static com.vr.deer.TestSupport.alertText;
import static com.vr.deer.TestSupport.idle;
import static com.vr.deer.TestSupport.layout;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.vr.deer.EnrollActivity;
import com.vr.deer.R;
import com.vr.deer.TestSupport;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsSignInTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void dialCodesLoadAndTheRegionPickerFiltersByNameOrCode() {
        SmsRegisterActivity register = Robolectric.buildActivity(SmsRegisterActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(register);
        // The tap is repeated on each poll until a picker start is recorded, so the test does not
        // depend on when the dial codes finish loading.
        waitFor(() -> {
            register.findViewById(R.id.dial_code).performClick();
            return shadow.peekNextStartedActivityForResult() != null;
        });
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SmsRegionSelectActivity.class.getName(), pick.getComponent().getClassName());

        SmsRegionSelectActivity picker = Robolectric.buildActivity(SmsRegionSelectActivity.class, pick).setup().get();
        Toolbar toolbar = picker.findViewById(R.id.region_select_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        RecyclerView list = picker.findViewById(R.id.choose_region_recycler_view);
        search.setQuery("60", false);
        // "60" matches one region by its code and "hong" one by its name, so the filter looks at
        // both.
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("hong", false);
        assertEquals(1, list.getAdapter().getItemCount());
        // Laid out so child 0 exists before it is clicked.
        layout(list);
        list.getChildAt(0).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("852", result.getStringExtra("dial_code"));
        assertEquals("HK", result.getStringExtra("country_code"));

        // Feeds the picker's result back to the register screen, which shows the code with a
        // leading plus.
        shadow.receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("+852", ((EditText) register.findViewById(R.id.dial_code)).getText().toString());
    }

    @Test
    public void aValidNumberRequestsACodeAndAnInvalidOneIsRefused() {
        SmsRegisterActivity register = Robolectric.buildActivity(SmsRegisterActivity.class).setup().get();
        EditText phone = register.findViewById(R.id.phone_no_input);
        phone.setText("123");
        register.findViewById(R.id.btn_sms_request).performClick();
        // The three-digit number is refused at once, with no wait, before any request is made.
        assertEquals(register.getString(R.string.sms_error_number), alertText(register));

        phone.setText("91234567");
        register.findViewById(R.id.btn_sms_request).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        Intent verify = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(SmsVerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The intent carries the display form "+852 9123 4567", while the server keys the code by
        // "+85291234567": the same digits with the +852 code the screen holds here without a pick.
        assertEquals("+852 9123 4567", verify.getStringExtra(SmsRegisterActivity.PHONE_NUMBER));
        assertNotNull(TestSupport.server().smsCodeFor("+85291234567"));
    }

    @Test
    public void aSecondTapWhileTheCodeIsOnItsWaySendsNothing() {
        TestScheduler io = new TestScheduler();
        // With io on a TestScheduler the request cannot finish between the two taps;
        // triggerActions then runs what was queued and idle delivers it to the main thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        SmsRegisterActivity register = Robolectric.buildActivity(SmsRegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.phone_no_input)).setText("91234568");
        register.findViewById(R.id.btn_sms_request).performClick();
        register.findViewById(R.id.btn_sms_request).performClick();
        io.triggerActions();
        idle();
        assertNotNull(shadowOf(register).getNextStartedActivityForResult());
        // Exactly one verify screen was started, so the second tap sent nothing.
        assertNull(shadowOf(register).getNextStartedActivityForResult());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneSignsIn() {
        String phone = "+85298765432";
        SmsVerifyActivity verify = verifyScreen(phone);
        EditText code = verify.findViewById(R.id.etv_verification_code);
        // Chooses a code that surely differs from the one sent: "111111" if the server sent
        // "000000", else "000000".
        code.setText("000000".equals(TestSupport.server().smsCodeFor(phone)) ? "111111" : "000000");
        verify.findViewById(R.id.sms_confirm_btn).performClick();
        waitFor(() -> verify.getString(R.string.sms_error_code).equals(alertText(verify)));

        code.setText(TestSupport.server().smsCodeFor(phone));
        verify.findViewById(R.id.sms_confirm_btn).performClick();
        // The right code starts EnrollActivity and leaves a TOKEN in preferences.
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(EnrollActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("heymandi", Context.MODE_PRIVATE)
                .getString("TOKEN", null));
    }

    @Test
    public void theCodeCanBeSentAgainOnlyAfterTheCountdown() {
        TestScheduler clock = new TestScheduler();
        // The countdown runs on the computation scheduler, so it moves only when the test advances
        // this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        String phone = "+85291112222";
        SmsVerifyActivity verify = verifyScreen(phone);
        String first = TestSupport.server().smsCodeFor(phone);
        TextView resend = verify.findViewById(R.id.sms_cant_receive);
        resend.performClick();
        // A tap during the countdown shows no alert.
        assertNull(alertText(verify));

        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        waitFor(resend::isEnabled);
        resend.performClick();
        waitFor(() -> verify.getString(R.string.sms_request_success).equals(alertText(verify)));
        // After 60 seconds the resend row is enabled, the tap shows the success alert, and the
        // server holds a new code for the number.
        waitFor(() -> !first.equals(TestSupport.server().smsCodeFor(phone)));
    }

    /** The verify screen as the register screen opens it, after the server sent a code. */
    private SmsVerifyActivity verifyScreen(String phone) {
        // Requests the SMS directly through the API to get its verification ID, then builds the
        // same extras the register screen passes.
        int id = new com.vr.deer.fetch.Fetch().getRetrofit().create(com.vr.deer.fetch.FetchAPI.class)
                .requestSms(new com.vr.deer.fetch.models.PhoneNumber(phone)).blockingFirst().body().getSmsVerificationID();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsVerifyActivity.class)
                .putExtra(SmsRegisterActivity.PHONE_NUMBER, phone)
                .putExtra(SmsRegisterActivity.SMS_VERIFICATION_ID, id);
        return Robolectric.buildActivity(SmsVerifyActivity.class, intent).setup().get();
    }
}
