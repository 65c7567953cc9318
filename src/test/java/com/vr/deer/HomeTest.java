package com.vr.deer;

import static com.vr.deer.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vr.deer.controller.candidate.Candidate;
import com.vr.deer.controller.candidate.Invitation;
import com.vr.deer.controller.conversation.ConversationActivity;
import com.vr.deer.controller.filter.FilterFragment;
import com.vr.deer.controller.inAppPurchase.InAppPurchaseActivity;
import com.vr.deer.controller.setting.SettingActivity;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;
import com.vr.deer.socket.XMPPConnectionService;
import com.vr.deer.utils.WordFilterUtils;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;

/** The home hub, the candidate feed, invites, ignore, report and incoming invitations. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ServiceController<XMPPConnectionService> xmpp;
    private XMPPTCPConnection otherDevice;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        startServer();
        pointAppAtServer();
        clearRealm();
    }

    @After
    public void tearDown() throws Exception {
        // its broadcast receiver would outlive the test in the JVM-wide LocalBroadcastManager
        if (controller != null) controller.pause().stop().destroy();
        if (otherDevice != null) otherDevice.disconnect();
        if (xmpp != null) stop(xmpp);
        leaveAll();
    }

    private MainActivity start(User me, boolean realXmpp) throws Exception {
        signInApp(me, "me");
        if (realXmpp) {
            xmpp = realXmppService();
        } else {
            silentXmppService();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        if (realXmpp) {
            waitFor("XMPP login", 15, () -> xmppConnected(xmpp.get()));
            idle(0.5); // the initial presence
        }
        return activity;
    }

    private static RecyclerView feed(Activity activity) {
        return activity.findViewById(R.id.search_candidate_recyclerview);
    }

    private static void storeConversation(int id, boolean closed, int unread) {
        Conversation conversation = Conversation.createMock();
        conversation.realmSet$id(id);
        conversation.setClosed(closed);
        conversation.setUnread(unread);
        conversation.setInvitor(new ConversationUser(1, 1, "me", new Date()));
        conversation.getInvitor().setId(2L * id);
        conversation.getChosen().setId(2L * id + 1);
        conversation.setInvitorMessage("me");
        conversation.setChosenMessage("chosen " + id);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(conversation));
        realm.close();
    }

    private static Intent nextChat(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void wordFilterMasksOnlyListedWords() {
        assertEquals("you **** off, ****!", WordFilterUtils.wordFilter("you fuck off, FUCK!"));
        // whole words only for Latin words, anywhere for Chinese ones
        assertEquals("shitake Dickens", WordFilterUtils.wordFilter("shitake Dickens"));
        assertEquals("**仔 hello", WordFilterUtils.wordFilter("仆街仔 hello"));
    }

    @Test
    public void candidateTimesAndDefaultsAndInvitationLifetime() {
        // six fractional digits are microseconds; a missing message and state take their defaults
        Candidate candidate = new Candidate.CandidateGsonHandler().deserialize(new JsonParser()
                .parse("{\"id\":3,\"user\":7,\"timestamp\":\"2020-01-02T03:04:05.123456\"}"), Candidate.class, null);
        assertEquals(1577934245123L, candidate.getTimestamp().getTime());
        assertEquals("", candidate.getMessage());
        assertEquals(Integer.valueOf(0), candidate.getState());

        // an invitation is valid for 15 s from its timestamp, and not again later
        Invitation invitation = new Invitation();
        invitation.realmSet$timestamp(new Date(System.currentTimeMillis() - 5000));
        assertTrue(invitation.isValidInvitation());
        invitation.realmSet$timestamp(new Date(System.currentTimeMillis() - 20000));
        assertFalse(invitation.isValidInvitation());
    }

    @Test
    public void homeHubSubscriptionTabsBadgeResultsBroadcastAndMenu() throws Exception {
        User me = signUp("me");
        storeConversation(5, false, 2);
        storeConversation(6, true, 0);
        MainActivity activity = start(me, false);
        Context app = activity.getApplicationContext();

        // no transaction, or an invalid one: 3 chats; a valid one: 8 and its expiry date
        assertFalse(activity.isSubscriber());
        assertEquals(3, activity.getMaximumConversation());
        assertNull(activity.getSubscriptionExpiryDate());
        activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit().putString("latestTransaction",
                "{\"is_valid\":true,\"expiry_date\":\"2027-01-31 10:00:00.000000+0000\"}").commit();
        assertTrue(activity.isSubscriber());
        assertEquals(8, activity.getMaximumConversation());
        assertEquals(1801389600000L, activity.getSubscriptionExpiryDate().getTime());
        activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit().putString("latestTransaction",
                "{\"is_valid\":false}").commit();
        assertEquals(3, activity.getMaximumConversation());

        // open chats count, closed ones do not; the chat list's unread total becomes the badge
        assertEquals(1, activity.getActiveConversation());
        TextView badge = activity.findViewById(R.id.main_tab_chats_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        activity.findViewById(R.id.main_tab_chats_root).performClick();
        assertEquals(1, activity.mViewPager.getCurrentItem());

        // a chat is opened for a result: back to a page, or on to another chat
        activity.findViewById(R.id.main_tab_footprint).performClick();
        activity.transitToConversation(5);
        Intent chat = nextChat(activity);
        assertEquals(5, chat.getIntExtra("conversation_id", -1));
        shadowOf(activity).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("viewpager_position", 0));
        assertEquals(0, activity.mViewPager.getCurrentItem());
        shadowOf(activity).receiveResult(chat, 2, new Intent().putExtra("target_conversation_id", 6));
        assertEquals(6, nextChat(activity).getIntExtra("conversation_id", -1));

        // an invite reply pushed by FCM opens the new chat through the search page
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("FCMData").putExtra("conversation_id", 5));
        idle(0.2);
        assertEquals(5, nextChat(activity).getIntExtra("conversation_id", -1));

        // the toolbar menu: search's refresh, the filter on the back stack, the settings
        assertNotNull(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_refresh));
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        idle(0.2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof FilterFragment);
        activity.getSupportFragmentManager().popBackStack();
        idle(0.2);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedShowsOtherUsersMasksListedWordsAndRefreshes() throws Exception {
        User me = signUp("me");
        User b = signUp("you fuck off");
        signUp("hello there");
        JsonObject profile = new JsonObject();
        profile.addProperty("female", 1);
        profile.addProperty("travel", 1);
        call("PUT", "profile/update/", b.token, profile);
        MainActivity activity = start(me, false);
        RecyclerView feed = feed(activity);

        waitFor("two candidates", 10, () -> rowTexts(feed, R.id.title).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("you **** off", "hello there")), new HashSet<>(rowTexts(feed, R.id.title)));
        assertEquals(Arrays.asList("Candidate"), rowTexts(feed, R.id.invitation_header));
        View masked = row(feed, R.id.title, "you **** off");
        assertEquals(View.VISIBLE, masked.findViewById(R.id.search_cat_img).getVisibility());
        assertEquals(View.VISIBLE, masked.findViewById(R.id.search_quote).getVisibility());
        assertEquals(View.INVISIBLE, row(feed, R.id.title, "hello there").findViewById(R.id.search_cat_img).getVisibility());

        // a refresh from the toolbar brings the ones not shown yet in place of the rows
        signUp("new here");
        activity.findViewById(R.id.main_toolbar).performClick();
        waitFor("refresh", 10, () -> rowTexts(feed, R.id.title).equals(Arrays.asList("new here")));

        // with the filter off, the words stay (the feed reloads when the screen comes back)
        activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit().putBoolean("pref_fault_lang", false).commit();
        controller.pause().stop().restart().start().resume();
        waitFor("unmasked", 10, () -> new HashSet<>(rowTexts(feed, R.id.title))
                .equals(new HashSet<>(Arrays.asList("you fuck off", "hello there"))));

        // and so does the menu's refresh
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor("menu refresh", 10, () -> rowTexts(feed, R.id.title).equals(Arrays.asList("new here")));
    }

    @Test
    public void inviteChecksTheLimitThenInvitesCountsDownAndOpensTheAcceptedChat() throws Exception {
        User me = signUp("me");
        User b = signUp("bee");
        User c = signUp("sea");
        AtomicInteger invitationToC = new AtomicInteger();
        otherDevice = xmppLogin(c, headline -> {
            JsonObject message = headline.getAsJsonObject("message");
            if (message.get("type").getAsString().equals("receive_invite")) {
                invitationToC.set(message.get("invitation_id").getAsInt());
            }
        });
        MainActivity activity = start(me, true);
        RecyclerView feed = feed(activity);
        waitFor("two candidates", 10, () -> rowTexts(feed, R.id.title).size() == 2);

        // at 3 open chats (the free maximum) no invite goes out; the upgrade is offered
        for (int id = 1; id <= 3; id++) storeConversation(id, false, 0);
        row(feed, R.id.title, "bee").findViewById(R.id.search_candidate_card).performClick();
        idle(0.3);
        assertTrue(alerts(activity).contains(activity.getString(R.string.inviting_more_three)));
        alertButton(activity, activity.getString(R.string.upgrade)).performClick();
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("conv_full", upgrade.getStringExtra("transit_from"));
        shadowOf(activity).getNextStartedActivityForResult(); // the same start, seen as one without a result
        assertEquals(0, call("GET", "distributor/invitations", b.token, null).getAsJsonArray().size());
        clearRealm();

        // 400 (bee has left): a warning, and the row goes to a candidate not shown yet
        leave(b);
        signUp("dee");
        row(feed, R.id.title, "bee").findViewById(R.id.search_candidate_card).performClick();
        waitFor("bee replaced", 10, () -> rowTexts(feed, R.id.title).contains("dee"));
        assertTrue(alerts(activity).contains(activity.getString(R.string.inviting_cant_receive_your_invite)));

        // 200: the row counts down and the invitation is remembered; a second invite waits
        View sea = row(feed, R.id.title, "sea");
        sea.findViewById(R.id.search_candidate_card).performClick();
        waitFor("countdown", 10, () -> sea.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(c.cid), activity.getSharedPreferences("heymandi", Context.MODE_PRIVATE)
                .getString("inviting_invitation_id", null));
        waitFor("the invitation at sea's device", 10, () -> invitationToC.get() > 0);

        // sea accepts: the chat is stored and opened
        JsonObject reply = new JsonObject();
        reply.addProperty("state", 1);
        reply.addProperty("invitation_id", invitationToC.get());
        int conversationId = call("POST", "distributor/v110reply", c.token, reply).getAsJsonObject().get("id").getAsInt();
        waitFor("chat opened", 10, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(conversationId, nextChat(activity).getIntExtra("conversation_id", -1));
        Realm realm = Realm.getDefaultInstance();
        Conversation stored = realm.where(Conversation.class).equalTo("id", conversationId).findFirst();
        assertEquals(Integer.valueOf(me.cid), stored.getInvitor().getCid());
        assertEquals(Integer.valueOf(c.cid), stored.getChosen().getCid());
        assertEquals("sea", stored.getChosenMessage());
        realm.close();
    }

    @Test
    public void ignoringAnotherCandidateReplacesItsRow() throws Exception {
        User me = signUp("me");
        signUp("bee");
        signUp("sea");
        MainActivity activity = start(me, false);
        RecyclerView feed = feed(activity);
        waitFor("two candidates", 10, () -> rowTexts(feed, R.id.title).size() == 2);
        signUp("dee");

        View bee = row(feed, R.id.title, "bee");
        ((com.chauthai.swipereveallayout.SwipeRevealLayout) bee).open(false);
        bee.findViewById(R.id.search_right_view_ignore).performClick();
        waitFor("bee replaced", 10, () -> rowTexts(feed, R.id.title).contains("dee"));
        assertEquals(new HashSet<>(Arrays.asList("sea", "dee")), new HashSet<>(rowTexts(feed, R.id.title)));
        assertTrue(alerts(activity).contains(activity.getString(R.string.ignored)));
        assertEquals(Arrays.asList("Candidate"), rowTexts(feed, R.id.invitation_header));
        // and bee is not offered again
        assertFalse(call("GET", "distributor/v2_random_batch", me.token, null).toString().contains("\"bee\""));
    }

    @Test
    public void reportingTakesACategoryAndRemarksAndReplacesTheRow() throws Exception {
        User me = signUp("me");
        User b = signUp("bee");
        signUp("sea");
        MainActivity activity = start(me, false);
        RecyclerView feed = feed(activity);
        waitFor("two candidates", 10, () -> rowTexts(feed, R.id.title).size() == 2);
        signUp("dee");

        row(feed, R.id.title, "bee").findViewById(R.id.search_right_view_report).performClick();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = categories.findViewById(R.id.flag_radio_group);
        waitFor("categories", 10, () -> group.getChildCount() == 4);
        // newest category first, and checked
        assertEquals("其他", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        // the checked id is what is sent as the category
        assertEquals(4, group.getCheckedRadioButtonId());
        RadioButton harassment = (RadioButton) group.getChildAt(3);
        assertEquals("騷擾", harassment.getText().toString());
        harassment.performClick();
        assertEquals(1, group.getCheckedRadioButtonId());
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0.2);

        AlertDialog remarks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(remarks != categories && remarks.isShowing());
        remarks.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // blank remarks: nothing sent
        idle(0.5);
        assertTrue(remarks.isShowing());
        EditText text = findEditText(remarks.getWindow().getDecorView());
        text.setText("keeps sending links");
        remarks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("bee replaced", 10, () -> rowTexts(feed, R.id.title).contains("dee"));
        assertFalse(remarks.isShowing());
        assertTrue(alerts(activity).contains(activity.getString(R.string.flag_success)));
        assertEquals(1, call("GET", "profile/footprint?version=1", b.token, null).getAsJsonObject().get("user_flag").getAsInt());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void incomingInvitationsCanBeAcceptedIntoAChatOrRejected() throws Exception {
        User me = signUp("me");
        User b = signUp("bee");
        User c = signUp("sea");
        MainActivity activity = start(me, true);
        RecyclerView feed = feed(activity);
        waitFor("two candidates", 10, () -> rowTexts(feed, R.id.title).size() == 2);
        activity.mViewPager.setCurrentItem(1);

        // bee invites: a row under the invitations, and a snackbar away from the search page
        JsonObject target = new JsonObject();
        target.addProperty("cid", me.cid);
        call("PUT", "distributor/invite", b.token, target);
        waitFor("bee's invitation", 10, () -> rowTexts(feed, R.id.search_invitation_title).equals(Arrays.asList("bee")));
        View snackbarText = activity.findViewById(R.id.snackbar_text);
        assertNotNull(snackbarText);
        ((LinearLayout) snackbarText.getParent()).getChildAt(1).performClick();
        assertEquals(0, activity.mViewPager.getCurrentItem());

        // accept: the server's chat is stored with two new chat-user ids and opened
        row(feed, R.id.search_invitation_title, "bee").findViewById(R.id.search_invitation_accept_btn).performClick();
        waitFor("chat opened", 10, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        int conversationId = nextChat(activity).getIntExtra("conversation_id", -1);
        Realm realm = Realm.getDefaultInstance();
        Conversation stored = realm.where(Conversation.class).equalTo("id", conversationId).findFirst();
        assertEquals(Integer.valueOf(b.cid), stored.getInvitor().getCid());
        assertEquals(Integer.valueOf(me.cid), stored.getChosen().getCid());
        assertEquals(stored.getInvitor().realmGet$id() + 1, (long) stored.getChosen().realmGet$id());
        assertFalse(stored.getClosed());
        realm.close();
        waitFor("invitation rows cleared", 5, () -> rowTexts(feed, R.id.search_invitation_title).isEmpty());

        // sea invites and is rejected: the row and the stored invitation go, the server is not told
        call("PUT", "distributor/invite", c.token, target);
        waitFor("sea's invitation", 10, () -> rowTexts(feed, R.id.search_invitation_title).equals(Arrays.asList("sea")));
        row(feed, R.id.search_invitation_title, "sea").findViewById(R.id.search_invitation_delete).performClick();
        waitFor("sea's row removed", 5, () -> rowTexts(feed, R.id.search_invitation_title).isEmpty());
        Realm after = Realm.getDefaultInstance();
        assertEquals(0, after.where(Invitation.class).count());
        after.close();
        assertTrue(call("GET", "distributor/invitations", me.token, null).toString().contains("\"sea\""));
    }
}
