/*
 * Shows a list of random chat candidates fetched from the server, plus incoming invitations kept
 * in Realm, in one reversed RecyclerView. A sectioned adapter holds two header sections, one for
 * candidates and one for invitations. Tapping a candidate sends an invite and starts that row's
 * countdown. An accepted reply arrives by push status 1, by broadcast, or by accepting an incoming
 * invitation; each path stores a Conversation in Realm and hands off to MainActivity. The fragment
 * shares state across these paths: currentCandidateList mirrors the candidate rows,
 * isGettingCandidates blocks overlapping loads and isCounting blocks refreshes and new invites
 * during a countdown. onStart opens Realm and the disposables, and every later step depends on
 * them until onStop closes both.
 */
package com.vr.deer.controller.candidate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vr.deer.MainActivity;
import com.vr.deer.MainActivityDelegate;
import com.vr.deer.R;
import com.vr.deer.controller.inAppPurchase.InAppPurchaseActivity;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;
import com.vr.deer.fetch.models.FlagCategory;
import com.vr.deer.fetch.models.FlagSuspect;
import com.vr.deer.fetch.models.IgnoreTarget;
import com.vr.deer.fetch.models.InvitationReply;
import com.vr.deer.fetch.models.InvitationTarget;
import com.vr.deer.socket.models.HeadlineReplyInvite;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.RealmUtils;
import com.vr.deer.utils.UiUtils;
import com.vr.deer.utils.WordFilterUtils;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * The adapter, its rows and the hosting activity call back into this fragment through the
 * implemented interfaces: item clicks, touches, push and broadcast events, toolbar taps, flag,
 * ignore and replace requests, swipe registration and countdown state.
 */
public class SearchFragment extends Fragment implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener, View.OnTouchListener, MainActivityDelegate, InvitationDelegate, SearchFragmentDelegate, SearchListItemDelegate {

    private static final String TAG = "SearchFragment";

    /**
     * ButterKnife fills these in onCreateView, so they are usable only after the view has been
     * created.
     */
    @BindView(R.id.search_root) RelativeLayout searchRoot;
    @BindView(R.id.search_bottom_adView) AdView searchAdView;
    @BindView(R.id.search_bottom_adView_layout) LinearLayout adRoot;
    @BindView(R.id.search_candidate_recyclerview) RecyclerView candidateRecyclerView;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Read from the preference pref_fault_lang, which defaults to true. When true, every candidate
     * and invitation message passes through WordFilterUtils.wordFilter before display. It is read
     * again in onStart so a change made elsewhere applies when the fragment returns.
     */
    boolean mIsFaultLangAble;
    private Realm mRealm;
    /**
     * An async query sorted newest first. It is kept in a field so onStop can remove its listener,
     * and the change listener indexes into it by insertion position.
     */
    private RealmResults<Invitation> mInvitations;

    private FetchAPI api;
    /**
     * Blocks overlapping candidate loads. It is reset on success, on a null body, on error and in
     * onStop, because disposing the subscription there drops the callbacks that would otherwise
     * reset it.
     */
    private boolean isGettingCandidates = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The last candidate list returned by the server, shuffled before display.
     */
    private List<Candidate> candidates;

    /**
     * The same RecyclerView that ButterKnife binds as candidateRecyclerView, looked up again by
     * id.
     */
    RecyclerView recyclerView;
    View thumbView;

    /**
     * Created in onStart and disposed in onStop. Only the candidate load in getDatabaseList is
     * added to it, so stopping the fragment cancels that request's callbacks.
     */
    io.reactivex.disposables.CompositeDisposable mDisposables;

    /**
     * One helper is passed to every candidate and invitation item, so all rows share it.
     */
    private final com.chauthai.swipereveallayout.ViewBinderHelper viewBinderHelper = new com.chauthai.swipereveallayout.ViewBinderHelper();

    SearchAdapter adapter;
    /**
     * The backing list handed to the adapter in onCreate.
     */
    List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> listItems;

    /**
     * Ids of the displayed candidates in row order. The code treats candidate rows as global
     * positions 1 to N, so the id for position p sits at index p - 1. The list is sent with the
     * random, flag and ignore requests.
     */
    private List<Integer> currentCandidateList = new ArrayList<>();

