/*
 * Passes every touch event to a GestureDetector. Its fling handler picks a direction and calls one
 * of two empty hooks, which subclasses override to act on swipes.
 */
package it.drabevan.gogojobo.components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into onSwipeLeft / onSwipeRight. With consumeTouches onTouch claims the
 * down of every gesture, so the view keeps receiving the moves and the up that follow it.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private final boolean consumeTouches;

    public OnSwipeTouchListener(Context ctx, boolean consumeTouches) {
        this.consumeTouches = consumeTouches;
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // With false, onTouch returns false for the down, so unless the view itself
                // handles the down it gets no later events of that gesture, and no fling is
                // detected.
                return OnSwipeTouchListener.this.consumeTouches;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector did not see the down.
                if (e1 == null || e2 == null)
                    return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Counts as a horizontal swipe only when it moves more sideways than vertically,
                // over 100 px, at over 100 px/s. A move of 150 px right and 40 px down at 300 px/s
                // calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)
                        && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    // true marks the fling as handled, so onTouch consumes that up event.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
