/*
 * Screen listing past invitations that subscribers can invite again, or an upgrade prompt for
 * other users. onCreateView picks the layout once from the subscriber flag; only the paid layout
 * builds the adapter and list, and the fetch and invite paths are reached only from that layout.
 * onFragmentVisible loads the list from the server, and a row click sends an invite that, on
 * success, starts that row's countdown. The countdown's start and end come back through
 * invitationIsCounting and block other invites in between.
 */
package com.vr.deer.controller.pastInvitations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vr.deer.MainActivity;
import com.vr.deer.MainActivityDelegate;
import com.vr.deer.R;
import com.vr.deer.controller.inAppPurchase.InAppPurchaseActivity;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.InvitationTarget;
import com.vr.deer.fetch.models.PastInvitation;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.utils.DialogUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class PastInvitationsFragment extends Fragment implements View.OnClickListener, MainActivityDelegate, PastInvitationDelegate {

    private FirebaseAnalytics mFirebaseAnalytics;

    private ViewGroup rootLayout;
    private List<PastInvitation> mPastInvitationList;
    private Button mBtnPurchase;
    private RecyclerView mRecyclerViewPaid;
    private PastInvitationsAdapter mAdapter;
    private TextView mtvNoMissed;
    /**
     * Records which layout was built; mAdapter, mRecyclerViewPaid and mtvNoMissed stay null when
     * it is false.
     */
    private Boolean isPaidUser = true;
    /**
     * Stops repeated taps from opening the purchase screen more than once; onResume clears it.
     */
    private boolean isClickedShowIap = false;
    /**
     * Mirror of the adapter's countdown state, set only through invitationIsCounting.
     */
    private boolean isCounting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isPaidUser = getActivity() != null && ((MainActivity) getActivity()).isSubscriber(); // getActivity() may be null here
        View v;

        if (isPaidUser) {
            v = inflater.inflate(R.layout.fragment_past_invitation_paid, container, false);
            rootLayout = v.findViewById(R.id.past_invitation_paid_root);
            mPastInvitationList = new ArrayList<>();
            mAdapter = new PastInvitationsAdapter(getContext(), mPastInvitationList, inflater);
            mAdapter.setPastInvitationsDelegate(this);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            // The reversed layout places higher adapter positions above lower ones.
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);

            mRecyclerViewPaid = v.findViewById(R.id.past_invitation_recyclerview);
            mRecyclerViewPaid.setLayoutManager(linearLayoutManager);
            mRecyclerViewPaid.addItemDecoration(new OverlapDecoration());

            mRecyclerViewPaid.setAdapter(mAdapter);

            // warning message for none missed messages
            mtvNoMissed = v.findViewById(R.id.no_missed_invitation_title);
        } else {
            v = inflater.inflate(R.layout.fragment_past_invitation_free, container, false);
            rootLayout = v.findViewById(R.id.past_invitation_free_container);

            mBtnPurchase = v.findViewById(R.id.past_Invitation_upgrade_btn);
            mBtnPurchase.setOnClickListener(this);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        isClickedShowIap = false;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    void getPastInvitationsFromServer() {
        new Fetch().getRetrofit().create(FetchAPI.class).getPastInvitationList().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    // Only a 200 with a body replaces the list; other codes and a
                                    // null body leave the rows and the empty label as they are,
                                    // and network errors are only printed.
                                    mAdapter.setPastInvitations(response.body());

                                    // The empty label shows for an empty list only, not for a
                                    // failed load.
                                    if (response.body().size() == 0) {
                                        mtvNoMissed.setVisibility(View.VISIBLE);
                                    } else {
                                        mtvNoMissed.setVisibility(View.GONE);
                                    }
                                }
                            }
                        },
                        Throwable::printStackTrace);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only one invite may count down at a time; a click during a countdown shows a warning
        // instead.
        if (!isCounting) {
            // Blocks once active conversations reach the maximum: with a maximum of 3, the warning
            // shows when 3 are active.
            if (getActivity() != null && ((MainActivity) getActivity()).getActiveConversation() > ((MainActivity) getActivity()).getMaximumConversation() - 1) {
                DialogUtils.getWarningAlerterContentOnly(getActivity(), getString(R.string.inviting_more_three), R.drawable.ic_warning_white_24dp).show();
            } else {
                PastInvitation invitation = mAdapter.getItem(position);

                if (invitation == null) {
                    return;
                }

                // Taken now while the row is on screen, so the response handlers can drive this
                // row's countdown later.
                PastInvitationsAdapter.PastInvitationViewHolder viewHolder = (PastInvitationsAdapter.PastInvitationViewHolder) mRecyclerViewPaid.findViewHolderForAdapterPosition(position);

                FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);

                // The request runs on an io thread and its result is handled on the main thread,
                // where views can be touched.
                api.invite(new InvitationTarget(invitation.getCid())).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(response -> {
                                    // Nothing is left to show once the user has left the screen.
                                    if (getActivity() == null) return;
                                    // A non-200 reply shows the error and starts no countdown.
                                    if (response.code() != 200) { DialogUtils.getErrorAlerter(getActivity(), getString(R.string.error_exist), getString(R.string.error), R.drawable.ic_error_white_24dp).show(); return; }
                                    viewHolder.countDown();

                                    // Stores the invited invitation's cid as a string under
                                    // "inviting_invitation_id" in shared preferences.
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("inviting_invitation_id", String.valueOf(invitation.getCid()));
                                    editor.apply();
                                },
                                error -> {
                                    // Clears the row's counting flag even if no countdown started.
                                    // The log runs before the detached check, so the error is
                                    // recorded even after the user has left.
                                    viewHolder.disposeCountDown();
                                    Log.d("Retrofit", String.format("Error, Message: %s", error.getMessage()));
                                    if (getActivity() == null) return;

                                    DialogUtils.getErrorAlerter(getActivity(), getString(R.string.error_exist), getString(R.string.error), R.drawable.ic_error_white_24dp).show();
                                });
            }
        } else {
            DialogUtils.getWarningAlerterContentOnly(getActivity(), getString(R.string.inviting_invite)).show();
        }
    }

    @Override
    public void invitationIsCounting(boolean isCounting) {
        // Called by the adapter's countdown observer when a countdown starts and when it
        // completes.
        this.isCounting = isCounting;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.past_Invitation_upgrade_btn:
                if (!isClickedShowIap) {
                    isClickedShowIap = true;
                    // Logs the analytics event and tells the purchase screen where it was opened
                    // from.
                    mFirebaseAnalytics.logEvent("mandi_open_iap_from_pi", new Bundle());
                    Intent intent = new Intent(getContext(), InAppPurchaseActivity.class);
                    intent.putExtra("transit_from", "past_invitation");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_bottom);
                }
                break;
        }
    }

    @Override
    public void onFragmentVisible() {
        if (isPaidUser) {
            // Free users have no list to fill, so nothing is fetched for them.
            getPastInvitationsFromServer();
        }
    }

    @Override
    public void onFragmentInvisible() {

    }

    @Override
    public void onReceiveBroadcastInviteReply(Integer conversationId) {

    }

    @Override
    public void onReceiveRemoteNotification(ServerMessage serverMessage, Realm realm, FragmentActivity activity) {

    }

    @Override
    public void onReceiveRemoteChat(Integer conversationId) {

    }

    @Override
    public void onClickToolbarButton() {

    }

    /**
     * Adds one pixel below every attached item; a view with no adapter position, such as one being
     * removed, gets no offset.
     */
    public class OverlapDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }

            outRect.set(0, 0, 0, 1);
        }
    }
}
