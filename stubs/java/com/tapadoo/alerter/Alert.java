// Stand-in for Alerter's Alert view (com.tapadoo.alerter.Alert, not served here): the banner itself,
// hidden after its duration, on a tap when dismissable, or on hide().
package com.tapadoo.alerter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Alert extends LinearLayout {
    private static final long DEFAULT_DURATION = 3000L;
    long duration = DEFAULT_DURATION;
    boolean infinite;
    boolean dismissable = true;
    private final TextView title;
    private final TextView text;
    private final ImageView icon;
    private final ProgressBar progress;
    private final LinearLayout buttons;

    /**
     * The banner shows up at once, without the slide-in animation that the library's Alert plays.
     */
    Alert(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        row.addView(icon);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        title = newText(context, texts);
        text = newText(context, texts);
        row.addView(texts);
        addView(row);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttons = new LinearLayout(context);
        addView(buttons);
        setOnClickListener(v -> {
            if (dismissable) {
                hide();
            }
        });
    }

    private static TextView newText(Context context, LinearLayout parent) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setVisibility(GONE);
        parent.addView(view);
        return view;
    }

    void setTitle(String value) {
        title.setText(value);
        title.setVisibility(VISIBLE);
    }

    void setText(String value) {
        text.setText(value);
        text.setVisibility(VISIBLE);
    }

    void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        icon.setVisibility(VISIBLE);
    }

    void setProgressColor(int color) {
        progress.getIndeterminateDrawable().setTint(color);
    }

    void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? VISIBLE : GONE);
    }

    void addButton(CharSequence label, int style, View.OnClickListener listener) {
        Button button = new Button(getContext(), null, 0, style);
        button.setText(label);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    void scheduleHide() {
        if (!infinite) {
            postDelayed(this::hide, duration);
        }
    }

    public void hide() {
        // The view is removed at once, while the library plays an exit animation first.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getText() {
        return text;
    }
}
