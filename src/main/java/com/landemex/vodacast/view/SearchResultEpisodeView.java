/*
 * Renders one episode row in search results. It shows the podcast's thumbnail and title, the
 * episode's title and plain-text description, and a playback progress bar. A divider below the row
 * is hidden for the last row.
 */
package com.landemex.vodacast.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import org.json.JSONObject;

public class SearchResultEpisodeView extends RelativeLayout
    {
    private ImageView   mThumbnail;
    private TextView    mEpisodeTitle;
    private TextView    mEpisodeDescription;
    private TextView    mPodcastTitle;
    private ProgressBar mEpisodePlaybackProgress;
    private View        mEpisodeBottomDivider;

    public SearchResultEpisodeView(Context context)
        {
        super(context);
        configureView(context);
        }

    private void configureView(Context context)
        {
        // Inflating with this as the root attaches the layout, so the lookups search the new
        // children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_search_result_episode, this);
        mThumbnail = view.findViewById(R.id.thumbnail_image);
        mEpisodeTitle = view.findViewById(R.id.episode_title);
        mEpisodeDescription = view.findViewById(R.id.episode_description);
        mPodcastTitle = view.findViewById(R.id.podcast_title);
        mEpisodePlaybackProgress = view.findViewById(R.id.episode_playback_progress);
        mEpisodeBottomDivider = view.findViewById(R.id.episode_bottom_divider);
        }

    public void setLayout(JSONObject podcast, JSONObject episode, boolean last)
        {
        Preferences.GetSharedImageManager().download(General.GetText(podcast, "thumbnail_url"), -1, -1, mThumbnail, null, null);
        // The episode fields are read through the PodcastAdapter key constants, while the podcast
        // fields use literal keys.
        mEpisodeTitle.setText(General.GetText(episode, PodcastAdapter.EPISODE_TITLE));
        // toString() drops the styling from the parsed HTML, so the description shows as plain
        // text. The podcast title on the next line keeps its styled text instead.
        mEpisodeDescription.setText(Html.fromHtml(General.GetText(episode, PodcastAdapter.EPISODE_DESCRIPTION)).toString());
        mPodcastTitle.setText(Html.fromHtml(General.GetText(podcast, "title")));
        // Index 0 is used as the bar's maximum and index 1 as its progress. For example, [1800,
        // 600] gives a bar that is one third full.
        Integer[] durationAndPosition = PodcastStateManager.GetEpisodePosition(episode);
        // A position of zero or less hides the bar. INVISIBLE keeps its space, so rows line up
        // whether or not a bar is shown.
        if(durationAndPosition[1] > 0)
            {
            mEpisodePlaybackProgress.setMax(durationAndPosition[0]);
            mEpisodePlaybackProgress.setProgress(durationAndPosition[1]);
            mEpisodePlaybackProgress.setVisibility(VISIBLE);
            }
        else { mEpisodePlaybackProgress.setVisibility(INVISIBLE); }
        // The divider is hidden only on the row flagged as last.
        mEpisodeBottomDivider.setVisibility((last ? INVISIBLE : VISIBLE));
        }
    }
