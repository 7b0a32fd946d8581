package it.drabevan.gogojobo.components;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD_DEFAULT = 5;

    public interface FinishedLoadingCallback {

        /**
         * Elements have been loaded, but more may be available
         */
        void notifyFinishedLoading();

        /**
         * No more elements available. Call this method to stop future loads
         */
        void notifyEndElements();
    }

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    protected int visibleThreshold;

    // The current offset index of data you have loaded
    private int currentPage = 0;
    /**
     * loading blocks new loads until the callback reports back. stop blocks them for good after
     * notifyEndElements.
     */
    private boolean loading = false;
    private boolean stop = false;
    private FinishedLoadingCallback cb = new FinishedLoadingCallback() {
        @Override
        public void notifyFinishedLoading() {
            loading = false;
        }

        @Override
        public void notifyEndElements() {
            loading = false;
            stop = true;
        }
    };

    public EndlessScrollListener() {
        this(VISIBLE_THRESHOLD_DEFAULT);
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checks only when scrolling settles, so one fling triggers at most one load.
        if (scrollState != SCROLL_STATE_IDLE)
            return;


        // Loads when the last visible row is within visibleThreshold of the end. For example, with
        // 30 rows and a threshold of 5, position 24 or later qualifies.
        if (!loading && !stop && view.getLastVisiblePosition() >= view.getCount() - 1 - visibleThreshold) {
            currentPage++;
            loading = true;
            // Pages start at 1 because currentPage is bumped first. The total count is always
            // passed as 0.
            onLoadMore(currentPage, 0, cb);
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, FinishedLoadingCallback callback);
}
