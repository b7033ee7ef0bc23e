/*
 * Lays out up to three episode artworks in one row. The caller fills the slots in order through
 * initializeFirst, initializeSecond and initializeThird. Each call stores its episode, loads the
 * podcast image into its slot and returns that slot's card. A null second or third episode leaves
 * its card invisible, and last removes the footer's height.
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

public class EpisodeThumbnailThreeGridView extends RelativeLayout {
    private View mView;
    private ImageView mEpisodeFirstThumbnail;
    private CardView mEpisodeFirstCard;
    private CardView mEpisodeSecondCard;
    private ImageView mEpisodeSecondThumbnail;
    private CardView mEpisodeThirdCard;
    private ImageView mEpisodeThirdThumbnail;
    private JSONObject mFirstEpisode;
    private JSONObject mSecondEpisode;
    private JSONObject mThirdEpisode;
    private View mFooter;

    public EpisodeThumbnailThreeGridView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_episode_thumbnail_three_grid, this);
        mEpisodeFirstCard = mView.findViewById(R.id.episode_first_card);
        mEpisodeFirstThumbnail= mView.findViewById(R.id.episode_first_thumbnail_image);
        mEpisodeSecondCard = mView.findViewById(R.id.episode_second_card);
        mEpisodeSecondThumbnail= mView.findViewById(R.id.episode_second_thumbnail_image);
        mEpisodeThirdCard = mView.findViewById(R.id.episode_third_card);
        mEpisodeThirdThumbnail= mView.findViewById(R.id.episode_third_thumbnail_image);
        mFooter = mView.findViewById(R.id.footer);
    }

    /**
     * Unlike the other two slots, this one has no null branch and is never hidden.
     */
    public View initializeFirst(JSONObject firstEpisode) {
        mFirstEpisode = firstEpisode;
        Preferences.GetSharedImageManager().download(
                General.GetText(mFirstEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                -1, -1, mEpisodeFirstThumbnail,
                null, null);

        // Returns the slot's outer card rather than the image inside it.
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
            // INVISIBLE rather than GONE keeps the empty slot's space, so the filled slots keep
            // their positions.
            mEpisodeSecondCard.setVisibility(INVISIBLE);
        }

        return mEpisodeSecondCard;
    }

    /**
     * Same as initializeSecond but for the third slot; a null episode hides only this card.
     */
    public View initializeThird(JSONObject thirdEpisode) {
        mThirdEpisode = thirdEpisode;
        if(mThirdEpisode != null) {
            Preferences.GetSharedImageManager().download(
                    General.GetText(mThirdEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                    -1, -1, mEpisodeThirdThumbnail,
                    null, null);
        }
        else {
            mEpisodeThirdCard.setVisibility(INVISIBLE);
        }

        return mEpisodeThirdCard;
    }

    /**
     * Sets the height on the existing layout params so the footer takes no vertical space; no
     * method here restores it.
     */
    public void last() {
        mFooter.getLayoutParams().height = 0;
    }
}
