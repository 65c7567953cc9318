/*
 * Tests the home screen's chat list page against test servers started once for the class. The
 * first test prepares one chat that is closed both on the server and in local Realm, plus one open
 * chat created only on the server by an invite. It then opens the list and checks the row texts
 * and the count row. Finally it deletes the closed chat through a long press, the option list and
 * a confirm dialog. The second test connects a partner XMPP client, binds the services, sends two
 * messages, and checks the tab badge and the row's unread count and last text.
 */
package com.vr.deer.controller.dialogs;

import static com.vr.deer.controller.conversation.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.vr.deer.MainActivity;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.conversation.ChatTestSupport;
import com.vr.deer.controller.conversation.ChatTestSupport.Account;
import com.vr.deer.fetch.models.CloseConversation;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.socket.XMPPClient;
import com.vr.deer.socket.XMPPConnectionService;

import org.jivesoftware.smack.chat2.Chat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

/** The chat list page of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDialogFragmentTest {

    @BeforeClass
    public static void servers() throws Exception {
        ChatTestSupport.startServers();
    }

    /**
     * The tests treat a negative result as absent: >= 0 waits for a row to appear and < 0 waits
     * for it to be removed.
     */
    private static int position(ConversationDialogListAdapter adapter, String id) {
        return adapter.getItemPosition(id);
    }

    /** Binds the row at position into a fresh holder, as the list does, and returns its view. */
    private static View row(ConversationDialogFragment list, int position) {
        // Creates the holder for the row's own view type, so a row with a different layout, such
        // as the last count row, gets the right views. It then binds it and returns the item view
        // for lookups and clicks.
        ConversationDialogListAdapter adapter = list.mDialogsAdapter;
        DialogsListAdapter.BaseDialogViewHolder holder = adapter.onCreateViewHolder(list.mDialogsList, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void listsChatsFromServerCountsOpenOnesAndDeletesAClosedOne() {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        Account me = ChatTestSupport.signUp("me");
        Account first = ChatTestSupport.signUp("first partner");
        Account second = ChatTestSupport.signUp("second partner");
        ChatTestSupport.signInApp(me);
        // one chat the app knows and which has closed, one only the server knows
        Conversation closed = ChatTestSupport.startConversation(me, second, me);
        // The chat is closed on the server first, and the next line marks the local Realm copy
        // closed as well, so both sides agree.
        ChatTestSupport.api(me.token).closeConversation(new CloseConversation(closed.getId())).blockingFirst();
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Conversation.class).equalTo("id", closed.getId()).findFirst().setClosed(true));
        // The invite returns a numeric id; it is turned into a string because the adapter looks
        // rows up by string id.
        String open = String.valueOf(ChatTestSupport.invite(first, me));

        MainActivity main = TestSupport.startMain();
        // Page 1 of the pager holds the chat list.
        main.mViewPager.setCurrentItem(1);
        ConversationDialogFragment list = (ConversationDialogFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ConversationDialogFragment).findFirst().get();
        // The invited chat exists only on the server, so its row shows up only after the list has
        // fetched from it.
        await("chat from the server", () -> position(list.mDialogsAdapter, open) >= 0);

        ConversationDialogListAdapter adapter = list.mDialogsAdapter;
        IDialog openRow = adapter.getItems().get(position(adapter, open));
        assertEquals("first partner", openRow.getDialogName());
        // A chat with no messages shows the placeholder text as its last message.
        assertEquals(main.getString(R.string.conversation_no_msg), openRow.getLastMessage().getText());
        int closedPosition = position(adapter, closed.getId().toString());
        assertEquals(main.getString(R.string.leaved), adapter.getItems().get(closedPosition).getLastMessage().getText());
        TextView count = row(list, adapter.getItemCount() - 1).findViewById(R.id.conversation_num_textview);
        // The expected text fills the count format with 1 and 3; the 1 matches the single open
        // chat, since the closed one is not counted.
        assertEquals(String.format(main.getString(R.string.conversation_dialog_chat_num), 1, 3), count.getText().toString());

        // a long press on the closed chat offers to delete it
        int rows = adapter.getItemCount();
        assertTrue(row(list, closedPosition).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Picking item 0 in the long-press options opens a confirm dialog, which becomes visible
        // only after the looper is drained.
        TestSupport.idle();
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        // The deletion finishes asynchronously, so the test waits for the row to go.
        await("deleted", () -> position(adapter, closed.getId().toString()) < 0);
        // The chat is removed from local Realm as well as from the list.
        assertNull(Realm.getDefaultInstance().where(Conversation.class).equalTo("id", closed.getId()).findFirst());
        assertEquals(rows - 1, adapter.getItemCount());
        // an open chat offers nothing
        row(list, position(adapter, open)).performLongClick();
        // No new option list opened, so the latest dialog is still the earlier confirm dialog.
        assertEquals(MaterialDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    @Test
    public void chatMessagesThatArriveOnTheHomeScreenAreCountedOnTheRowAndTheBadge() throws Exception {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        Account me = ChatTestSupport.signUp("me");
        Account other = ChatTestSupport.signUp("partner");
        ChatTestSupport.signInApp(me);
        // The partner starts the chat, with me as the other member.
        String id = ChatTestSupport.startConversation(other, me, me).getId().toString();
        XMPPClient partner = ChatTestSupport.partner(other);
        // The chat is addressed to my JID at the ejabberd domain and tagged with the conversation
        // id.
        Chat chat = partner.createChat(me.uid + "@ejabberd", id).getChat2();
        // Connection states are collected before the services are bound, so the connected state
        // cannot be missed.
        List<Object> states = ChatTestSupport.connectionStates();
        XMPPConnectionService service = ChatTestSupport.bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConversationDialogFragment list = (ConversationDialogFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ConversationDialogFragment).findFirst().get();
        // Both the connection and the chat's row must be present before messages arrive, or the
        // counts would have no row to land on.
        await("connected", () -> states.contains(XMPPClient.ConnectionState.connected) && position(list.mDialogsAdapter, id) >= 0);

        ChatTestSupport.partnerSends(chat, id, "hi");
        ChatTestSupport.partnerSends(chat, id, "anyone there?");
        TextView badge = main.findViewById(R.id.main_tab_chats_badge);
        // After two messages the badge must read 2 and be visible.
        await("badge", () -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        IDialog row = list.mDialogsAdapter.getItems().get(position(list.mDialogsAdapter, id));
        assertEquals(2, row.getUnreadCount());
        assertEquals("anyone there?", row.getLastMessage().getText());
        // Disconnects the partner and unbinds the service so that neither outlives the test.
        partner.disconnect();
        service.onUnbind(new Intent());
    }
}
