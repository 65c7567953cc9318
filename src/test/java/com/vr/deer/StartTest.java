/*
 * Drives a cold start with no stored session. The enrol launcher forwards to the registration
 * screen and finishes. The welcome carousel and sign-in buttons are then checked, and the SMS
 * button must open SMS registration.
 */
package com.vr.deer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.synnapps.carouselview.CarouselView;
import com.vr.deer.controller.smsReg.SmsRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutSessionReachesWelcomeScreenAndSmsSignIn() {
        EnrollActivity launcher = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        // Robolectric records started activities instead of launching them, so the forwarding
        // intent is read from the launcher's shadow.
        Intent welcome = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Building the registration screen with the captured intent repeats the launch the
        // launcher asked for.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, welcome).setup().get();
        ViewPager pages = ((CarouselView) activity.findViewById(R.id.carouselView)).getContainerViewPager();
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(activity.getString(R.string.registration_fb_login),
                ((TextView) activity.findViewById(R.id.facebook_login_textview)).getText().toString());
        assertNotNull(activity.findViewById(R.id.btn_registration_fb_login));

        // performClick runs the listener at once, so the SMS intent is already recorded on the
        // next line.
        activity.findViewById(R.id.btn_registration_sms_login).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsRegisterActivity.class.getName(), sms.getComponent().getClassName());
    }
}
