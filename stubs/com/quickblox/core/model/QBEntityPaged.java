// Stand-in for QuickBlox core's QBEntityPaged: a page of a server list with its paging numbers; subclasses
// map the items and hand them out with getEntity().
package com.quickblox.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public abstract class QBEntityPaged<T> {

    @SerializedName("current_page")
    private Integer currentPage;

    @SerializedName("per_page")
    private Integer perPage;

    @SerializedName("total_entries")
    private Integer totalEntries;

    public Integer getCurrentPage() {
        return currentPage;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public Integer getTotalEntries() {
        return totalEntries;
    }

    public abstract ArrayList<T> getEntity();
}
