// Stand-in for handmark's Android-PullToRefresh library (com.handmark.pulltorefresh.library),
// which no reachable registry serves: a pull-to-refresh ListView, usable in layouts. Only the
// members the app calls. As in the library, the last-item listener is called when scrolling
// stops with the last row of the list in view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

    // No initialisers: createRefreshableView runs in the super constructor.
    private OnLastItemVisibleListener lastItemVisibleListener;
    private boolean lastItemVisible;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The list takes the XML attributes (divider, selector...), but not this view's id nor
        // its visibility, which stay this view's.
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        lv.setVisibility(VISIBLE);
        lv.setOnScrollListener(this);
        return lv;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView lv = getRefreshableView();
        Adapter adapter = lv.getAdapter();
        if (adapter == null || adapter.isEmpty())
            return true;
        if (lv.getFirstVisiblePosition() > 0)
            return false;
        View first = lv.getChildAt(0);
        return first == null || first.getTop() >= lv.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        lastItemVisibleListener = listener;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && lastItemVisibleListener != null)
            lastItemVisibleListener.onLastItemVisible();
    }
}
