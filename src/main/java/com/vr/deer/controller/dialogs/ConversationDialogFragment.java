/*
 * Shows the user's conversations as a chat-library dialog list built from Realm, with native ad
 * rows mixed in for non-subscribers and a final row counting open conversations. onStart opens a
 * Realm, builds the rows from stored conversations and starts watching for new messages. onStop
 * removes that watcher and closes the Realm, so the Realm-backed fields are only usable between
 * the two calls. When the fragment becomes visible it pulls the conversation list from the server,
 * stores unseen conversations and rebuilds the rows. Tapping a row opens the conversation, and
 * long-pressing a closed one offers deletion, which also repairs ad positions.
 */
package com.vr.deer.controller.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.vr.deer.MainActivity;
import com.vr.deer.MainActivityDelegate;
import com.vr.deer.R;
import com.vr.deer.controller.conversation.ConversationAuthor;
import com.vr.deer.controller.conversation.ConversationMessage;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.utils.DateUtils;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ConversationDialogFragment extends Fragment
        implements com.stfalcon.chatkit.dialogs.DialogsListAdapter.OnDialogClickListener,
        com.stfalcon.chatkit.dialogs.DialogsListAdapter.OnDialogLongClickListener,
        com.stfalcon.chatkit.utils.DateFormatter.Formatter,
        MainActivityDelegate,
        ConversationDialogDelegate {

    /**
     * Opened in onStart and closed in onStop; the query results below depend on it being open.
     */
    Realm mRealm;

    /**
     * Live conversation results; conversation rows follow its order, and ad ids and positions are
     * computed from its indexes and size.
     */
    RealmResults<Conversation> mConversations;
    RealmResults<RealmMessage> mMessages;
    DialogsList mDialogsList;
    protected com.stfalcon.chatkit.commons.ImageLoader imageLoader;
    protected ConversationDialogListAdapter mDialogsAdapter;
    /**
     * Current user's cid from preferences, defaulting to 0; compared with each conversation's
     * chosen cid to pick the row name.
     */
    Integer mCid;

    /**
     * Number of conversation rows between ad rows; both building and deletion repair depend on it.
     */
    private int adChatInterval = 5;

    @BindView(R.id.conversation_dialog_root)
    LinearLayout rootLinearLayout;

    /**
     * Set on the first tap so repeated taps do not start a second transition; cleared in onStop or
     * when the id cannot be parsed.
     */
    private boolean isTransitingToConversation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_conversation_dialog, container, false);
        ButterKnife.bind(this, rootView);

        mDialogsList = rootView.findViewById(R.id.conversation_dialog_list_view);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must come before initAdapter and the listener setup, which both query through this
        // instance.
        mRealm = Realm.getDefaultInstance();

        initAdapter();

        realmMessageAddOnChangeListener();

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

        isTransitingToConversation = false;

        // Listeners are removed before the Realm closes because the results belong to it.
        mMessages.removeAllChangeListeners();
        mRealm.close();
    }

    @Override
    public void onClickToolbarButton() {
    }

    @Override
    public void onDialogClick(IDialog dialog) {
        if (isTransitingToConversation) {
            return;
        }

        isTransitingToConversation = true;
        // Conversation rows use the conversation id as text, so parsing it yields the conversation
        // to open.
        try {
            ((MainActivity)getActivity()).transitToConversation(Integer.parseInt(dialog.getId()));
        } catch (NumberFormatException e) {
            isTransitingToConversation = false;
            Log.e(getTag(), "Invalid conversation id", e);
        }
    }

    @Override
    public void onDialogLongClick(IDialog dialog) {
        // Ad rows have negative ids and are ignored; only closed conversations found in the
        // current results get the menu.
        if (Integer.parseInt(dialog.getId()) < 0)
            return;
        Conversation conversation = mConversations.where().equalTo("id", Integer.parseInt(dialog.getId())).findFirst();
        if (conversation == null)
            return;
        if (conversation.getClosed()) {
            showPopUpMenu(dialog, conversation);
        }
    }

    public void showPopUpMenu(IDialog dialog, Conversation conversation) {
        CharSequence[] items;
        items = new CharSequence[1];

       // There is a single choice, so the item handler only acts on index 0.
       items[0] = getString(R.string.conversation_dialog_delete_dialog);

        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setItems(items, (dialog1, which) -> {
                    if (which == 0) {
                        createMessageDialog(
                                getString(R.string.conversation_dialog_delete_dialog_title),
                                getString(R.string.conversation_dialog_delete_dialog_content)
                        )
                        .positiveButton(R.string.delete, null, (d)-> {
                            // Remove the conversation from sp
                            SharedPreferences sharedPrefs =
                                    getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);
                            String strMap = sharedPrefs.getString("conversation_count_map", null);

                            // The stored value is a JSON map from conversation id text to a
                            // boolean; with no saved map nothing is changed.
                            if ( strMap != null ) {
                                Gson gson = new Gson();
                                Type type = new com.google.gson.reflect.TypeToken<HashMap< String, Boolean >>() {}.getType();
                                HashMap < String, Boolean > map = gson.fromJson(strMap, type);

                                // This runs before the Realm delete because a managed Realm object
                                // can no longer be read once it is deleted.
                                if (map.containsKey(conversation.getId().toString())) {
                                    map.remove(conversation.getId().toString());
                                    sharedPrefs.edit()
                                            .putString("conversation_count_map", gson.toJson(map))
                                            .apply();
                                }
                            }

                            // Remove the data from the realm
                            mRealm.executeTransaction(realm -> conversation.deleteFromRealm());

                            // The position is read before deletion, since the id is gone
                            // afterwards; the ad repair starts from that index.
                            int position = mDialogsAdapter.getItemPosition(dialog.getId());
                            mDialogsAdapter.deleteById(dialog.getId());
                            List<IDialog> listData = mDialogsAdapter.getItems();
                            // Shift each following ad dialog down by one position
                            int i =  position;
                            // Example with interval 5: rows [ad -1, c0, c1, c2, c3, c4, ad -2, c5,
                            // ...]; deleting c1 at position 2 leaves ad -2 at position 5 after
                            // only four conversations, so it is swapped with c5 and the walk jumps
                            // 5 ahead to the next ad. Stopping one before the last item keeps i+1
                            // in range.
                            while (i < mDialogsAdapter.getItemCount() - 1) {
                                IDialog item = listData.get(i);

                                if (item instanceof ConversationNativeAdDialog) {
                                    mDialogsAdapter.updateItem(i, listData.get(i+1));
                                    mDialogsAdapter.updateItem(i+1, item);
                                    i = i + adChatInterval;
                                } else
                                    i++;
                            }

                            // Remove the surplus last ad conversation dialog
                            if ( mConversations.size() % adChatInterval != 0) {
                                int idx = (mConversations.size() / adChatInterval + 1) ;
                                if ( mDialogsAdapter.getItems().size() > (mConversations.size() + idx) ) {
                                    String id = String.valueOf((idx+1) * -1);

                                    mDialogsAdapter.deleteById(id);
                                }
                            }

                            return null;
                        })
                        .negativeButton(R.string.btn_cancel, null, null)
                        .show();
                    }
                }).show();
    }

    /**
     * Title and message only; the caller adds the buttons and shows it.
     */
    private com.afollestad.materialdialogs.MaterialDialog createMessageDialog(String title, String content) {
        return new com.afollestad.materialdialogs.MaterialDialog(getActivity())
                .title(null, title)
                .message(null, content, false, 1.0f);
    }

    @Override
    public void onFragmentVisible() {
        // The list is refreshed from the server each time the fragment becomes visible.
        syncConversationListFromApi();
    }

    @Override
    public void onFragmentInvisible() {

    }


    /**
     * Requests page 0 of the conversation list off the main thread and handles the reply on the
     * main thread.
     */
    private void syncConversationListFromApi() {
        new Fetch()
                .getRetrofit()
                .create(FetchAPI.class)
                .getConversationList(0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.body() == null)
                        return;
                    // While the fragment is stopped its Realm is closed (see onStop).
                    if (mRealm.isClosed())
                        return;
                    // Only conversations not already in mConversations are kept; each gets
                    // consecutive user ids, invitor n and chosen n+1, with n from
                    // ConversationUser.newConversationUserId.
                    if (response.code() == 200) {
                        List<Conversation> queryData = new ArrayList<>();
                        com.annimon.stream.Stream.of(response.body())
                                .filter(item -> !mConversations.contains(item))
                                .forEach((item) -> {
                                    long newConversationUserId = ConversationUser.newConversationUserId(mRealm);
                                    item.getInvitor().setId(newConversationUserId);
                                    item.getChosen().setId(newConversationUserId + 1);
                                    queryData.add(item);
                                    });

                        // All new conversations are written in one transaction, then the rows are
                        // rebuilt from the results.
                        mRealm.executeTransaction(realm -> {
                            realm.copyToRealm(queryData);
                        });

                        ArrayList<IDialog> dialogs = getUpdatedConversationList();
                        mDialogsAdapter.setItems(dialogs);
                        mDialogsAdapter.notifyDataSetChanged();
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Builds rows in display order: an ad with id -1 first for non-subscribers, each conversation
     * in mConversations order with an ad after every fifth, then one row counting open
     * conversations. It also recomputes the activity's unread total by clearing it and adding each
     * conversation's unread count.
     */
    private ArrayList<IDialog> getUpdatedConversationList() {
        ArrayList<IDialog> dialogs = new ArrayList<>();

        // Ad Conversation
        if (getActivity() != null && !((MainActivity) getActivity()).isSubscriber()) {
            ConversationNativeAdDialog d = new ConversationNativeAdDialog("-1", this);
            dialogs.add(d);
        }

        ((MainActivity) getActivity()).mViewPagerAdapter.clearTotalUnreadMsg();

        for (int i = 0; i < mConversations.size(); i++) {
            Conversation conversation = mConversations.get(i);

            ConversationMessage msg;
            // The newest message is taken by descending timestamp; when the conversation has none,
            // first() throws IndexOutOfBoundsException and a placeholder with id -1, the
            // no-message text and the conversation's own timestamp is used instead.
            try {
                RealmMessage lastRealmMsg = mRealm.where(RealmMessage.class)
                        .equalTo("conversation.id", conversation.getId())
                        .findAllAsync()
                        .sort("timestamp", Sort.DESCENDING)
                        .first();

                msg = new ConversationMessage(lastRealmMsg.getId().toString(),
                        lastRealmMsg.isSender() ? getSelf() : getReceiver(),
                        lastRealmMsg.getBody(),
                        lastRealmMsg.getTimestamp()
                );

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                msg = new ConversationMessage("-1", getSelf(), getString(R.string.conversation_no_msg), conversation.getTimestamp());
            }

            // Closed conversations show the left-conversation text instead of their last message.
            if (conversation.getClosed()) {
                msg.setId("-1");
                msg.setText(getString(R.string.leaved));
            }

            // The name is the invitor's message when the current user is the chosen side,
            // otherwise the chosen side's message.
            ConversationDialog d = new ConversationDialog(
                    conversation.getId().toString(),
                    mCid.equals(conversation.getChosen().getCid()) ? conversation.getInvitorMessage() : conversation.getChosenMessage(),
                    getAuthors(),
                    msg,
                    conversation.getUnread());

            dialogs.add(d);
            ((MainActivity) getActivity()).mViewPagerAdapter.addTotalUnreadMsg(conversation.getUnread());

            // Ad dialog after every adChatInterval conversations
            if (getActivity() != null &&
                !((MainActivity) getActivity()).isSubscriber() &&
                ( (i + 1) % adChatInterval) == 0) {

                // Ad ids count down from -2: after the 5th conversation (i = 4) idx = (5/5+1)*-1 =
                // -2, after the 10th -3, matching the ids the deletion repair computes.
                int idx = ((i + 1) / adChatInterval +1) * -1;
                ConversationNativeAdDialog adConverDialog = new ConversationNativeAdDialog(String.valueOf(idx ), this);
                dialogs.add(adConverDialog);
            }

        }


        // Counts conversations whose isClosed is false; always the last row.
        ConversationDialogNumDialog d = new ConversationDialogNumDialog(
                mConversations.where().equalTo("isClosed", false).count(),
                this);

        dialogs.add(d);

        return dialogs;
    }

    private void initAdapter() {
        // The adapter is built once and reused on later onStart calls; its image loader loads
        // nothing.
        if (mDialogsAdapter == null) {
            imageLoader = ((imageView, url) -> {
            });

            mDialogsAdapter = new ConversationDialogListAdapter(
                    R.layout.conversation_dialog_list_item,
                    R.layout.conversation_dialog_native_ad,
                    R.layout.conversation_num_item,
                    imageLoader);
        }

          // Descending timestamp, then isClosed ascending so open conversations come before closed
          // ones.
          mConversations = mRealm.where(Conversation.class)
                  .findAllSorted("timestamp", Sort.DESCENDING)
                  .sort("isClosed", Sort.ASCENDING);


        // Read before the rows are built, since getUpdatedConversationList compares against mCid.
        mCid = getActivity()
                .getSharedPreferences("heymandi", Context.MODE_PRIVATE)
                .getInt("cid", 0);
        ArrayList<IDialog> dialogs = getUpdatedConversationList();

        mDialogsAdapter.setItems(dialogs);

        ((MainActivity) getActivity()).setUpTabUnreadBadge();

        mDialogsAdapter.setDatesFormatter(this);
        mDialogsAdapter.setOnDialogClickListener(this);
        mDialogsAdapter.setOnDialogLongClickListener(this);
        mDialogsList.setAdapter(mDialogsAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        mDialogsList.setLayoutManager(layoutManager);
    }



    private void realmMessageAddOnChangeListener() {
        // All messages, loaded asynchronously so the listener can be told which rows were
        // inserted.
        mMessages = mRealm.where(RealmMessage.class).findAllAsync();
        mMessages.addChangeListener((messages, changeSet) -> {
            // Without a change set no inserted rows are known, so nothing is updated.
            if (changeSet == null){
                return;
            }

            // Each inserted message whose conversation is listed replaces that conversation's row,
            // matched by id, with one showing the new message, and adds one to the activity's
            // unread total.
            for (int i : changeSet.getInsertions()) {
                RealmMessage realmMessage = messages.get(i);
                Conversation conversation = realmMessage.getConversation();

                if (mConversations.contains(conversation)) {
                    ConversationMessage message = new ConversationMessage(realmMessage.getId().toString(),
                            realmMessage.isSender() ? getSelf() : getReceiver(),
                            realmMessage.getBody(),
                            realmMessage.getTimestamp());
                    mDialogsAdapter.updateItemById(new ConversationDialog(
                                    conversation.getId().toString(),
                                    mCid.equals(conversation.getChosen().getCid()) ? conversation.getInvitorMessage() : conversation.getChosenMessage(),
                                    getAuthors(),
                                    message,
                                    conversation.getUnread()
                            )
                    );
                    ((MainActivity) getActivity()).mViewPagerAdapter.addTotalUnreadMsg();
                }
            }
            ((MainActivity) getActivity()).setUpTabUnreadBadge();
        });
    }

    @Override
    public void onReceiveRemoteChat(Integer cid) {

    }

    @Override
    public void onReceiveBroadcastInviteReply(Integer cid) {

    }


    @Override
    public void onReceiveRemoteNotification(ServerMessage message, Realm realm, FragmentActivity ref) {

    }

    /**
     * Every row uses the same two authors, self with id "0" and opponent with id "1"; a message's
     * isSender flag picks between them.
     */
    private static ArrayList<ConversationAuthor> getAuthors() {
        ArrayList<ConversationAuthor> users = new ArrayList<>();
        users.add(getSelf());
        users.add(getReceiver());

        return users;
    }

    private static ConversationAuthor getSelf() {
        return new ConversationAuthor("0", "self", false);
    }

    private static ConversationAuthor getReceiver() {
        return new ConversationAuthor("1", "opponent", false);
    }

    /**
     * Today shows the time, yesterday a word, within a week a Chinese weekday, this year a short
     * Chinese date, otherwise a long Chinese date.
     */
    @Override
    public String format(Date date) {
        if (com.stfalcon.chatkit.utils.DateFormatter.isToday(date)) {
            return com.stfalcon.chatkit.utils.DateFormatter.format(date, com.stfalcon.chatkit.utils.DateFormatter.Template.TIME);
        } else if (com.stfalcon.chatkit.utils.DateFormatter.isYesterday(date)) {
            return getString(R.string.date_header_yesterday);
        } else if (DateUtils.isWithinOneWeek(date)) {
            return DateUtils.formatToWeekDay(date, Locale.CHINESE);
        } else if (com.stfalcon.chatkit.utils.DateFormatter.isCurrentYear(date)) {
            return DateUtils.formatToShortChineseDate(date);
        } else {
            return DateUtils.formatToLongChineseDate(date);
        }
    }
}
