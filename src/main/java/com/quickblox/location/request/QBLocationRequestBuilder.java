package com.quickblox.location.request;

import java.util.Map;

// Parameters of a page request on geodata/find: page and per_page (the server's defaults when unset).
public class QBLocationRequestBuilder {

    private Integer page;
    private Integer perPage;

    public QBLocationRequestBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public QBLocationRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public void fillParams(Map<String, Object> params) {
        if (page != null) {
            params.put("page", page);
        }
        if (perPage != null) {
            params.put("per_page", perPage);
        }
    }
}
