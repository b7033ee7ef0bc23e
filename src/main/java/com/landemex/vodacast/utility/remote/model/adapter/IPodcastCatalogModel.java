/*
 * Requests a catalog page with a depth, either by subcategory id or by a next-page URL.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

public interface IPodcastCatalogModel {
    /*
     * Public Methods
     */
    void get (int subCatId, int depth);
    void get (String nextURL, int depth);
}
