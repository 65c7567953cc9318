package com.vr.deer.controller.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import com.vr.deer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void linkRowsOpenFacebookMessengerAndFaqAndWordFilterSwitchIsStored() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences sp = activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        Switch words = activity.findViewById(R.id.violate_word_switch);
        assertTrue(words.isChecked());

        words.performClick();
        assertFalse(sp.getBoolean("pref_fault_lang", true));

        activity.findViewById(R.id.pref_fb).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));

        activity.findViewById(R.id.pref_report).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("fb-messenger://"));

        sp.edit().putString("system_language", "zh").commit();
        activity.findViewById(R.id.pref_faq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://support.example/support-zh",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
