/*
 * Shows up to two podcast thumbnails side by side as one grid row. The constructor inflates the
 * layout into this view and caches the two cards, their images and the footer. initializeFirst and
 * initializeSecond each store a podcast, start its thumbnail download and return that slot's card.
 * A null second podcast hides its card, and last() collapses the footer.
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

public class PodcastThumbnailTwoGridView extends RelativeLayout
    {
    /**
     * Same object as this view, since inflate with this as root returns the root.
     */
    private View        mView;
    private CardView    mPodcastFirstCard;
    private ImageView   mPodcastFirstThumbnail;
    private CardView    mPodcastSecondCard;
    private ImageView   mPodcastSecondThumbnail;
    private View        mFooter;
    private JSONObject  mFirstPodcast;
    private JSONObject  mSecondPodcast;

    public PodcastThumbnailTwoGridView(Context context)
        {
        super(context);
        configureView(context);
        }

    private void configureView(Context context)
        {
        mView = LayoutInflater.from(context).inflate(R.layout.view_podcast_thumbnail_two_grid, this);
        mPodcastFirstCard = mView.findViewById(R.id.podcast_first_card);
        mPodcastFirstThumbnail = mView.findViewById(R.id.podcast_first_thumbnail_image);
        mPodcastSecondCard = mView.findViewById(R.id.podcast_second_card);
        mPodcastSecondThumbnail = mView.findViewById(R.id.podcast_second_thumbnail_image);
        mFooter = mView.findViewById(R.id.footer);
        }

    public View initializeFirst(JSONObject podcast)
        {
        mFirstPodcast = podcast;
        // Sends the podcast's thumbnail_url text and the first image view to the shared image
        // manager. There is no null branch for this slot.
        Preferences.GetSharedImageManager().download(General.GetText(mFirstPodcast, "thumbnail_url"), -1, -1, mPodcastFirstThumbnail, null, null);
        return mPodcastFirstCard;
        }

    public View initializeSecond(JSONObject podcast)
        {
        mSecondPodcast = podcast;
        // A null podcast makes the card INVISIBLE, not GONE, so the first card keeps its position.
        // VISIBLE is never set again here.
        if(mSecondPodcast != null)
            {
            Preferences.GetSharedImageManager().download(General.GetText(mSecondPodcast, "thumbnail_url"), -1, -1, mPodcastSecondThumbnail, null, null);
            }
        else
            { mPodcastSecondCard.setVisibility(INVISIBLE); }
        return mPodcastSecondCard;
        }

    /**
     * Sets the footer's layout height to zero; nothing here undoes it.
     */
    public void last()
        { mFooter.getLayoutParams().height = 0; }
    }
