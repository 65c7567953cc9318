/*
 * Holds the views of one search row and runs its countdown. countDown() subscribes an RxJava
 * interval that emits remaining ticks, 900 down to 1, one every 16 ms, onto the main thread. There
 * each value moves the display-only seek bar and redraws its thumb as a bitmap. The volatile
 * isCounting flag ties the parts together: the observer sets it on subscribe, the stream stops at
 * the first tick that finds it false, disposeCountDown clears it, and SearchListItem reads it to
 * block button taps. On completion the bar hides and the fragment is asked for a replacement
 * candidate at this row's position.
 */
package com.vr.deer.controller.candidate;

import eu.davidea.viewholders.FlexibleViewHolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.vr.deer.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

public class SearchViewHolder extends FlexibleViewHolder {

    @BindView(R.id.search_cat_img)
    ImageView imgCat;
    @BindView(R.id.search_quote)
    ImageView imgQuote;
    @BindView(R.id.search_wipe_reveal_layout)
    SwipeRevealLayout searchSwipeRevealLayout;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.search_candidate_card)
    View candidateView;
    @BindView(R.id.search_locator)
    ImageView imgLocator;

    @BindView(R.id.search_right_view_ignore)
    View deleteBtn;
    @BindView(R.id.search_right_view_report)
    View reportBtn;
    @BindView(R.id.progressbar)
    SeekBar progressBar;
    @BindView(R.id.filters_icon_left_space)
    Space iconLeftSpace;
    @BindView(R.id.filters_icon)
    LinearLayout iconLayoutRoot;

    SearchListItemDelegate delegate;
    private SearchAdapter searchAdapter;
    /**
     * Written on the main thread and read by the interval's predicate on a scheduler thread, hence
     * volatile.
     */
    volatile boolean isCounting = false;
    private View thumbView;

    /**
     * setMax and getObservable both take the tick total as countDown * 60, so 15 gives 900 ticks
     * of 16 ms, about 14.4 s.
     */
    private int countDown = 15;
    int intervalPerTick = 16;

    public SearchViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(view, adapter);
        this.searchAdapter = (SearchAdapter) adapter;
        ButterKnife.bind(this, view);

        progressBar.setVisibility(View.GONE);

        candidateView.setOnClickListener(this);
        title.invalidate();

        // Inflated once without a parent and reused for every thumb; its root must be a TextView
        // for getThumb's cast.
        thumbView = LayoutInflater.from(view.getContext()).inflate(R.layout.progress_bar_thumb, null, false);
        // Without a parent it has no layout params, which setText needs once it has been measured.
        thumbView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        int max = countDown * 60;
        progressBar.setMax(max);
        // The progress bar is display-only; swallow all touches
        progressBar.setOnTouchListener((touchedView, motionEvent) -> true);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label is ticks divided by 60, e.g. progress 899 shows 14 and 59 shows 0.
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
        isCounting = false;
    }


    /**
     * delegate must be set before this is called, since onSubscribe reports to it.
     */
    Observer countDown() {
        Observer<Integer> observer = getObserver();
        getObservable().subscribe(observer);
        return observer;
    }

    // Emits the remaining ticks, counting down from countDown * 60 until isCounting is cleared
    private Observable<Integer> getObservable() {
        int max = countDown * 60;

        // takeUntil with a predicate still emits the tick that finds isCounting false and then
        // completes, so an early stop also ends in onComplete. map turns 0..899 into 900..1.
        return Observable.interval(intervalPerTick, TimeUnit.MILLISECONDS)
                .take(max)
                .takeUntil(aLong -> !isCounting)
                .map(i -> max - i.intValue())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observer<Integer> getObserver() {
        return new Observer<Integer>() {

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Fills the bar and sets isCounting before any tick arrives, so the takeUntil
                // check does not end the stream at once.
                progressBar.setProgress(countDown * 60);
                showProgressbar();
                isCounting = true;
                delegate.searchListItemIsCounting(isCounting);
            }

            @Override
            public void onNext(Integer value) {
                // Subtracting 1 lets the last value, 1, leave the bar at 0; at value 30, with 29
                // ticks (about 464 ms) left, the 500 ms fade-out starts.
                progressBar.setProgress(value - 1);
                if (value == 30) {
                    dismissProgressbar();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                // Runs after a full countdown and after an early stop alike; getAdapterPosition
                // gives the holder's current position.
                searchAdapter.searchFragmentDelegate.randomSingleCandidate(getAdapterPosition());
                isCounting = false;
                delegate.searchListItemIsCounting(isCounting);
            }
        };
    }

    /**
     * Measures the view at its natural size, lays it out and draws it into a new ARGB bitmap, one
     * for each progress change.
     */
    private Drawable getThumb(int progress, Context context) {
        ((TextView) thumbView).setText(String.valueOf(progress));
        thumbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        Bitmap bitmap = Bitmap.createBitmap(thumbView.getMeasuredWidth(),
                thumbView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        thumbView.layout(0, 0, thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight());
        thumbView.draw(canvas);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private void showProgressbar() {
        progressBar.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        progressBar.setAnimation(animation);
    }

    /**
     * Only fades the bar; it stays VISIBLE until onComplete sets it GONE.
     */
    private void dismissProgressbar() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        progressBar.startAnimation(animation);
    }

}
