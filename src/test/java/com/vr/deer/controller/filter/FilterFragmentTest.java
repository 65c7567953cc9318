/*
 * Tests the match filter screen, which is opened from the home screen's menu against a test
 * server. The first test chooses a gender and an interest and confirms. It then checks the
 * "profile" JSON in the "heymandi" preferences and the profile the server returns on enroll, and
 * reopens the screen to check that the choices toggle. The second test grants location permission
 * and checks that the update listener is removed when the screen closes, at the first fix, and
 * when a late answer comes after closing. That last case swaps RxJava's io scheduler, which is why
 * RxJavaPlugins are reset after each test.
 */
package com.vr.deer.controller.filter;

import static com.vr.deer.TestSupport.api;
import static com.vr.deer.TestSupport.idle;
import static com.vr.deer.TestSupport.layout;
import static com.vr.deer.TestSupport.newUser;
import static com.vr.deer.TestSupport.signIn;
import static com.vr.deer.TestSupport.startMain;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.vr.deer.MainActivity;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.Enrollment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The match filter is stored and sent; gender and interest stay single choices. */
@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void filterIsStoredAndSentAndReopensWithIt() throws Exception {
        EnrollResult me = newUser("filter me");
        signIn(me);
        MainActivity main = startMain();
        SharedPreferences sp = main.getSharedPreferences("heymandi", Context.MODE_PRIVATE);

        // male, then the third interest (music)
        FilterFragment filter = openFilter(main);
        filter.getView().findViewById(R.id.radio_m).performClick();
        tapInterest(filter, 2);
        filter.getView().findViewById(R.id.filter_confirm).performClick();
        // The stored profile is written asynchronously, so the test polls until the music flag
        // appears in the JSON text.
        waitFor(() -> sp.getString("profile", "").contains("\"music\":1"));
        JSONObject stored = new JSONObject(sp.getString("profile", null));
        assertEquals(1, stored.getInt("male"));
        assertEquals(0, stored.getInt("female"));
        assertEquals(0, stored.getInt("travel"));
        // No location was ever given, so the stored filter has no location field.
        assertFalse(stored.has("location"));
        // Enrolling again returns the profile the server holds, which shows that the filter was
        // actually sent.
        JsonObject sent = api(me.getTOKEN()).enroll(new Enrollment("filter me", null, "en")).blockingFirst().body().getProfile();
        assertEquals(1, sent.get("male").getAsInt());
        assertEquals(1, sent.get("music").getAsInt());
        idle();
        // Confirming closes the filter, leaving the main container empty once the looper has
        // drained.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));

        // reopened with that filter: female replaces male, a second tap on music clears it
        filter = openFilter(main);
        filter.getView().findViewById(R.id.radio_f).performClick();
        // Position 2 is the music card again, so this second tap clears the choice made before.
        tapInterest(filter, 2);
        filter.getView().findViewById(R.id.filter_confirm).performClick();
        waitFor(() -> sp.getString("profile", "").contains("\"music\":0"));
        stored = new JSONObject(sp.getString("profile", null));
        assertEquals(0, stored.getInt("male"));
        assertEquals(1, stored.getInt("female"));
        // After the second tap every interest field is 0, music included.
        for (String field : new String[]{"travel", "pet", "music", "sport", "heart"}) {
            assertEquals(field, 0, stored.getInt(field));
        }
    }

    @After
    public void resetRx() {
        // Undoes the error handler and io scheduler that the location test installs, so they
        // cannot leak into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void gpsUpdatesStopAtTheFirstFixOrWhenTheScreenClosesAndALateAnswerIsDropped() {
        signIn(newUser("filter gps"));
        MainActivity main = startMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // granted with no cached fix: updates run until the screen closes
        FilterFragment filter = openFilter(main);
        // Calls the permission callback directly with request code 1 as if it had been granted;
        // with no cached fix, location updates start.
        filter.onRequestPermissionsResult(1, permission, granted);
        assertEquals(1, gps.getLocationUpdateListeners().size());
        filter.getView().findViewById(R.id.filter_close).performClick();
        idle();
        // Closing the screen removes the update listener.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        // the first fix sends the filter once and stops the updates
        filter = openFilter(main);
        filter.onRequestPermissionsResult(1, permission, granted);
        // A single simulated fix must be enough to send the filter and stop the updates.
        gps.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        idle();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // Sending the filter closes the screen, which the test waits for.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) == null);

        // closed before the update's answer came: the answer no longer reaches the screen
        List<Throwable> errors = new ArrayList<>();
        // Collects errors that RxJava could not deliver, so a late answer that failed would show
        // up in this list.
        RxJavaPlugins.setErrorHandler(errors::add);
        TestScheduler io = new TestScheduler();
        // Every io scheduler becomes this TestScheduler, so the update's network work waits until
        // triggerActions runs it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        filter = openFilter(main);
        filter.getView().findViewById(R.id.filter_confirm).performClick();
        // The screen closes before any io work has run.
        filter.getView().findViewById(R.id.filter_close).performClick();
        idle();
        // Runs the queued update only now, after the screen is gone.
        io.triggerActions();
        idle();
        // An empty list means the late answer was dropped without any error reaching RxJava.
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * Clicks the menu item, drains the looper so the fragment transaction completes, and returns
     * what the container then holds.
     */
    private static FilterFragment openFilter(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        return (FilterFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static void tapInterest(FilterFragment filter, int position) {
        RecyclerView list = filter.getView().findViewById(R.id.filter_category_list);
        // Forces a layout so view holders exist; findViewHolderForAdapterPosition finds none for a
        // list that was never laid out.
        layout(list);
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        card.findViewById(R.id.category_selector).performClick();
    }
}
