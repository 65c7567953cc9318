/*
 * Shows past invitations as RecyclerView rows and runs a timed countdown on one row after an
 * invite. onBindViewHolder fills each row from a PastInvitation and reads the interest catalogue
 * from shared preferences to choose a category icon. A tap on a row's invite button goes to the
 * delegate's onItemClick; the fragment then calls countDown() on that row's holder, which drives
 * the SeekBar from a timer and reports start and end through invitationIsCounting.
 * setPastInvitationsDelegate must be called before any row is clicked or counted, because those
 * paths call the delegate without a null check.
 */
package com.vr.deer.controller.pastInvitations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vr.deer.R;
import com.vr.deer.fetch.models.Interest;
import com.vr.deer.fetch.models.PastInvitation;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PastInvitationsAdapter extends RecyclerView.Adapter<PastInvitationsAdapter.PastInvitationViewHolder> {
    /**
     * Backing list; positions index straight into it, and setPastInvitations replaces it whole.
     */
    private List<PastInvitation> pastInvitations;
    private LayoutInflater mInflater;
    private Context mContext;
    private PastInvitationDelegate delegate;

    PastInvitationsAdapter(Context context, List<PastInvitation> pastInvitations, LayoutInflater inflater) {
        this.pastInvitations = pastInvitations;
        this.mInflater = inflater;
        this.mContext = context;
    }

    @Override
    public PastInvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.past_invitations_list_item, parent, false);
        return new PastInvitationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PastInvitationViewHolder holder, int position) {
        PastInvitation invitation = pastInvitations.get(position);

        // The interest catalogue is stored as JSON under "interest_list" and is parsed again on
        // every bind. A missing entry gives a null string, which Gson turns into a null list, and
        // malformed JSON is swallowed; both cases leave the category icon hidden.
        SharedPreferences preferences = mContext.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        Type type = new TypeToken<List<Interest>>() {}.getType();
        Gson gson = new Gson();

        List<Interest> interestList = null;
        try {
            interestList = gson.fromJson(preferences.getString("interest_list", null), type);
        } catch (JsonParseException ignore) {
        }

        Interest interest = null;

        // "disabled" means the invitation has no interest. single() expects exactly one catalogue
        // entry whose field equals the invitation's interest.
        if (!invitation.getInterest().equals("disabled") && interestList != null) {
            interest = com.annimon.stream.Stream.of(interestList).filter(entry -> entry.getField().equals(invitation.getInterest())).single();
        }

        // interest category icon
        if (interest != null) {
            // The catalogue's icon name is turned into a drawable resource id by name at run time.
            holder.imgCat.setImageDrawable(mContext.getDrawable(mContext.getResources().getIdentifier(interest.getIcon(), "drawable", mContext.getPackageName())));
            holder.imgCat.setVisibility(View.VISIBLE);
        } else {
            // Every branch sets visibility because a recycled holder keeps the previous row's
            // state; INVISIBLE keeps the icon's space, unlike GONE.
            holder.imgCat.setVisibility(View.INVISIBLE);
        }

        switch (invitation.getGender()) {
            case "female":
                holder.imgQuote.setPadding(0, 0, 0, 0);
                holder.imgQuote.setImageDrawable(mContext.getDrawable(R.drawable.ic_gender_female));
                holder.imgQuote.setVisibility(View.VISIBLE);
                break;

            case "male":
                // Converts 2 dp to pixels, rounding to nearest: at density 3.0 this gives (int)(6
                // + 0.5) = 6 px on each side. The female case resets the padding to 0 because a
                // recycled holder may still carry this padding.
                int leftAndRight = (int) (2 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                holder.imgQuote.setPadding(leftAndRight, 0, leftAndRight, 0);
                holder.imgQuote.setImageDrawable(mContext.getDrawable(R.drawable.ic_gender_male));
                holder.imgQuote.setVisibility(View.VISIBLE);
                break;

            default:
                holder.imgQuote.setVisibility(View.INVISIBLE);
                break;
        }

        // The null check is needed because a switch on a null String throws NullPointerException;
        // only "closeBy" shows the locator icon.
        if (invitation.getLocation() != null) {
            switch (invitation.getLocation()) {
                case "closeBy":
                    holder.imgLocation.setVisibility(View.VISIBLE);
                    break;

                default:
                    holder.imgLocation.setVisibility(View.INVISIBLE);
                    break;
            }
        } else {
            holder.imgLocation.setVisibility(View.INVISIBLE);
        }

        // message title
        holder.tvTitle.setText(invitation.getMessage());

        // timestamp
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.CHINESE);

        // The date is always formatted as a long date in the Chinese locale, whatever the device
        // locale is.
        String date = dateFormat.format(invitation.getTimestamp());

        holder.tvTimestamp.setText(date);
    }

    /**
     * Keeps the given list by reference and redraws every row.
     */
    public void setPastInvitations(List<PastInvitation> invitations) {
        pastInvitations = invitations;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pastInvitations.size();
    }

    public void setPastInvitationsDelegate(PastInvitationDelegate pastInvitationsDelegate) {
        delegate = pastInvitationsDelegate;
    }

    public PastInvitation getItem(int position) {
        return pastInvitations.get(position);
    }

    /**
     * Holds one row's views and its countdown state. countDown is the timer length in seconds;
     * times 60 it gives both the tick count and the SeekBar maximum, 15 * 60 = 900.
     */
    public class PastInvitationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View thumbView;
        @BindView(R.id.quote)
        ImageView imgQuote;
        @BindView(R.id.cat_img)
        ImageView imgCat;
        @BindView(R.id.locator)
        ImageView imgLocation;
        @BindView(R.id.title)
        TextView tvTitle;
        @BindView(R.id.invite_btn_root)
        LinearLayout btnInvite;
        @BindView(R.id.timestamp)
        TextView tvTimestamp;
        @BindView(R.id.past_invitation_progressbar)
        SeekBar progressBar;

        private int countDown = 15;
        /**
         * Integer division gives 16 ms rather than 16.67, so the 900 ticks take about 14.4 s
         * instead of a full 15 s.
         */
        int intervalPerTick = 1000 / 60;
        /**
         * Written on the main thread and read by the takeUntil check on the timer's thread, hence
         * volatile.
         */
        volatile boolean isCounting = false;

        PastInvitationViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            progressBar.setVisibility(View.GONE);
            btnInvite.setOnClickListener(this);
            // Inflated once and reused by getThumb to render each seconds label.
            thumbView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.progress_bar_thumb, null, false);
            thumbView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            progressBar.setMax(countDown * 60);
            // Consuming every touch stops the user from dragging the bar, so only the timer moves
            // it.
            progressBar.setOnTouchListener((v, event) -> true);
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Redraws the thumb with the whole seconds left: progress 899 gives 14,
                    // progress 59 gives 0.
                    progressBar.setThumb(getThumb(progress / 60, itemView.getContext()));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.invite_btn_root:
                    delegate.onItemClick(v, getAdapterPosition());
                    break;
            }
        }

        /**
         * Only clears the flag; the timer ends at its next tick through takeUntil, and onComplete
         * then hides the bar and tells the delegate.
         */
        public void disposeCountDown() {
            isCounting = false;
        }

        /**
         * Starts the countdown and returns the observer; the Disposable is never kept, so stopping
         * goes through disposeCountDown.
         */
        Observer countDown() {
            Observer observer = getObserver();

            getObservable().subscribe(observer);

            return observer;
        }

        private Observable<Integer> getObservable() {
            int ticks = countDown * 60;

            // Emits ticks - v for v = 0..899, so 900 down to 1. takeUntil still passes the tick
            // that sees isCounting false and then completes, so an early stop also reaches
            // onComplete. Results arrive on the main thread, where the observer touches views.
            return Observable.interval(intervalPerTick, TimeUnit.MILLISECONDS)
                    .take(ticks)
                    .takeUntil(tick -> !isCounting)
                    .map(v -> ticks - v.intValue())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }

        private Observer<Integer> getObserver() {
            return new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // Resets the bar to full, marks the row as counting and tells the delegate, so
                    // the host can refuse other invites while it runs.
                    progressBar.setProgress(countDown * 60);
                    showProgressbar();
                    isCounting = true;
                    delegate.invitationIsCounting(true);
                    Log.d("value", "start");
                }

                @Override
                public void onNext(Integer integer) {
                    Log.d("value", integer + "");
                    // Subtracting 1 maps the values 900..1 onto 899..0, inside the SeekBar range
                    // 0..900.
                    progressBar.setProgress(integer - 1);

                    // With 30 ticks left, about 0.5 s at 16 ms a tick, the 500 ms fade-out starts
                    // so the bar is nearly gone when the timer completes.
                    if (integer == 30) {
                        dismissProgressbar();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                    // Returns the row to the hidden idle state set in the constructor and releases
                    // the delegate's counting lock.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    isCounting = false;
                    delegate.invitationIsCounting(false);
                    Log.d("value", "complete");
                }
            };
        }

        /**
         * Renders thumbView to a bitmap: measure with no constraints, lay out at the measured
         * size, then draw into a canvas backed by an ARGB bitmap of that size. The cast requires
         * the thumb layout's root to be a TextView.
         */
        Drawable getThumb(int sec, Context context) {
            ((TextView) thumbView).setText(String.valueOf(sec));
            thumbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            Bitmap bitmap = Bitmap.createBitmap(thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            thumbView.layout(0, 0, thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight());
            thumbView.draw(canvas);

            return new BitmapDrawable(context.getResources(), bitmap);
        }

        void showProgressbar() {
            progressBar.setVisibility(View.VISIBLE);
            final Animation animation = new AlphaAnimation(0.0f, 1.0f); // Change alpha from invisible to fully visible
            animation.setDuration(500); // duration - half second
            progressBar.setAnimation(animation);
        }

        void dismissProgressbar() {
            final Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            // Only fades the bar; the view stays VISIBLE until onComplete sets it to GONE.
            progressBar.startAnimation(anim);
        }
    }
}
