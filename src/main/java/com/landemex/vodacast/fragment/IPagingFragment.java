/*
 * Contract for a pager fragment: callers hand it JSON items and viewer class names, style and show
 * its indicator dots, limit offscreen pages, and move between pages by position or by previous and
 * next.
 */
package com.landemex.vodacast.fragment;

import androidx.annotation.DrawableRes;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pager of pages, one per JSON item, each shown by a viewer fragment class, with page indicator
 * dots.
 */
public interface IPagingFragment {
    void setItems(JSONArray items);

    void setViewer(String className);

    void setViewer(String[] classNames);

    void addViewerItem(String className, JSONObject item);

    void setPageTransformer(ViewPager.PageTransformer transformer);

    void setPageIndicatorColors(int backgroundColor, int indicatorColor);

    void setPageIndicatorResources(@DrawableRes int enabledResource, @DrawableRes int disabledResource);

    void setPageIndicatorVisibility(boolean visible);

    void setPageIndicatorAlpha(float enabledAlpha, float disabledAlpha);

    void setOffscreenPageLimit(int limit);

    /**
     * Pages come back as IBaseFragment, so a caller can pass back presses and top events on to the
     * page it gets.
     */
    IBaseFragment getItem(int position);

    IBaseFragment getCurrentItem();

    void setCurrentItem(int position, boolean smoothScroll);

    int getItemCount();

    void onPrevious();

    void onNext();
}
