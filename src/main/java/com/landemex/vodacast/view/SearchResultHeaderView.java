/*
 * Inflates a search-results header layout and sets its title text through setLayout.
 */
package com.landemex.vodacast.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landemex.vodacast.R;

public class SearchResultHeaderView extends RelativeLayout
    {
    private TextView mTitle;

    public SearchResultHeaderView(Context context)
        {
        super(context);
        configureView(context);
        }

    private void configureView(Context context)
        {
        View view = LayoutInflater.from(context).inflate(R.layout.view_search_result_header, this);
        mTitle = view.findViewById((R.id.title));
        }

    /**
     * Sets the given string as is. It can be called again to relabel the header.
     */
    public void setLayout(String title)
        { mTitle.setText(title); }
    }
