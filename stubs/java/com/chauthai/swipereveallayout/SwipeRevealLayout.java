// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout, jcenter only): a FrameLayout with
// two children, the secondary view (child 0, behind) and the main view (child 1, on top). A
// horizontal drag slides the main view away from the side the secondary view sits on (its
// layout_gravity: end/right reveals it on the right, otherwise on the left), uncovering it.
package com.chauthai.swipereveallayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    /** Callbacks for the open and closed states; empty by default. */
    public static class SimpleSwipeListener {
        public void onOpened(SwipeRevealLayout view) {
        }

        public void onClosed(SwipeRevealLayout view) {
        }
    }

    private static final long SETTLE_MILLIS = 200;

    private final int touchSlop;
    private SimpleSwipeListener swipeListener;
    private boolean opened;
    private boolean dragging;
    private float downX, downY, downTranslation;
    private ValueAnimator animator;
    // set by the view binder helper that bound this layout, with the id it was bound to
    ViewBinderHelper binder;
    String binderId;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SimpleSwipeListener listener) {
        swipeListener = listener;
    }

    public void open(boolean animated) {
        moveTo(true, animated, true);
    }

    public void close(boolean animated) {
        moveTo(false, animated, true);
    }

    /** Sets the state without telling the listeners (used when a binder restores a row). */
    void setOpened(boolean open) {
        moveTo(open, false, false);
    }

    private View mainView() {
        return getChildCount() < 2 ? null : getChildAt(1);
    }

    /** The main view's translation when open: the secondary view's width, towards the other side. */
    private float openTranslation() {
        View secondary = getChildAt(0);
        int gravity = ((LayoutParams) secondary.getLayoutParams()).gravity;
        boolean right = gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        return right ? -secondary.getWidth() : secondary.getWidth();
    }

    private void moveTo(boolean open, boolean animated, boolean notify) {
        View main = mainView();
        boolean changed = opened != open;
        opened = open;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (main == null) {
            return;
        }
        float target = open ? openTranslation() : 0f;
        if (animated && main.getTranslationX() != target) {
            animator = ValueAnimator.ofFloat(main.getTranslationX(), target);
            animator.setDuration(SETTLE_MILLIS);
            animator.addUpdateListener(a -> main.setTranslationX((Float) a.getAnimatedValue()));
            final ValueAnimator started = animator;
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(android.animation.Animator a) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(android.animation.Animator a) {
                    if (animator == started) {
                        animator = null;
                    }
                    if (!cancelled && changed && notify) {
                        notifyState();
                    }
                }
            });
            animator.start();
        } else {
            main.setTranslationX(target);
            if (changed && notify) {
                notifyState();
            }
        }
    }

    private void notifyState() {
        if (binder != null) {
            binder.onStateChanged(this, binderId, opened);
        }
        if (swipeListener != null) {
            if (opened) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // the secondary view's width is known only now: keep an open row open at its new size
        View main = mainView();
        if (main != null && !dragging && animator == null) {
            main.setTranslationX(opened ? openTranslation() : 0f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasDragging = dragging;
        trackDrag(ev);
        if (dragging || wasDragging) {
            if (!wasDragging) {
                // a drag began: this is no longer a press or a click
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        super.onTouchEvent(ev);
        // keep receiving the gesture so that a drag can start
        return true;
    }

    /** Follows a horizontal drag; returns true while one is in progress. */
    private boolean trackDrag(MotionEvent ev) {
        View main = mainView();
        if (main == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTranslation = main.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    float open = openTranslation();
                    float x = downTranslation + dx;
                    main.setTranslationX(Math.max(Math.min(0f, open), Math.min(Math.max(0f, open), x)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float open = openTranslation();
                    // settles on the nearer state
                    moveTo(open != 0f && Math.abs(main.getTranslationX()) > Math.abs(open) / 2f, true, true);
                    return true;
                }
                break;
        }
        return dragging;
    }
}