    androidx.appcompat.app.ActionBar toolbar;

    /**
     * Section headers. Candidate rows are added under the first and incoming invitations under the
     * second.
     */
    SearchHeaderItem mCandidateHeader = new SearchHeaderItem("Candidate");
    SearchHeaderItem mInvitationHeader = new SearchHeaderItem("Invite");

    /**
     * The row whose swipe panel most recently registered itself. Any touch or item click closes it
     * and clears this field.
     */
    private SearchViewHolder searchViewHolder;
    /**
     * The holder of the last invited candidate, so a push reply can stop its countdown.
     */
    SearchViewHolder mSearchTimerVH;
    /**
     * Set by rows through searchListItemIsCounting. While it is true, refreshing and sending a new
     * invite only show a warning.
     */
    private boolean isCounting;

    /**
     * The checked radio id in the flag dialog. Radio ids are set to category ids, so this is the
     * category sent to the server. It starts at -1 and keeps its last value between dialogs.
     */
    private int selectedFlagCat = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listItems = new ArrayList<>();

        adapter = new SearchAdapter(listItems, this);
        adapter.setSearchFragmentDelegate(this);
        adapter.setInvitationDelegate(this);
        adapter.setDisplayHeadersAtStartUp(true);

        api = new Fetch().getRetrofit().create(FetchAPI.class);
        mIsFaultLangAble = getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE).getBoolean("pref_fault_lang", true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        ButterKnife.bind(this, v);
        ButterKnife.bind(v);

        recyclerView = v.findViewById(R.id.search_candidate_recyclerview);
        // Any touch on the list closes an open swipe row. onTouch returns false, so scrolling
        // still works.
        recyclerView.setOnTouchListener(this);
        thumbView = inflater.inflate(R.layout.progress_bar_thumb, null, false);
        recyclerView.addItemDecoration(new OverlapDecoration());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Subscribers get no banner. If getActivity() is null, the else branch runs and the ad is
        // loaded. The cast assumes the host is MainActivity.
        if (getActivity() != null && ((MainActivity) getActivity()).isSubscriber()) {
            adRoot.setVisibility(View.GONE);
        } else {
            adRoot.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            searchAdView.loadAd(adRequest);
        }

        // The cast assumes the host is an AppCompatActivity.
        toolbar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

        initializeSwipeToRefresh(v);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        mDisposables = new io.reactivex.disposables.CompositeDisposable();
        mRealm = Realm.getDefaultInstance();

        // This query must be registered after mRealm is opened on the line above.
        addInvitationsChangeListener();

        mIsFaultLangAble = getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE).getBoolean("pref_fault_lang", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads candidates on every resume, replacing the rows currently shown.
        getDatabaseList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        mInvitations.removeAllChangeListeners();

        mDisposables.dispose();
        isGettingCandidates = false;
        mRealm.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The code treats a null change set as the first delivery and offers every stored invitation.
     * Later deliveries offer only the inserted rows, looked up by index in mInvitations. Deletions
     * and modifications are ignored here, so rows are removed from the adapter only through
     * removeInvitation. receiveInvitation skips duplicates and invalid invitations, so offering
     * the full set again does not add rows twice.
     */
    private void addInvitationsChangeListener() {
        mInvitations = mRealm.where(Invitation.class).findAllSortedAsync("timestamp", Sort.DESCENDING);
        mInvitations.addChangeListener((invitations, changeSet) -> {
            if (changeSet == null) {
                Log.d(TAG, invitations.size() + "");
                for (Invitation invitation : invitations) {
                    receiveInvitation(invitation);
                }
            } else {
                for (int index : changeSet.getInsertions()) {
                    receiveInvitation(mInvitations.get(index));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh && !isGettingCandidates) {
            if (!isCounting) {
                getDatabaseList();
            } else {
                DialogUtils
                    .getWarningAlerterContentOnly(getActivity(), getString(R.string.inviting_refresh))
                    .show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveRemoteChat(Integer conversationId) {

    }

    @Override
    public void onReceiveRemoteNotification(ServerMessage serverMessage, Realm realm, FragmentActivity activity) {
        Log.d(TAG, "onReceiveRemoteNotification(): " + serverMessage.getMessage().getType());
        Conversation conversation;
        switch (serverMessage.getMessage().getType()) {
            case receive_invite:
                RealmUtils.createInvitationToRealm(serverMessage);

                break;
            case reply_invite:
                HeadlineReplyInvite replyInviteMessage = (HeadlineReplyInvite) serverMessage.getMessage();
                switch (replyInviteMessage.getStatus()) {
                    case 1:

                        conversation = new Conversation();
                        conversation.load(replyInviteMessage);

                        // Uses the application context, so reading the local user does not depend
                        // on this fragment being attached. A missing uid or cid defaults to -1 and
                        // a missing username to an empty string.
                        SharedPreferences sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences("heymandi",
                                Context.MODE_PRIVATE);

                        Integer invitorId = sharedPreferences.getInt("uid", -1);
                        Integer invitorCharacterId = sharedPreferences.getInt("cid", -1);
                        ConversationUser invitor = new ConversationUser(invitorId,
                                invitorCharacterId, sharedPreferences.getString("username", ""), new Date());

                        conversation.setInvitor(invitor);

                        // Two consecutive ids are reserved from one call. For example, if
                        // newConversationUserId returns 7, the invitor gets 7 and the chosen user
                        // gets 8.
                        long newConvUserId = ConversationUser.newConversationUserId(realm);
                        conversation.getInvitor().setId(newConvUserId);
                        conversation.getChosen().setId(newConvUserId + 1);
                        conversation.setInvitorMessage(conversation.getInvitor().getMessage());
                        conversation.setChosenMessage(conversation.getChosen().getMessage());

                        // Stops the countdown on the row saved when the invite was sent, so
                        // isCounting can clear.
                        if (mSearchTimerVH != null) {
                            mSearchTimerVH.disposeCountDown();
                        }

                        Log.d("#body", conversation.toString());
                        startConversation(conversation, realm, activity);
                        break;
                    case 2:
                        if (mSearchTimerVH != null) {
                            mSearchTimerVH.disposeCountDown();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onReceiveBroadcastInviteReply(Integer conversationId) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("heymandi",
                Context.MODE_PRIVATE);

        String invitationId = sharedPreferences.getString("inviting_invitation_id", null);
        SearchListItem item = (SearchListItem) adapter.getItemById(invitationId);
        if (item != null) {
            item.searchViewHolder.disposeCountDown();
        }

        if (conversationId != -1) {
            Conversation conversation = mRealm.where(Conversation.class).equalTo("id", conversationId).findFirst();
            startConversation(conversation, mRealm, getActivity());
        }
    }

    @Override
    public void onClickToolbarButton() {
        if (!isGettingCandidates) {
            if (!isCounting) {
                getDatabaseList();
            } else {
                DialogUtils.getWarningAlerterContentOnly(getActivity(),
                                getString(R.string.inviting_refresh)).show();
            }
        }
    }

    @Override
    public void onFragmentVisible() {

    }

    @Override
    public void onFragmentInvisible() {

    }

    /**
     * Replaces one candidate row in place and keeps the id list aligned. For itemGlobalPosition 3,
     * the adapter item at 3 is replaced and index 2 of currentCandidateList gets the new id. The
     * position must be at least 1 and within the candidate rows.
     */
    void replaceCandidate(Candidate body, int itemGlobalPosition) {
        SearchListItem listItem;

        if (mIsFaultLangAble) {
            listItem = new SearchListItem(body.getId() + "", WordFilterUtils.wordFilter(body.getMessage()),
                    body.getInterest(), body.getGender(), body.getLocation(), viewBinderHelper, mCandidateHeader);
        } else {
            listItem = new SearchListItem(body.getId() + "", body.getMessage(), body.getInterest(), body.getGender(), body.getLocation(), viewBinderHelper, mCandidateHeader);
        }

        listItem.delegate = this;

        adapter.replaceAt(itemGlobalPosition, listItem);
        currentCandidateList.set(itemGlobalPosition - 1, body.getId());
    }

    @Override
    public void randomSingleCandidate(final int itemGlobalPosition) {

        api.randomSingle()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(loadCandidateRes -> {
                    if (loadCandidateRes.body() != null) {
                        replaceCandidate(loadCandidateRes.body(), itemGlobalPosition);
                    }
                }, error-> {
                    Log.d("Retrofit", String.format("Error, Message: %s", error.getMessage()));
                });
    }

    @Override
    public void flagCandidate(final Integer targetCandidateId, final int itemGlobalPosition) {
        final androidx.appcompat.app.AlertDialog alert;

        mFirebaseAnalytics.logEvent("mandi_open_flag_view", new Bundle());

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View flagView = inflater.inflate(R.layout.flag_popup_cat, null);

        RadioGroup radioGroup = flagView.findViewById(R.id.flag_radio_group);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            selectedFlagCat = checkedId;
        });
        final MaterialProgressBar mProgressBar = flagView.findViewById(R.id.flag_loading);

        builder.setTitle(R.string.flag_dialog_title)
                .setMessage(R.string.flag_dialog_content)
                .setView(flagView)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_cancel, (dialog, id) -> {

                });

        // The builder's cancel handler is replaced by the negative button set on the created
        // dialog below, which dismisses it.
        alert = builder.create();

        View custom_view = inflater.inflate(R.layout.custom_dialog_bg, null);
        // Reuses the background drawable of an inflated layout as the dialog window background.
        alert.getWindow().setBackgroundDrawable(custom_view.getBackground());

        // The standard positive button closes this dialog, and the remarks dialog's back button
        // reopens it.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_flag), (dialog, which) -> {
            openFlagRemarks(targetCandidateId, itemGlobalPosition, selectedFlagCat, alert);
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), (dialog, which) -> {
            alert.dismiss();
        });

        alert.getWindow().getAttributes().windowAnimations = R.style.FirstFlagDialogCategoryOpen;
        alert.show();

        api.getFlagCategory()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // On any status other than 200 the progress bar stays and no options are
                    // added, so selectedFlagCat keeps its earlier value, which is -1 if it was
                    // never set.
                    if (res == null) return;

                    if (res.code() == 200) {
                        List<FlagCategory> flagCategories = res.body();
                        mProgressBar.setVisibility(View.GONE);
                        // Sorts by descending id. For example, ids 1, 2, 3 become 3, 2, 1, and the
                        // highest id becomes the default checked option.
                        flagCategories = Stream.of(flagCategories).sortBy(x -> -x.getId()).toList();

                        for (int i = 0; i < flagCategories.size(); i++) {
                            RadioButton rb = new RadioButton(getActivity());
                            rb.setText(flagCategories.get(i).getTcName());
                            rb.setId(flagCategories.get(i).getId());
                            rb.setTextColor(UiUtils.getColorDarkGrey(getActivity()));
                            radioGroup.addView(rb);

                            if (i == 0) {
                                // Checking the first button fires the group listener, so
                                // selectedFlagCat is set even if the user never taps an option.
                                rb.setChecked(true);
                            }
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                });
    }

    /**
     * The second dialog collects a free-text remark for the chosen category. Its Back button
     * reshows the category dialog with a different animation.
     */
    private void openFlagRemarks(final Integer targetCandidateId, final int itemGlobalPosition,
                                 final Integer flagCatId, final androidx.appcompat.app.AlertDialog superAlert) {
        final androidx.appcompat.app.AlertDialog alertRemarks;
        final EditText mEditText;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        final LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final float scale = getActivity().getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels with rounding. At density 2.0 this gives 20 * 2.0 + 0.5 = 40.5,
        // cast to 40 px.
        int padding = (int) (20 * scale + 0.5f);

        params.setMargins(padding, padding, padding, padding);

        mEditText = new EditText(getActivity());
        mEditText.setLayoutParams(params);
        mEditText.setGravity(Gravity.TOP | Gravity.LEFT);

        mEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        linearLayout.addView(mEditText, params);

        builder
                .setTitle(R.string.flag_dialog_title)
                .setMessage(R.string.flag_dialog_content)
                .setView(linearLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_flag, (dialog, which) -> {

                })
                .setNegativeButton(R.string.btn_back_step, (dialog, id) -> {
                    superAlert.getWindow().getAttributes().windowAnimations = R.style.FirstFlagDialogCategoryBackTo;
                    superAlert.show();
                });

        alertRemarks = builder.create();
        alertRemarks.getWindow().getAttributes().windowAnimations = R.style.FlagDialogThemeRemarks;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View custom_view = inflater.inflate(R.layout.custom_dialog_bg, null);
        alertRemarks.getWindow().setBackgroundDrawable(custom_view.getBackground());

        alertRemarks.show();

        // Buttons exist only after show(). Replacing the click listener here stops the default
        // auto-dismiss, so the dialog stays open on empty input or a failed request and closes
        // only on success.
        Button btnFlag = alertRemarks.getButton(DialogInterface.BUTTON_POSITIVE);
        btnFlag.setOnClickListener(v -> {
            // Input that is empty or only whitespace is ignored and the dialog stays open.
            if (mEditText.getText().toString().trim().length() == 0)
                return;

            api
                    .flag(new FlagSuspect(targetCandidateId, true, currentCandidateList, flagCatId, mEditText.getText().toString()))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(flagCandidateRes -> {
                        // Retrofit leaves body() null for non-2xx responses, so server errors land
                        // in this branch. The else branch below is reached only by 2xx codes other
                        // than 200.
                        if (flagCandidateRes.body() == null) {
                            DialogUtils
                                    .getErrorAlerterContentOnly(getActivity(),
                                            getString(R.string.flag_failed)).show();
                            return;
                        }

                        if (flagCandidateRes.code() == 200) {
                            // The server answers with a replacement candidate, which takes the
                            // flagged row's place.
                            replaceCandidate(flagCandidateRes.body(), itemGlobalPosition);

                            DialogUtils
                                    .getSuccessAlerterContentOnly(getActivity(),
                                            getString(R.string.flag_success)).show();
                            alertRemarks.dismiss();
                        } else {
                            Log.d("Retrofit", String.format("Error, Message: %s", flagCandidateRes.message()));

                            DialogUtils
                                    .getErrorAlerterContentOnly(getActivity(),
                                            getString(R.string.flag_failed)).show();
                        }
                    }, error -> {
                        Log.d("Retrofit", String.format("Error, Message: %s", error.getMessage()));

                        DialogUtils
                                .getErrorAlerterContentOnly(getActivity(),
                                        getString(R.string.flag_failed)).show();
                    });
        });
    }

    /**
     * Adds the candidate to the ignore list on the server. A 200 reply carries a replacement
     * candidate, which takes over the row at the same position. Any other status or an error shows
     * the failure message.
     */
    @Override
    public void ignoreCandidate(final Integer candidateId, final int itemGlobalPosition) {

        // make api call to server that we are now ignoring
        api
                .addCandidateToIgnoreList(new IgnoreTarget(candidateId, true, currentCandidateList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ignoreRes -> {
                    if (ignoreRes.code() == 200) {
                        replaceCandidate(ignoreRes.body(), itemGlobalPosition);

                        DialogUtils
                                .getSuccessAlerterContentOnly(getActivity(),
                                        getString(R.string.ignored)).show();
                    } else {
                        DialogUtils
                                .getErrorAlerterContentOnly(getActivity(),
                                        getString(R.string.ignore_failed)).show();
                    }
                }, error -> DialogUtils
                        .getErrorAlerterContentOnly(getActivity(),
                                getString(R.string.ignore_failed)).show());
    }

    /**
     * Replaces every candidate row with a fresh, shuffled batch. It returns early during a load,
     * before onStart or after onStop (Realm null or closed), and when the fragment is not added.
     * The flag is set before the request and cleared on every outcome.
     */
    public void getDatabaseList() {
        if (isGettingCandidates) return;

        if (mRealm == null || mRealm.isClosed()) return;
        if (!isAdded()) return;

        isGettingCandidates = true;

        mDisposables.add(api
                .random(currentCandidateList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(loadCandidateRes -> {
                    // Retrofit leaves body() null for non-2xx responses as well, so server errors
                    // also show the timeout message.
                    if (loadCandidateRes.body() ==  null) {
                        DialogUtils
                                .getErrorAlerterContentOnly(getActivity(),
                                        getString(R.string.error_timeout)).show();

                        isGettingCandidates = false;
                        return;
                    }

                    candidates = loadCandidateRes.body();
                    Collections.shuffle(candidates);

                    // Removes currentCandidateList.size() rows starting at position 1. The count
                    // must be taken before the list is cleared on the next line.
                    adapter.removeRange(1, currentCandidateList.size());
                    currentCandidateList.clear();

                    Stream.of(candidates).forEach(candidate -> {
                        SearchListItem listItem;

                        if (mIsFaultLangAble) {
                            listItem = new SearchListItem(candidate.getId() + "",
                                    WordFilterUtils.wordFilter(candidate.getMessage()),
                                    candidate.getInterest(), candidate.getGender(), candidate.getLocation(), viewBinderHelper, mCandidateHeader);
                        } else {
                            listItem = new SearchListItem(candidate.getId() + "",
                                    candidate.getMessage(),
                                    candidate.getInterest(), candidate.getGender(), candidate.getLocation(), viewBinderHelper, mCandidateHeader);
                        }

                        listItem.delegate = this;

                        // Ids are appended in the same order as the rows, keeping index i matched
                        // to global position i + 1.
                        currentCandidateList.add(candidate.getId());

                        // Each candidate's index in the shuffled list becomes its position within
                        // the candidate section.
                        adapter.addItemToSection(listItem, mCandidateHeader, candidates.indexOf(candidate));

                        // In the reversed layout the last position is drawn highest, so this
                        // scrolls to the top of the list.
                        recyclerView.scrollToPosition(adapter.getCurrentItems().size() - 1);
                    });

                    isGettingCandidates = false;
                }, error -> {
                    Log.d("Retrofit", String.format("Error, Message: %s", error.getMessage()));
                    isGettingCandidates = false;
                }));
    }

    /**
     * Pull to refresh follows the same guard as the refresh menu item. The spinner is switched off
     * at the end of the listener, right after the request starts, not when the load finishes.
     */
    private void initializeSwipeToRefresh(View v) {
        mSwipeRefreshLayout = v.findViewById(R.id.search_swipeRefreshLayout);
        // Pull distance in pixels before a refresh fires.
        mSwipeRefreshLayout.setDistanceToTriggerSync(390);
        mSwipeRefreshLayout.setOnTouchListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (!isGettingCandidates) {
                // Start showing the refresh animation.
                if (!isCounting) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getDatabaseList();
                } else {
                    DialogUtils.getWarningAlerter(getActivity(), getString(R.string.inviting_refresh)).show();
                }
            }
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch continue to the list and the refresh layout.
        if (searchViewHolder != null) {
            closeSwipeListItem();
        }

        return false;
    }

    @Override
    public boolean onItemClick(View view, final int position) {
        closeSwipeListItem();


        if (adapter.getItemViewType(position) != R.layout.search_invitation_item) {
            if (!isCounting) {

                // Blocks when active conversations reach the maximum. For example, with a maximum
                // of 3 and 3 active, 3 > 2 blocks the invite. Only a maximum of exactly 3 offers
                // the upgrade button.
                if (getActivity() != null && ((MainActivity) getActivity()).getActiveConversation() > ((MainActivity) getActivity()).getMaximumConversation() - 1) {
                    if (((MainActivity) getActivity()).getMaximumConversation() == 3) {
                        DialogUtils
                                .getWarningAlerter(getActivity(),
                                        getString(R.string.inviting_more_three),
                                        getString(R.string.inviting_call_to_upgrade))
                                .addButton(getString(R.string.upgrade), R.style.UpgradeButton, click -> {
                                    Intent intent = new Intent(getContext(), InAppPurchaseActivity.class);
                                    // The extra tells the purchase screen it was opened because
                                    // the conversation limit was reached.
                                    intent.putExtra("transit_from", "conv_full");
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_bottom);
                                }).show();
                    } else {
                        DialogUtils
                                .getWarningAlerter(getActivity(),
                                        getString(R.string.inviting_more_three)).show();
                    }

                    return true;
                }

                SearchListItem searchListItem = (SearchListItem) adapter.getItem(position);
                if (searchListItem == null) return true;

                final SearchViewHolder searchVH = searchListItem.searchViewHolder;
                // Saved before the request so a push reply can stop this row's countdown.
                mSearchTimerVH = searchVH;

                // The call order of observeOn and subscribeOn does not matter here: the request
                // runs on the IO scheduler and the callbacks still run on the main thread.
                api
                    .invite(new InvitationTarget(Integer.parseInt(searchListItem.id)))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(response -> {
                        switch (response.code()) {
                            case 200:
                                // The countdown starts only after the server accepts the invite.
                                // The stored id lets onReceiveBroadcastInviteReply find this row
                                // later.
                                searchVH.countDown();

                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("heymandi",
                                    Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("inviting_invitation_id", searchListItem.id);
                                editor.apply();

                                break;
                            case 400:
                                searchVH.disposeCountDown();
                                DialogUtils
                                    .getWarningAlerter(getActivity(), getString(R.string.oops),
                                            getString(R.string.inviting_cant_receive_your_invite)).show();
                                // A 400 reply means this candidate cannot receive the invite, so
                                // the row is replaced with a random new candidate.
                                randomSingleCandidate(position);
                                break;
                            default:
                                searchVH.disposeCountDown();
                                DialogUtils
                                    .getErrorAlerterContentOnly(getActivity(),
                                            getString(R.string.invite_error)).show();
                                break;
                        }
                    }, error -> {
                        searchVH.disposeCountDown();
                        Log.d("Retrofit", String.format("Error, Message: %s", error.getMessage()));

                        DialogUtils
                                .getErrorAlerterContentOnly(getActivity(),
                                        getString(R.string.invite_error)).show();
                    });
            } else {
                DialogUtils.getWarningAlerterContentOnly(getActivity(), getString(R.string.inviting_invite)).show();
            }
        }

        return false;
    }

    @Override
    public void registerSwipeListItem(SearchViewHolder searchViewHolder) {
        this.searchViewHolder = searchViewHolder;
    }

    @Override
    public void unregisterSwipeListItem() {
        searchViewHolder = null;
    }

    @Override
    public void searchListItemIsCounting(boolean isCounting) {
        this.isCounting = isCounting;
    }

    private void closeSwipeListItem() {
        // Closes the panel with animation and forgets it, so onTouch stops trying to close it.
        if (searchViewHolder != null) {
            searchViewHolder.searchSwipeRevealLayout.close(true);
            unregisterSwipeListItem();
        }
    }

    /**
     * Adds one stored invitation as a row at the end of the invitation section. It skips
     * invitations already shown, matched by the iid string, and those that fail isValidInvitation.
     * The row receives the remaining time as an int.
     */
    private void receiveInvitation(Invitation invitation) {

        boolean isExisted = adapter.getCurrentItems().contains(adapter.getItemById(invitation.getIid().toString()));

        if (isExisted) {
            return;
        }

        if (!invitation.isValidInvitation()) {
            return;
        }

        InvitationListItem invitationListItem;

        if (mIsFaultLangAble) {
            invitationListItem = new InvitationListItem(invitation.getIid().toString(),
                    WordFilterUtils.wordFilter(invitation.getMessage()),
                    invitation.getTimeRemaining().intValue(), invitation.getInterest(), invitation.getGender(), invitation.getLocation(), viewBinderHelper, mInvitationHeader);
        } else {
            invitationListItem = new InvitationListItem(invitation.getIid().toString(),
                    invitation.getMessage(),
                    invitation.getTimeRemaining().intValue(), invitation.getInterest(), invitation.getGender(), invitation.getLocation(), viewBinderHelper, mInvitationHeader);
        }


        List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = adapter.getCurrentItems();
        adapter.addItemToSection(invitationListItem, mInvitationHeader, items.size());

        // In the reversed layout the last position is drawn highest, so this scrolls the new
        // invitation into view.
        recyclerView.smoothScrollToPosition(adapter.getCurrentItems().size() - 1);

        // The snackbar appears only when the activity's pager is not on page 0.
        if (getActivity() != null && ((MainActivity) getActivity()).mViewPager.getCurrentItem() != 0) {
            ((MainActivity) getActivity()).showNewInvitationSnackBar();
        }
    }

    /**
     * Deletes the invitation from Realm on a background thread, then removes its row on the UI
     * thread. If no Realm record matches the id, the row stays. The change listener ignores
     * deletions, so the row must be removed here.
     */
    @Override
    public void removeInvitation(final InvitationListItem item) {

        if (mRealm.isClosed()) return;

        mRealm.executeTransactionAsync((realm) -> {
            if (realm.isClosed()) return;

            Invitation invitation = realm
                    .where(Invitation.class)
                    .equalTo("iid", Integer.valueOf(item.id))
                    .findFirst();
            
            if (invitation != null) {
                invitation.deleteFromRealm();

                // A row no longer in the adapter, or a detached fragment, skips the UI update, but
                // the Realm record is still deleted.
                if (adapter.getGlobalPositionOf(item) == -1) return;
                if (getActivity() == null) return;

                getActivity().runOnUiThread(() -> adapter.removeItem(adapter.getGlobalPositionOf(item)));
            }
        });
    }

    @Override
    public void acceptInvitation(InvitationListItem invitationListItem) {
        // Sends an accept reply. A 200 reply carries the new conversation, which is stored and
        // opened. 417 and other codes show dialogs, and a network error re-enables the row's
        // button so the user can try again.
        api
                .reply(new InvitationReply(Integer.valueOf(invitationListItem.id), InvitationReply.State.accept))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(reply -> {
                    Conversation conversation;
                    switch (reply.code()) {
                        case 200:
                            // start conversation
                            conversation = reply.body();

                            // An instance of its own, as onStop closes mRealm before a late reply.
                            try (Realm realm = Realm.getDefaultInstance()) {
                                // Create new ConversationUser and transit to conversation view
                                long newConvUserId = ConversationUser.newConversationUserId(realm);
                                // Same id scheme as the push path: the invitor gets the reserved
                                // id and the chosen user the next one.
                                conversation.getInvitor().setId(newConvUserId);
                                conversation.getChosen().setId(newConvUserId + 1);
                                conversation.setInvitorMessage(conversation.getInvitor().getMessage());
                                conversation.setChosenMessage(conversation.getChosen().getMessage());

                                startConversation(conversation, realm, getActivity());

                            } catch (NullPointerException npe) {
                                Log.e(this.getClass().getName(), "SF-NU : ", npe);
                            }

                            break;
                        case 417:
                            // If one of us is still have an 'in progress' chat
                            // Then a new chat can no longer started
                            DialogUtils.getWarningAlerter(getActivity(),
                                            getString(R.string.oops),
                                            getString(R.string.error_oppo_limit_existed)).show();

                            break;
                        default:
                            Log.e(TAG, "Server error while creating conversation, status code: " + reply.code());

                            DialogUtils.getErrorAlerter(getActivity(),
                                            getString(R.string.error_exist),
                                            getString(R.string.accept_invite_error)).show();

                    }
                }, error -> {
                    // Turns the row's button back on.
                    invitationListItem.invitationViewHolder.setButtonState(true);
                    Log.e(TAG, "Error while accepting invitation", error);

                    DialogUtils.getErrorAlerter(getActivity(),
                                    getString(R.string.error_exist),
                                    getString(R.string.accept_invite_error)).show();
                });
    }

    /**
     * Clears every invitation row from the adapter, but not from Realm, then stores the
     * conversation and switches the activity to it. copyToRealm is used only when no conversation
     * with that id exists, because it cannot overwrite an existing primary key; otherwise
     * copyToRealmOrUpdate merges. The transaction runs synchronously on the Realm passed in.
     */
    private void startConversation(Conversation conversation, Realm realm, FragmentActivity activity) {
        if (adapter != null) {
            adapter.removeItems(adapter.getSectionItemPositions(mInvitationHeader));
        }

        final Conversation conv = realm.where(Conversation.class).equalTo("id", conversation.getId()).findFirst();

        if (conv == null) {
            realm.executeTransaction((transactionRealm) -> {
                transactionRealm.copyToRealm(conversation);

                ((MainActivity) activity).transitToConversation(conversation.getId());
            });
        } else {
            realm.executeTransaction((transactionRealm) -> {
                transactionRealm.copyToRealmOrUpdate(conversation);

                ((MainActivity) activity).transitToConversation(conversation.getId());
            });
        }

    }

    /**
     * Gives every attached row a 1 px bottom offset. Views with no adapter position, such as rows
     * being removed, get no offset.
     */
    public class OverlapDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) return;

            final int bottomOffset = 1;
            outRect.set(0, 0, 0, bottomOffset);
        }
    }
}
