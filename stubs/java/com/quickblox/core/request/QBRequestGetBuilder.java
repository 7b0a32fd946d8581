// Stand-in for com.quickblox.core.request.QBRequestGetBuilder (QuickBlox Android SDK 2.x): limit and sort of a
// list request (dialogs, dialog messages).
package com.quickblox.core.request;

public class QBRequestGetBuilder {

    private Integer limit;
    private String sortDesc;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Sorts the answer by this field, largest first.
     */
    public void sortDesc(String field) {
        this.sortDesc = field;
    }

    /**
     * Null when no limit was set.
     */
    public Integer getLimit() {
        return limit;
    }

    /**
     * The field to sort by, largest first; null when none was set.
     */
    public String getSortDesc() {
        return sortDesc;
    }
}
