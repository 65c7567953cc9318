package com.vr.deer.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses override the onSwipe methods; by default they do nothing.
 */
public class OnTouchSwipeListener implements View.OnTouchListener {

    private Context context;
    private final GestureDetector gestureDetector;

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    public OnTouchSwipeListener(Context context) {
        this.context = context;
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true makes onTouch report the down event as handled, so the view keeps getting
         * the gesture and onFling can fire.
         */
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        private GestureListener() {
        }

        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            try {
                float rawY = motionEvent2.getRawY() - motionEvent.getRawY();
                float rawX = motionEvent2.getRawX() - motionEvent.getRawX();
                // Horizontal when |dx| is larger than |dy|: dx 150, dy 100 is horizontal.
                if (Math.abs(rawX) > Math.abs(rawY)) {
                    // Both the distance and the velocity along the axis must exceed 100.
                    if (Math.abs(rawX) > SWIPE_THRESHOLD && Math.abs(f) > SWIPE_VELOCITY_THRESHOLD) {
                        if (rawX > 0.0f) {
                            OnTouchSwipeListener.this.onSwipeRight();
                        } else {
                            OnTouchSwipeListener.this.onSwipeLeft();
                        }
                    }
                } else if (Math.abs(rawY) > SWIPE_THRESHOLD && Math.abs(f2) > SWIPE_VELOCITY_THRESHOLD) {
                    if (rawY > 0.0f) {
                        OnTouchSwipeListener.this.onSwipeBottom();
                    } else {
                        OnTouchSwipeListener.this.onSwipeTop();
                    }
                }
            } catch (Exception ignored) {
            }
            // Always false, so the fling is not consumed; any exception above just means no swipe
            // callback.
            return false;
        }
    }
}
