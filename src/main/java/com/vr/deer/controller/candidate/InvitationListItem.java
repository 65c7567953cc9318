/*
 * Represents one incoming invitation row in the search list, grouped under a SearchHeaderItem, and
 * runs its visible countdown. bindViewHolder fills the row from the item's fields and from the
 * interest list cached as JSON in SharedPreferences. It then starts a countdown on the holder
 * unless one is already running for this item. The holder's Rx interval drives the SeekBar down on
 * the main thread, and when the stream completes the item asks the adapter's InvitationDelegate to
 * remove it. Accept and reject clicks come back to the item, which disables the buttons and stops
 * the countdown; accept also hands the item to the delegate.
 */
package com.vr.deer.controller.candidate;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vanniktech.emoji.EmojiTextView;
import com.vr.deer.R;
import com.vr.deer.fetch.models.Interest;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class InvitationListItem extends AbstractFlexibleItem<InvitationListItem.InvitationViewHolder> implements ISectionable<InvitationListItem.InvitationViewHolder, SearchHeaderItem>, View.OnClickListener {
    private SearchHeaderItem headerItem;
    String id;
    private String title;
    private String interest;
    private String gender;
    private String location;

    ViewBinderHelper viewBinderHelper;
    Observer countDownTimer;
    /**
     * Holder most recently bound to this item; onClick disables its buttons and stops its
     * countdown.
     */
    InvitationViewHolder invitationViewHolder;
    /**
     * Countdown length in displayed seconds, each counted as 60 ticks of 16 ms (about 0.96 s).
     */
    private int timeRemain;
    private int countDown = 15;
    /**
     * Adapter captured at bind time; supplies the Context and the invitation delegate.
     */
    private SearchAdapter searchAdapter;


    public InvitationListItem(String id, String title, int timeRemain, String interest, String gender, String location, ViewBinderHelper viewBinderHelper, SearchHeaderItem headerItem) {
        this.id = id;
        this.title = title;
        this.timeRemain = timeRemain;
        this.interest = interest;
        this.gender = gender;
        this.location = location;
        this.viewBinderHelper = viewBinderHelper;
        this.headerItem = headerItem;
    }

    /**
     * Identity is the id, so two items with the same id count as the same row, and hashCode
     * follows the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof InvitationListItem) {
            InvitationListItem inItem = (InvitationListItem) o;

            return this.id.equals(inItem.id);
        } else if (o instanceof Integer) {
            return this.id.equals(o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public SearchHeaderItem getHeader() {
        return this.headerItem;
    }

    @Override
    public void setHeader(SearchHeaderItem header) {
        this.headerItem = header;
    }

    @Override
    public InvitationViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new InvitationViewHolder(view, adapter);
    }

    public String getId() {
        return id;
    }

    @Override
    public void unbindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter, InvitationViewHolder holder, int position) {
        super.unbindViewHolder(adapter, holder, position);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, InvitationViewHolder holder, int position, List payloads) {
        // The cast assumes the item sits in a SearchAdapter whose fragment delegate is already
        // set, since the Context comes from it.
        searchAdapter = (SearchAdapter) adapter;
        Context context = searchAdapter.searchFragmentDelegate.getContext();
        invitationViewHolder = holder;

        // Z grows with the adapter position, so where rows overlap, a lower row draws over the one
        // above it.
        holder.getContentView().setZ(position);
        // A new countdown always starts from the item's full timeRemain, not from where an earlier
        // one stopped.
        holder.remainTime = timeRemain;

        // A countdown starts only when this holder has none running, so rebinding does not stack
        // timers. One still running for another item (a recycled holder) is disposed first.
        if (holder.counting && holder.invitationListItem != this) {
            holder.disposable.dispose();
            holder.counting = false;
        }
        if (!holder.counting)
            countDownTimer = holder.countDown();

        // Set after the countdown starts; onComplete reads it later to know which item to remove,
        // and the next bind compares against it.
        holder.invitationListItem = this;
        // bind the view using the viewHolder
        holder.mTitle.setText(title);
        holder.mTitle.setEnabled(isEnabled());

        // Only "closeBy" shows the locator icon; null or any other value hides it. INVISIBLE keeps
        // the icon's space, so the row does not shift.
        if (location != null) {
            switch (location) {
                case "closeBy":
                    holder.imgLocator.setVisibility(View.VISIBLE);
                    break;

                default:
                    holder.imgLocator.setVisibility(View.INVISIBLE);

            }
        } else {
            holder.imgLocator.setVisibility(View.INVISIBLE);
        }

        Type interestListType = new com.google.gson.reflect.TypeToken<List<Interest>>() {
        }.getType();

        // A missing key gives null from getString, which Gson turns into a null list, and
        // malformed JSON is swallowed, so interestList may be null and the icon is then hidden.
        SharedPreferences sharedPreferences = context.getSharedPreferences("heymandi", Context.MODE_PRIVATE);

        List<Interest> interestList = null;

        try {
            interestList = new Gson().fromJson(sharedPreferences.getString("interest_list", null), interestListType);
        } catch (JsonParseException e) {
        }

        Interest selectedInterest = null;

        if (interest != null && !interest.equals("disabled") && interestList != null) {

            // Picks the interest whose field equals this item's interest; single() expects exactly
            // one match. The lambda parameter shadows the field, hence
            // InvitationListItem.this.interest.
            selectedInterest = com.annimon.stream.Stream.of(interestList).filter(interest -> interest.getField().equals(InvitationListItem.this.interest)).single();

        }

        if (selectedInterest != null) {
            // The icon is stored as a drawable resource name and resolved to an id at runtime
            // through getIdentifier.
            holder.imgCat.setImageDrawable(context.getDrawable(context.getResources().getIdentifier(selectedInterest.getIcon(), "drawable", context.getPackageName())));
            holder.imgCat.setVisibility(View.VISIBLE);
        } else {
            holder.imgCat.setVisibility(View.INVISIBLE);

        }

        // Null is stored back as "disabled", which falls to the default case and hides the gender
        // icon.
        if (gender == null) {
            gender = "disabled";
        }

        switch (gender) {
            case "male":
                int paddingLogicalPixels = 2;
                // Converts 2 dp to pixels with rounding; at density 3.0 that is 2 * 3.0 + 0.5 =
                // 6.5, truncated to 6 px.
                int paddingPixels = (int) (paddingLogicalPixels * context.getResources().getDisplayMetrics().density + 0.5f); // calculate dp to pixels using device display density;
                holder.imgQuote.setPadding(paddingPixels, 0, paddingPixels, 0);
                holder.imgQuote.setImageDrawable(context.getDrawable(R.drawable.ic_gender_male));
                holder.imgQuote.setVisibility(View.VISIBLE);
                break;
            case "female":
                // Padding is reset because a recycled holder may still carry the male icon's
                // padding.
                holder.imgQuote.setPadding(0, 0, 0, 0);
                holder.imgQuote.setImageDrawable(context.getDrawable(R.drawable.ic_gender_female));
                holder.imgQuote.setVisibility(View.VISIBLE);
                break;

            default:

                holder.imgQuote.setVisibility(View.INVISIBLE);
        }

        // Buttons are re-enabled on every bind because onClick disables them and holders are
        // reused. The listeners point at this item, so clicks reach the item now shown.
        holder.setButtonState(true);
        holder.btnAccept.setOnClickListener(this);
        holder.btnReject.setOnClickListener(this);
        holder.btnAcceptRoot.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Both accept ids take the same path, so tapping either the button or the view around it
        // accepts.
        switch (v.getId()) {

            case R.id.search_invitation_delete:
                invitationViewHolder.setButtonState(false);
                // Clearing the flag makes takeUntil end the stream at its next tick, which runs
                // onComplete and removes the item through the delegate.
                invitationViewHolder.disposeCountDown();

                // Animates the swipe layout shut, hiding the revealed buttons.
                invitationViewHolder.invitationSwipeRevealLayout.close(true);

                break;
            case R.id.search_invitation_accept:
            case R.id.search_invitation_accept_btn:
                invitationViewHolder.setButtonState(false);
                invitationViewHolder.disposeCountDown();

                // Passes the item itself so the delegate can identify the invitation.
                searchAdapter.invitationDelegate.acceptInvitation(this);
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_invitation_item;
    }


    /**
     * Holds the row's views plus the countdown state. That state lives on the holder, so when the
     * holder is recycled it can stop the stream it started.
     */
    static final class InvitationViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        @BindView(R.id.search_invitation_wipe_reveal_layout)
        SwipeRevealLayout invitationSwipeRevealLayout;

        @BindView(R.id.search_invitation_progressbar)
        SeekBar progressBar;

        @BindView(R.id.search_invitation_title)
        EmojiTextView mTitle;

        @BindView(R.id.search_invitation_accept_btn)
        View btnAccept;

        @BindView(R.id.search_invitation_accept)
        View btnAcceptRoot;

        @BindView(R.id.search_invitation_delete)
        View btnReject;

        @BindView(R.id.search_cat_img)
        ImageView imgCat;

        @BindView(R.id.search_quote)
        ImageView imgQuote;

        @BindView(R.id.invitation_locator)
        ImageView imgLocator;


        /**
         * Inflated once per holder and drawn into a fresh bitmap on each progress change to show
         * the seconds left on the thumb.
         */
        View thumbView;
        InvitationListItem invitationListItem;
        int remainTime;
        int maxInterval = 15;
        /**
         * 16 ms per tick, so 60 ticks make one displayed second, which matches remainTime * 60 and
         * the bar's max of 900.
         */
        int intervalPerTick = 16;
        /**
         * Written on the main thread and read by the takeUntil predicate on the interval's
         * scheduler thread, hence volatile; true while a stream is active.
         */
        volatile boolean counting = false;
        /**
         * Kept from onSubscribe so a later bind for another item can cancel this stream without
         * running onComplete.
         */
        io.reactivex.disposables.Disposable disposable;
        SearchAdapter searchAdapter;

        public InvitationViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            searchAdapter = (SearchAdapter) adapter;
            this.setButtonState(true);

            // Inflated without a parent, so it gets explicit wrap-content params; getThumb casts
            // it to TextView, so the layout's root must be one.
            thumbView = LayoutInflater.from(view.getContext()).inflate(R.layout.progress_bar_thumb, null, false);
            thumbView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            // 900 = 15 s * 60 ticks, the longest span the bar shows; a larger starting value is
            // clamped to full.
            progressBar.setMax(900);
            // Consuming every touch keeps the user from dragging the bar, which only displays
            // time.
            progressBar.setOnTouchListener((touchedView, motionEvent) -> true);
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Integer division turns ticks into whole seconds, e.g. progress 599 shows 9.
                    seekBar.setThumb(getThumb(i / 60, view.getContext()));

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }


        public void disposeCountDown() {
            // Does not dispose: the stream sees the flag at its next tick, emits that tick and
            // completes, so onComplete still runs.
            counting = false;

        }

        /**
         * Sets the flag before subscribing so the takeUntil check passes from the first tick;
         * returns the observer for the caller to keep.
         */
        Observer countDown() {
            counting = true;
            Observer<Integer> observer = getObserver();
            this.getObservable().subscribe(observer);
            return observer;
        }

        public void setButtonState(Boolean isEnable) {
            btnReject.setEnabled(isEnable);
            btnAccept.setEnabled(isEnable);
            btnAcceptRoot.setEnabled(isEnable);
        }

        private Observable<Integer> getObservable() {
            // Example: remainTime 10 gives maxTick 600, and ticks 0 to 599 map to values 600 down
            // to 1, about 9.6 s in all.
            int maxTick = remainTime * 60;

            // Ticks come every 16 ms; observeOn delivers them on the main thread because the
            // observer touches views.
            return Observable.interval(intervalPerTick, TimeUnit.MILLISECONDS)
                    .takeUntil(tick -> !counting).take(maxTick).map(tick -> maxTick - tick.intValue())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }

        private Observer<Integer> getObserver() {
            return new Observer<Integer>() {

                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    disposable = d;
                    // Fills the bar right away, since the first value arrives only one tick later.
                    progressBar.setProgress(remainTime * 60);
                    showProgressbar();

                }


                @Override
                public void onNext(Integer value) {
                    // Minus one, so value 600 shows 599 and the last value, 1, leaves the bar at
                    // 0.
                    progressBar.setProgress(value - 1);


                    // At 30 ticks left (about 480 ms) the 500 ms fade-out starts, ending near the
                    // moment onComplete hides the bar.
                    if (value == 30) {
                        dismissProgressbar();
                    }


                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {
                    // Hides the bar, which the fade only changed in alpha, and resets it for
                    // reuse.
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);

                    // Also runs when a click stopped the countdown, so accepted and rejected
                    // invitations are removed the same way.
                    searchAdapter.invitationDelegate.removeInvitation(invitationListItem);

                    invitationSwipeRevealLayout.close(true);
                    // Cleared last so the next bind of this holder starts a new countdown.
                    counting = false;
                }
            };
        }

        /**
         * Renders thumbView into a bitmap. Measuring with UNSPECIFIED asks for its natural size,
         * and the view needs layout bounds before draw.
         */
        Drawable getThumb(int level, Context context) {
            ((android.widget.TextView) thumbView).setText(String.valueOf(level));
            thumbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            Bitmap bitmap = Bitmap.createBitmap(
                    thumbView.getMeasuredWidth(),
                    thumbView.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            thumbView.layout(0, 0, thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight());
            thumbView.draw(canvas);

            return new BitmapDrawable(context.getResources(), bitmap);
        }

        private void showProgressbar() {
            this.progressBar.setVisibility(View.VISIBLE);

            // Fades the bar in over 500 ms once it becomes visible.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            this.progressBar.setAnimation(animation);
        }

        private void dismissProgressbar() {


            // Changes alpha only; visibility stays VISIBLE until onComplete sets GONE.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            this.progressBar.startAnimation(animation);
        }


    }
}
