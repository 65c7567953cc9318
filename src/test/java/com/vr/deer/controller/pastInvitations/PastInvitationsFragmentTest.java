/*
 * Drives the past-invitations page of MainActivity against the test server, with users and
 * invitations set up through the REST API before sign-in. Each test opens the page by moving the
 * view pager to index 2 and waits for the adapter to fill. It then forces a layout so row holders
 * exist for the holder helper. A pending invitation is read from the "inviting_invitation_id"
 * preference, which is checked after a refused invite, an accepted one and a reply that arrives
 * late. The last test covers a user without a subscription, who is sent to the purchase screen
 * instead.
 */
package com.vr.deer.controller.pastInvitations;

import static com.vr.deer.TestSupport.alertText;
import static com.vr.deer.TestSupport.api;
import static com.vr.deer.TestSupport.layout;
import static com.vr.deer.TestSupport.newUser;
import static com.vr.deer.TestSupport.signIn;
import static com.vr.deer.TestSupport.startMain;
import static com.vr.deer.TestSupport.subscribe;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vr.deer.MainActivity;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.inAppPurchase.InAppPurchaseActivity;
import com.vr.deer.fetch.models.Disenroll;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.InvitationTarget;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Missed invitations for subscribers, with invite again; an upgrade offer for others. */
@RunWith(RobolectricTestRunner.class)
public class PastInvitationsFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void subscriberSeesMissedInvitationsAndInvitesAgainOnlyWhereAccepted() {
        EnrollResult me = newUser("missed me");
        EnrollResult other = newUser("still here");
        EnrollResult gone = newUser("gone away");
        api(other.getTOKEN()).invite(new InvitationTarget(me.getCid())).blockingFirst();
        api(gone.getTOKEN()).invite(new InvitationTarget(me.getCid())).blockingFirst();
        // Gone invites first and then disenrolls, so me's list still holds an invitation from a
        // user the server now refuses.
        api(gone.getTOKEN()).disenroll(new Disenroll(gone.getCid())).blockingFirst();
        signIn(me);
        // Without subscribe the page shows the upgrade offer instead of the list, as in
        // freeUserGetsTheUpgradeOffer.
        subscribe();
        MainActivity main = startMain();
        SharedPreferences sp = main.getSharedPreferences("heymandi", Context.MODE_PRIVATE);

        main.mViewPager.setCurrentItem(2);
        RecyclerView list = main.findViewById(R.id.past_invitation_recyclerview);
        // Two rows, one per inviter, with the empty-state title hidden.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.no_missed_invitation_title).getVisibility());
        PastInvitationsAdapter adapter = (PastInvitationsAdapter) list.getAdapter();
        // The test does not fix the row order, so other's row is found by cid and gone's row is
        // the other index: with other at 1, 1 - otherRow puts gone at 0.
        int otherRow = adapter.getItem(0).getCid() == other.getCid() ? 0 : 1;
        // findViewHolderForAdapterPosition gives null for rows not yet laid out, so the list is
        // laid out before holder is called.
        layout(list);

        // the server refuses an invitation to someone who left: no countdown
        PastInvitationsAdapter.PastInvitationViewHolder goneHolder = holder(list, 1 - otherRow);
        goneHolder.btnInvite.performClick();
        waitFor(() -> main.getString(R.string.error).equals(alertText(main)));
        assertEquals(View.GONE, goneHolder.progressBar.getVisibility());
        // After the refusal the spinner stays hidden and no pending id is stored, so a failed
        // invite does not block the next one.
        assertFalse(sp.contains("inviting_invitation_id"));

        PastInvitationsAdapter.PastInvitationViewHolder otherHolder = holder(list, otherRow);
        assertEquals("still here", ((TextView) otherHolder.itemView.findViewById(R.id.title)).getText().toString());
        otherHolder.btnInvite.performClick();
        // Once the server accepts, the invitee's cid is stored as a string under the pending key;
        // the chosen count of 1 confirms the invite on the server side.
        waitFor(() -> String.valueOf(other.getCid()).equals(sp.getString("inviting_invitation_id", null)));
        assertEquals(View.VISIBLE, otherHolder.progressBar.getVisibility());
        assertEquals(1, api(other.getTOKEN()).getFootprint().blockingFirst().body().getChosenCount());

        // one invitation at a time
        goneHolder.btnInvite.performClick();
        // Checked without waiting: the pending id stored above refuses the second invite on the
        // spot, before any request.
        assertEquals(main.getString(R.string.inviting_invite), alertText(main));
    }

    @Test
    public void anInviteAnsweredAfterTheScreenIsGoneIsDropped() throws Exception {
        EnrollResult me = newUser("left early");
        EnrollResult other = newUser("waits");
        api(other.getTOKEN()).invite(new InvitationTarget(me.getCid())).blockingFirst();
        signIn(me);
        subscribe();
        MainActivity main = startMain();
        main.mViewPager.setCurrentItem(2);
        RecyclerView list = main.findViewById(R.id.past_invitation_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);

        // a callback's crash reaches RxJava's error handler, which a device turns into an app crash
        List<Throwable> crashes = new ArrayList<>();
        // Collects anything RxJava would hand to its global error handler, so a crash in the late
        // callback becomes a list entry.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            holder(list, 0).btnInvite.performClick();
            // commitNow removes the fragment at once, while the invite request is still in flight.
            main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().getFragments()
                    .stream().filter(f -> f instanceof PastInvitationsFragment).findFirst().get()).commitNow();
            // The server's count proves the request arrived; the sleep and idle then give its
            // response time to reach the removed fragment's callback on the main looper.
            waitFor(() -> api(other.getTOKEN()).getFootprint().blockingFirst().body().getChosenCount() == 1);
            Thread.sleep(500);
            TestSupport.idle();
        } finally {
            // Reset in finally so the collecting handler does not leak into later tests, even when
            // a step above throws.
            RxJavaPlugins.reset();
        }
        // No throwable reached RxJava, and no pending id was written for an answer that came after
        // the screen was gone.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertFalse(main.getSharedPreferences("heymandi", Context.MODE_PRIVATE).contains("inviting_invitation_id"));
    }

    @Test
    public void freeUserGetsTheUpgradeOffer() {
        signIn(newUser("free me"));
        MainActivity main = startMain();

        main.mViewPager.setCurrentItem(2);
        // The click starts the purchase screen with a "transit_from" extra naming this page.
        main.findViewById(R.id.past_Invitation_upgrade_btn).performClick();
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("past_invitation", purchase.getStringExtra("transit_from"));
    }

    /**
     * Casts the holder at an adapter position; it is null until layout(list) has bound that row.
     */
    private static PastInvitationsAdapter.PastInvitationViewHolder holder(RecyclerView list, int position) {
        return (PastInvitationsAdapter.PastInvitationViewHolder) list.findViewHolderForAdapterPosition(position);
    }
}
