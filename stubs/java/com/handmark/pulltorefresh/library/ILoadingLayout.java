// Stand-in for handmark's Android-PullToRefresh library (com.handmark.pulltorefresh.library),
// which no reachable registry serves: the loading-layout proxy of a pull-to-refresh view.
// Only what the app calls. setIndicatorOnly() is not in the public library (the app used a
// modified copy): it leaves the header showing only the spinning indicator.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setIndicatorOnly();
}
