/*
 * Tests the footprint tab, page 3 of the home screen, against a test server started once for the
 * class. In the first test another user flags me and invites me. The test then checks the counts
 * shown, the saving of changed switches when the tab is left and when the activity stops, and the
 * upgrade button's purchase intent. The second test runs twice over the location flow, once ending
 * in a fix and once in the activity's destruction, and checks that the update listener is removed
 * both ways. Each test registers a Messenger binder for the XMPP connection service so that the
 * home screen's binding to it is answered.
 */
package com.vr.deer.controller.footprint;

import static com.vr.deer.TestSupport.api;
import static com.vr.deer.TestSupport.idle;
import static com.vr.deer.TestSupport.newUser;
import static com.vr.deer.TestSupport.signIn;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.vr.deer.MainActivity;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.inAppPurchase.InAppPurchaseActivity;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.Enrollment;
import com.vr.deer.fetch.models.FlagSuspect;
import com.vr.deer.fetch.models.InvitationTarget;
import com.vr.deer.socket.XMPPConnectionService;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The footprint tab shows the server's counts and saves the matching switches. */
@RunWith(RobolectricTestRunner.class)
public class FootprintFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void showsCountsAfterAFlagAndAnInvitationAndSavesChangedSwitchesWhenLeft() throws Exception {
        EnrollResult me = newUser("footprint me");
        EnrollResult other = newUser("footprint other");
        FetchAPI otherApi = api(other.getTOKEN());
        // The other user files one flag against me, which later shows as one flag and one history
        // entry.
        otherApi.flag(new FlagSuspect(me.getCid(), true, new ArrayList<>(), 1, "")).blockingFirst();
        // The invite must succeed with HTTP 200 before the counts are checked.
        assertEquals(200, otherApi.invite(new InvitationTarget(me.getCid())).blockingFirst().code());
        signIn(me);
        // the home screen as TestSupport.startMain builds it, kept to stop it later
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to XMPPConnectionService is answered with this main-looper Messenger binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPConnectionService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // The controller is kept so the activity can be paused and stopped later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();

        main.mViewPager.setCurrentItem(3);
        // The chosen count reading 1 shows that the server's figures have loaded, so the remaining
        // fields can be read directly.
        waitFor(() -> text(main, R.id.chosen_count).equals("1"));
        assertEquals("1", text(main, R.id.flag_times));
        assertEquals("0", text(main, R.id.keyword_violation));
        assertEquals("0", text(main, R.id.invite_success_count));
        assertEquals("0", text(main, R.id.total_conversation));
        assertEquals(View.GONE, main.findViewById(R.id.no_flag_history).getVisibility());
        // One flag history entry, so the empty-history view is hidden.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.account_flag_recyclerview)).getAdapter().getItemCount());

        // gender on (female first), then male; interest on (travel first); leaving the tab saves
        main.findViewById(R.id.switch_gender).performClick();
        main.findViewById(R.id.btn_gender_male).performClick();
        main.findViewById(R.id.switch_category).performClick();
        // Switching away from the footprint tab is what triggers the save.
        main.mViewPager.setCurrentItem(0);
        SharedPreferences sp = main.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        waitFor(() -> sp.getString("profile", "").contains("\"travel\":1"));
        JSONObject stored = new JSONObject(sp.getString("profile", null));
        assertEquals(1, stored.getInt("male"));
        assertEquals(0, stored.getInt("female"));
        // Enrolling again returns the server's profile, which confirms that the switches were sent
        // as well as stored.
        JsonObject sent = api(me.getTOKEN()).enroll(new Enrollment("footprint me", null, "en")).blockingFirst().body().getProfile();
        assertEquals(1, sent.get("male").getAsInt());
        assertEquals(1, sent.get("travel").getAsInt());

        // not a subscriber: the upgrade button opens the purchase screen
        main.mViewPager.setCurrentItem(3);
        // The upgrade buttons are visible because this user has no subscription.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iap_btn_view_set).getVisibility());
        main.findViewById(R.id.btn_premium_view).performClick();
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The purchase screen is told that it was opened from the footprint tab.
        assertEquals("footprint", purchase.getStringExtra("transit_from"));

        // female instead; the app going to the background saves too
        main.findViewById(R.id.btn_gender_female).performClick();
        // Pausing and stopping the activity saves the female choice without leaving the tab.
        controller.pause().stop();
        waitFor(() -> sp.getString("profile", "").contains("\"female\":1"));
    }

    @Test
    public void gpsUpdatesStopAtTheFirstFixOrWhenTheHomeScreenIsGone() {
        signIn(newUser("footprint gps"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPConnectionService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // The first round ends with a GPS fix and the second with the activity destroyed; both
        // must remove the listener.
        for (boolean fix : new boolean[]{true, false}) {
            // Clears the cached fix so the tab has to request live updates in each round.
            gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            MainActivity main = controller.get();
            main.mViewPager.setCurrentItem(3);
            FootprintFragment footprint = (FootprintFragment) main.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof FootprintFragment).findFirst().get();
            footprint.onRequestPermissionsResult(1, permission, granted);
            // One listener is registered after the permission callback.
            assertEquals(1, gps.getLocationUpdateListeners().size());
            if (fix) {
                gps.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
                idle();
                // A fix turns the location switch on.
                assertTrue(((Switch) main.findViewById(R.id.switch_location)).isChecked());
            } else {
                controller.pause().stop().destroy();
            }
            // Holds after either ending: the fix in the first round and destruction in the second.
            assertTrue(gps.getLocationUpdateListeners().isEmpty());
        }
    }

    /**
     * Reads a TextView's text on the home screen as a String.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
