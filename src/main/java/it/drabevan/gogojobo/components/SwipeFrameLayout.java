/*
 * A FrameLayout that watches every touch passing through it for horizontal swipes, using
 * OnSwipeTouchListener, and reports them to an optional SwipeCallback. Events are only observed on
 * the way to the children, so child views keep their own touch handling.
 */
package it.drabevan.gogojobo.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame layout to recognize swipe gestures.
 */
public class SwipeFrameLayout extends FrameLayout {
    
    private OnSwipeTouchListener swipeList;
    private SwipeCallback swipeCb;
    
    public interface SwipeCallback {
        void onSwipeRight();
        void onSwipeLeft();
    }

    public SwipeFrameLayout(Context context) {
        super(context);
        initView();
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Each override forwards only when a callback has been set, so swipes before
        // setOnSwipeCallback are ignored.
        swipeList = new OnSwipeTouchListener(getContext(), true) {
            @Override
            public void onSwipeLeft() {
                if(swipeCb != null)
                    swipeCb.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                if(swipeCb != null)
                    swipeCb.onSwipeRight();
            }
        };
    }

    public void setOnSwipeCallback(SwipeCallback cb) {
        swipeCb = cb;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Feeding the event to the detector while returning false lets the swipe be recognised
        // without taking the gesture away from the children.
        onTouchEvent(ev);
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets the root view rather than this layout, and its result decides whether
        // this layout consumes the touch.
        return swipeList.onTouch(getRootView(), event);
    }

}
