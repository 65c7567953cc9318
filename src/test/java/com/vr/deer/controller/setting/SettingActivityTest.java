/*
 * Exercises the rows of SettingActivity against the test server and Robolectric's shadows. The
 * first test ignores a second user through the API, so an invite to them fails with 400. It then
 * toggles notifications, clears the ignore list through its confirm dialog and tries a purchase
 * restore. The second test needs no server and checks the stored word-filter switch and the
 * intents the link rows start. Settings and the push token are read back from the "heymandi"
 * preferences.
 */
package com.vr.deer.controller.setting;

import static com.vr.deer.TestSupport.alertText;
import static com.vr.deer.TestSupport.api;
import static com.vr.deer.TestSupport.idle;
import static com.vr.deer.TestSupport.newUser;
import static com.vr.deer.TestSupport.signIn;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.IgnoreTarget;
import com.vr.deer.fetch.models.InvitationTarget;

import java.util.ArrayList;

import org.junit.BeforeClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void notificationsSwitchAndClearIgnoreListReachTheServerAndRestoreFindsNoPurchase() throws Exception {
        EnrollResult me = newUser("settings me");
        EnrollResult other = newUser("ignored one");
        signIn(me);
        FetchAPI myApi = api(me.getTOKEN());
        myApi.addCandidateToIgnoreList(new IgnoreTarget(other.getCid(), false, new ArrayList<>())).blockingFirst();
        // The 400 shows the ignore list is in effect before the clear, so the 200 afterwards comes
        // from the clear.
        assertEquals(400, myApi.invite(new InvitationTarget(other.getCid())).blockingFirst().code());
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences sp = activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE);

        // on at start: registered with a token of the instance's own
        String token = sp.getString(activity.getString(R.string.FCM_TOKEN), null);
        assertNotNull(token);
        Switch notifications = activity.findViewById(R.id.noti_switch);
        notifications.performClick();
        // Turning notifications off finishes asynchronously, so the test waits for the preference.
        waitFor(() -> !sp.getBoolean("pref_notification", true));
        notifications.performClick();
        // Turning them back on is checked without waiting, and it leaves a push token that differs
        // from the one at start.
        assertTrue(sp.getBoolean("pref_notification", false));
        assertNotEquals(token, sp.getString(activity.getString(R.string.FCM_TOKEN), null));

        activity.findViewById(R.id.pref_clear_ignore_list).performClick();
        // idle lets the confirm dialog show before its positive button is taken from the latest
        // dialog.
        idle();
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.pref_clear_ignore_list_complete).equals(alertText(activity)));
        assertEquals(200, myApi.invite(new InvitationTarget(other.getCid())).blockingFirst().code());

        // restore: nothing in the store
        activity.findViewById(R.id.pref_restore_iap).performClick();
        idle();
        // With no purchase in the test's store, restore ends in the not-found alert.
        assertEquals(activity.getString(R.string.iap_restore_subs_api_not_found), alertText(activity));
    }

    @Test
    public void linkRowsOpenFacebookMessengerAndFaqAndWordFilterSwitchIsStored() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences sp = activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        Switch words = activity.findViewById(R.id.violate_word_switch);
        // The word-filter switch starts checked, and one tap stores false under "pref_fault_lang".
        assertTrue(words.isChecked());

        words.performClick();
        assertFalse(sp.getBoolean("pref_fault_lang", true));

        activity.findViewById(R.id.pref_fb).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page row starts a plain view intent to a web address.
        assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));

        activity.findViewById(R.id.pref_report).performClick();
        // The report row starts a view intent in the messenger URI scheme instead of a web page.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("fb-messenger://"));

        // commit writes synchronously, so the FAQ row already reads "zh" and the started address
        // ends with that language's suffix.
        sp.edit().putString("system_language", "zh").commit();
        activity.findViewById(R.id.pref_faq).performClick();
        // The FAQ start is posted to the main looper, so the looper is drained before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://support.example/support-zh",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
