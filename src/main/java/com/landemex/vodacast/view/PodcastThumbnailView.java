/*
 * Shows one podcast's thumbnail inside a card and keeps the podcast JSON so callers can read it
 * back later.
 */
package com.landemex.vodacast.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.landemex.vodacast.R;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import org.json.JSONObject;

public class PodcastThumbnailView extends RelativeLayout
    {
    private View        mView;
    private CardView    mPodcastThumbnailCard;
    private ImageView   mPodcastThumbnail;
    private JSONObject  mPodcast;

    public PodcastThumbnailView(Context context)
        {
        super(context);
        configureView(context);
        }

    private void configureView(Context context)
        {
        mView = LayoutInflater.from(context).inflate(R.layout.view_podcast_thumbnail, this);
        mPodcastThumbnailCard = mView.findViewById(R.id.thumbnail_card);
        mPodcastThumbnail = mView.findViewById(R.id.thumbnail_image);
        }

    /**
     * Stores the podcast first, then hands its thumbnail_url text and the image view to the shared
     * image manager for download.
     */
    public void initialize(JSONObject podcast)
        {
        mPodcast = podcast;
        Preferences.GetSharedImageManager().download(General.GetText(mPodcast, "thumbnail_url"), -1, -1, mPodcastThumbnail, null, null);
        }

    /**
     * Returns null until initialize has been called; after that it returns the last podcast passed
     * in.
     */
    public JSONObject getPodcast()
        { return mPodcast; }
    }
