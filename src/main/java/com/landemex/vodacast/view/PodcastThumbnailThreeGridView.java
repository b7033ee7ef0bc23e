/*
 * Shows up to three podcast thumbnails side by side as one grid row. The constructor inflates the
 * row layout into this view and caches its cards, images and footer. Each initialize method then
 * stores one podcast, starts its thumbnail download and returns that slot's card. The first slot
 * is never hidden, while the second and third are hidden when given null, and last() collapses the
 * footer.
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

public class PodcastThumbnailThreeGridView extends RelativeLayout
    {
    /**
     * Holds the same object as this view, because inflating with this as the root attaches the
     * layout and returns the root.
     */
    private View        mView;
    private CardView    mPodcastFirstCard;
    private ImageView   mPodcastFirstThumbnail;
    private CardView    mPodcastSecondCard;
    private ImageView   mPodcastSecondThumbnail;
    private CardView    mPodcastThirdCard;
    private ImageView   mPodcastThirdThumbnail;
    private View        mFooter;
    /**
     * Podcast JSON for each slot, stored as passed in, so an empty slot holds null.
     */
    private JSONObject  mFirstPodcast;
    private JSONObject  mSecondPodcast;
    private JSONObject  mThirdPodcast;

    public PodcastThumbnailThreeGridView(Context context)
        {
        super(context);
        configureView(context);
        }

    private void configureView(Context context)
        {
        mView = LayoutInflater.from(context).inflate(R.layout.view_podcast_thumbnail_three_grid, this);
        mPodcastFirstCard = mView.findViewById(R.id.podcast_first_card);
        mPodcastFirstThumbnail = mView.findViewById(R.id.podcast_first_thumbnail_image);
        mPodcastSecondCard = mView.findViewById(R.id.podcast_second_card);
        mPodcastSecondThumbnail = mView.findViewById(R.id.podcast_second_thumbnail_image);
        mPodcastThirdCard = mView.findViewById(R.id.podcast_third_card);
        mPodcastThirdThumbnail = mView.findViewById(R.id.podcast_third_thumbnail_image);
        mFooter = mView.findViewById(R.id.footer);
        }

    public View initializeFirst(JSONObject podcast)
        {
        mFirstPodcast = podcast;
        // The thumbnail_url text of the podcast goes to the shared image manager, which fills the
        // first image view. This slot has no null branch, so a podcast is expected here.
        Preferences.GetSharedImageManager().download(General.GetText(mFirstPodcast, "thumbnail_url"), -1, -1, mPodcastFirstThumbnail, null, null);
        return mPodcastFirstCard;
        }

    public View initializeSecond(JSONObject podcast)
        {
        mSecondPodcast = podcast;
        // An empty slot is made INVISIBLE rather than GONE so it keeps its space and the filled
        // cards stay in their columns. Nothing here sets a card back to VISIBLE, so a hidden card
        // stays hidden if this row is reused.
        if(mSecondPodcast != null)
            {
            Preferences.GetSharedImageManager().download(General.GetText(mSecondPodcast, "thumbnail_url"), -1, -1, mPodcastSecondThumbnail, null, null);
            }
        else
            { mPodcastSecondCard.setVisibility(INVISIBLE); }
        return mPodcastSecondCard;
        }

    public View initializeThird(JSONObject podcast)
        {
        mThirdPodcast = podcast;
        // Same rule as the second slot: a null podcast hides the third card but keeps its space.
        if(mThirdPodcast != null)
            { Preferences.GetSharedImageManager().download(General.GetText(mThirdPodcast, "thumbnail_url"), -1, -1, mPodcastThirdThumbnail, null, null); }
        else
            { mPodcastThirdCard.setVisibility(INVISIBLE); }
        return mPodcastThirdCard;
        }

    /**
     * Zeroes the height in the footer's existing layout params. No code here restores it.
     */
    public void last()
        { mFooter.getLayoutParams().height = 0; }
    }
