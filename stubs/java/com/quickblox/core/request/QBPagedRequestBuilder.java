// Stand-in for com.quickblox.core.request.QBPagedRequestBuilder (QuickBlox Android SDK 2.x): page and page size of
// a user list request.
package com.quickblox.core.request;

public class QBPagedRequestBuilder {

    private int page = 1;
    private int perPage = 10;

    /**
     * Pages start at 1.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }
}
