package com.landemex.vodacast.fragment;

/**
 * Back and top events a page gets from its host; onBackPressed returns true when it handled the
 * back press itself.
 */
public interface IBaseFragment {
    /**
     * Returning false leaves the back press to the host's own handling.
     */
    boolean onBackPressed();

    void onTop();
}
