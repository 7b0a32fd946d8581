// Stand-in for handmark's Android-PullToRefresh library (com.handmark.pulltorefresh.library),
// which no reachable registry serves: the base of a pull-to-refresh view, a vertical
// LinearLayout holding a header indicator (a ProgressBar) above the refreshable view. Only the
// members the app calls. A drag down from the top of the refreshable view past a threshold calls
// the OnRefreshListener; as in the library, setRefreshing() also calls it (when not refreshing).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Finger travel, in dp, a pull needs before releasing it refreshes. */
    private static final int PULL_THRESHOLD_DP = 96;

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final ProgressBar indicator;
    private final T refreshableView;
    private final int touchSlop;
    private final int pullThreshold;

    private OnRefreshListener<T> refreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);

        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        indicator.setVisibility(GONE);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(indicator, indicatorParams);

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds the wrapped view; called from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its very top, so a drag down is a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setIndicatorOnly() {
                // The header holds only the indicator: no labels to hide.
            }
        };
    }

    /** Shows the refreshing indicator and, when not already refreshing, calls the listener. */
    public final void setRefreshing(boolean doScroll) {
        if (!refreshing)
            startRefreshing();
    }

    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            indicator.setVisibility(GONE);
        }
    }

    private void startRefreshing() {
        refreshing = true;
        indicator.setVisibility(VISIBLE);
        if (refreshListener != null)
            refreshListener.onRefresh(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                if (pulling && !refreshing && event.getY() - downY >= pullThreshold)
                    startRefreshing();
                // fall through
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                // Also reached from the first touch when the wrapped view does not take it (e.g. an empty list).
                track(event);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Follows the finger; true while it pulls the view down from its top. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && event.getY() - downY > touchSlop && isReadyForPull())
                    pulling = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }
}
