/*
 * Turns raw touch events on a view into four swipe callbacks by passing them to a GestureDetector
 * whose listener classifies each fling. Subclasses override the empty onSwipe methods they need. A
 * fling takes its direction from the larger of its horizontal and vertical distances, and fires
 * only when both that distance and the matching velocity exceed 100.
 */
package com.vr.deer.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnTouchSwipeListener implements View.OnTouchListener {

    private Context context;
    private final GestureDetector gestureDetector;

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector's result is returned, so the view's touch counts as consumed whenever the
        // detector reports that it handled the event.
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
         * Returning true on the first touch lets the detector keep tracking the gesture, so
         * onFling can fire.
         */
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        private GestureListener() {
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Equal distances go to the vertical branch. Example: dx -150 px, dy 40 px and
                // velocityX -800 px/s give left, while dx 90 px misses the threshold and nothing
                // fires. Any exception is swallowed, and false is returned in every case.
                float diffY = e2.getRawY() - e1.getRawY();
                float diffX = e2.getRawX() - e1.getRawX();
                // Horizontal when |dx| is larger than |dy|: dx 150, dy 100 is horizontal.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0.0f) {
                            OnTouchSwipeListener.this.onSwipeRight();
                        } else {
                            OnTouchSwipeListener.this.onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0.0f) {
                        OnTouchSwipeListener.this.onSwipeBottom();
                    } else {
                        OnTouchSwipeListener.this.onSwipeTop();
                    }
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
