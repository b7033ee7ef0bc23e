/*
 * Lays out up to two episode artworks in one row. initializeFirst and initializeSecond each store
 * an episode, load its podcast image into their slot and return that slot's card, and a null
 * second episode leaves the second card invisible. last removes the footer's height.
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
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import org.json.JSONObject;

public class EpisodeThumbnailTwoGridView extends RelativeLayout {
    private View mView;
    private ImageView mEpisodeFirstThumbnail;
    private CardView mEpisodeFirstCard;
    private CardView mEpisodeSecondCard;
    private ImageView mEpisodeSecondThumbnail;
    private JSONObject mFirstEpisode;
    private JSONObject mSecondEpisode;
    private View mFooter;

    public EpisodeThumbnailTwoGridView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_episode_thumbnail_two_grid, this);
        mEpisodeFirstCard = mView.findViewById(R.id.episode_first_card);
        mEpisodeFirstThumbnail= mView.findViewById(R.id.episode_first_thumbnail_image);
        mEpisodeSecondCard = mView.findViewById(R.id.episode_second_card);
        mEpisodeSecondThumbnail= mView.findViewById(R.id.episode_second_thumbnail_image);
        mFooter = mView.findViewById(R.id.footer);
    }

    /**
     * The first slot has no null branch and is never hidden.
     */
    public View initializeFirst(JSONObject firstEpisode) {
        mFirstEpisode = firstEpisode;
        Preferences.GetSharedImageManager().download(
                General.GetText(mFirstEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                -1, -1, mEpisodeFirstThumbnail,
                null, null);

        // Returns the slot's outer card, not the image inside it.
        return mEpisodeFirstCard;
    }

    public View initializeSecond(JSONObject secondEpisode) {
        mSecondEpisode = secondEpisode;
        if(mSecondEpisode != null) {
            Preferences.GetSharedImageManager().download(
                    General.GetText(mSecondEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                    -1, -1, mEpisodeSecondThumbnail,
                    null, null);
        }
        else {
            // INVISIBLE keeps the empty slot's space, so the first card keeps its position and
            // width.
            mEpisodeSecondCard.setVisibility(INVISIBLE);
        }

        return mEpisodeSecondCard;
    }

    /**
     * Sets the height through the existing layout params so the footer takes no space; nothing
     * here sets it back.
     */
    public void last() {
        mFooter.getLayoutParams().height = 0;
    }
}
