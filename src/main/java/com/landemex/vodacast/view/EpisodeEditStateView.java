/*
 * Renders one podcast episode row and keeps its playback progress bar in step with playback. The
 * row shows the episode title, the parent podcast's title, the description, date, duration and
 * download size. initialize reads the episode JSON and looks up the parent podcast in
 * PodcastStateManager's cache for its title and thumbnail. It shows the progress bar only when a
 * saved position exists. While the bar is visible, the row listens for local position broadcasts
 * and moves the bar for its own episode. Detaching from the window always unregisters the
 * listener, and attaching registers it again only for a row whose bar is visible.
 */
package com.landemex.vodacast.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.fragment.AudioControlFragment;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.Objects;

import org.json.JSONObject;

public class EpisodeEditStateView extends RelativeLayout {

    private View mView;
    private ImageView mEpisodeThumbnail;
    private TextView mEpisodeTitle;
    private TextView mPodcastTitle;
    private TextView mEpisodeDescription;
    private TextView mEpisodeDateIcon;
    private TextView mEpisodeDateText;
    private TextView mEpisodeDurationIcon;
    private TextView mEpisodeDurationText;
    private TextView mEpisodeDownloadSizeIcon;
    private TextView mEpisodeDownloadSizeText;
    private TextView mDragHandle;
    private View mBottomDivider;
    private View mFooter;
    private View mEpisodeDuration;
    private View mEpisodeDownloadSize;
    private ProgressBar mEpisodePlaybackProgress;

    private JSONObject mEpisode;

    public EpisodeEditStateView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_episode_edit_state, this);


        mEpisodeThumbnail = mView.findViewById(R.id.episode_thumbnail_image);
        mEpisodeTitle = mView.findViewById(R.id.episode_title);
        mPodcastTitle = mView.findViewById(R.id.podcast_title);
        mEpisodeDescription = mView.findViewById(R.id.episode_description);
        mEpisodeDateIcon = mView.findViewById(R.id.episode_date_icon);
        mEpisodeDateIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mEpisodeDateIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_calendar));
        mEpisodeDateText = mView.findViewById(R.id.episode_date_text);
        mEpisodeDuration = mView.findViewById(R.id.episode_duration);
        mEpisodeDurationIcon = mView.findViewById(R.id.episode_duration_icon);
        mEpisodeDurationIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mEpisodeDurationIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_time));
        mEpisodeDurationText = mView.findViewById(R.id.episode_duration_text);
        mEpisodeDownloadSize = mView.findViewById(R.id.episode_download_size);
        mEpisodeDownloadSizeIcon = mView.findViewById(R.id.episode_download_size_icon);
        mEpisodeDownloadSizeIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mEpisodeDownloadSizeIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_download));
        mEpisodeDownloadSizeText = mView.findViewById(R.id.episode_download_size_text);
        mDragHandle = mView.findViewById(R.id.drag_handle);
        mEpisodePlaybackProgress = mView.findViewById(R.id.episode_playback_progress);

        mBottomDivider = mView.findViewById(R.id.episode_bottom_divider);
        mBottomDivider.setBackgroundColor(Color.LTGRAY);

        mFooter = mView.findViewById(R.id.footer);
        // The footer starts collapsed to zero height for every row built here.
        mFooter.getLayoutParams().height = 0;

        // Dark mode is checked only once, when the view is built, so a view keeps the colours
        // chosen at construction.
        if(Preferences.DarkModeEnabled()) {
            mEpisodeTitle.setTextColor(Color.WHITE);
            mPodcastTitle.setTextColor(Color.WHITE);
            mEpisodeDescription.setTextColor(Color.WHITE);
            mEpisodeDateIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDateText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDurationIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDurationText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDownloadSizeIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDownloadSizeText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A started episode's row listens again once it is back on screen.
        if(mEpisodePlaybackProgress.getVisibility() == VISIBLE) {
            registerBroadcastReceivers();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A row off screen, or discarded with its list, no longer listens.
        unregisterBroadcastReceivers();
    }

    /**
     * Each call overwrites every text, the thumbnail request and the progress state, and switches
     * the position listener on or off to match. A view rebound to another episode therefore does
     * not keep the previous episode's listener state.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initialize(JSONObject episode) {

        mEpisode = episode;

        mEpisodeTitle.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_TITLE));


        // The parent podcast is fetched from the cache by the episode's podcast key. Its title
        // fills the podcast line, and its thumbnail URL is used for the image further down.
        JSONObject parentPodcast = PodcastStateManager.GetCachedPodcast(General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_KEY));
        mPodcastTitle.setText(Html.fromHtml(General.GetText(parentPodcast, "title")));

        mEpisodeDescription.setText(Html.fromHtml( General.GetText(mEpisode, PodcastAdapter.EPISODE_DESCRIPTION) ));

        mEpisodeDateText.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_SUBTITLE));

        mEpisodeDurationText.setText(getDuration());

        mEpisodeDownloadSizeText.setText(getDownloadSize());

        mDragHandle.setTypeface(MainActivity.GetVodacastAppTypeface());
        mDragHandle.setText(Preferences.GetContext().getResources().getString(R.string.icon_quick_reorder));
        // The drag handle gets its icon font and glyph, then is hidden with GONE, so it takes no
        // space in the row.
        mDragHandle.setVisibility(GONE);

        Preferences.GetSharedImageManager().download(General.GetText(parentPodcast, "thumbnail_url"), -1, -1, mEpisodeThumbnail, null, null);

        // Index 0 holds the duration, index 1 the current position
        Integer[] durationAndPosition = PodcastStateManager.GetEpisodePosition(mEpisode);

        // A saved position above zero means the episode was started. For example, duration 3600
        // and position 900 draw the bar a quarter full, and the row starts listening for live
        // positions. A position of zero hides the bar but keeps its space, and drops any listener
        // left from an earlier binding.
        if(durationAndPosition[1] > 0){
            mEpisodePlaybackProgress.setMax(durationAndPosition[0]);
            mEpisodePlaybackProgress.setProgress(durationAndPosition[1]);
            mEpisodePlaybackProgress.setVisibility(VISIBLE);

            registerBroadcastReceivers();
        }
        else {
            mEpisodePlaybackProgress.setVisibility(INVISIBLE);

            unregisterBroadcastReceivers();
        }
    }

    /**
     * Hides the duration block when formatting gives an empty string and shows it otherwise, so a
     * reused view shows the duration again.
     */
    private String getDuration() {
        String duration = PodcastAdapter.FormatDuration(General.GetText(mEpisode, PodcastAdapter.EPISODE_DURATION), "100");

        if(TextUtils.isEmpty(duration)) {
            mEpisodeDuration.setVisibility(INVISIBLE);
        }
        else {
            mEpisodeDuration.setVisibility(VISIBLE);
        }

        return duration;
    }

    /**
     * Like getDuration, this sets the size block's visibility as a side effect. An empty size
     * string hides the block, and any other value shows it again.
     */
    private String getDownloadSize() {
        String size = FileDownloader.GetDownloadSize(PodcastAdapter.EPISODE_URL, General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));

        if(TextUtils.isEmpty(size)) {
            mEpisodeDownloadSize.setVisibility(INVISIBLE);
        }
        else {
            mEpisodeDownloadSize.setVisibility(VISIBLE);
        }

        return size;
    }

    /**
     * GONE removes the divider's space as well, so the row ends with no line below it.
     */
    public void last() {
        mBottomDivider.setVisibility(GONE);
    }

//        CONTROLS
//    ============================================================================================

    void registerBroadcastReceivers() {
        // Removing first keeps at most one registration. Otherwise LocalBroadcastManager would add
        // the same receiver again and deliver each broadcast to it twice.
        unregisterBroadcastReceivers();

        IntentFilter broadcast = new IntentFilter();
        broadcast.addAction(AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION);
        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(broadcastReceiver, broadcast);
    }

    void unregisterBroadcastReceivers() {

        // Any exception is swallowed, so callers such as initialize and onDetachedFromWindow can
        // unregister without knowing whether the receiver is registered.
        try {
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(broadcastReceiver);
        }
        catch(Exception ex) {

        }
    }

//        BROADCAST
//    ============================================================================================
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Only position broadcasts whose GUID extra matches this row's episode key move the bar.
        // The key is read from mEpisode when each broadcast arrives, so a rebound view follows its
        // new episode. A missing extras bundle makes requireNonNull throw, and that or any other
        // exception is dropped by the catch below.
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                if(Objects.equals(intent.getAction(), AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION)) {

                    String guid = Objects.requireNonNull(intent.getExtras()).getString(PodcastAdapter.EPISODE_GUID);

                    // A null GUID makes the equals check false, so the broadcast is ignored.
                    String episodeKey = PodcastStateManager.GetEpisodeKey(mEpisode);

                    boolean isCurrentEpisode = episodeKey.equals(guid);

                    if(!isCurrentEpisode) {
                        return;
                    }
                    else {
                        int duration = intent.getExtras().getInt(AudioControlFragment.DURATION);
                        int position = intent.getExtras().getInt(AudioControlFragment.POSITION);

                        // A zero position leaves the bar unchanged, in line with initialize, which
                        // shows the bar only above zero. For example, duration 1800 and position
                        // 600 draw the bar a third full.
                        if(position > 0){
                            mEpisodePlaybackProgress.setMax(duration);
                            mEpisodePlaybackProgress.setProgress(position);
                        }
                    }
                }
            }
            catch(Exception ex) {

            }
        }
    };
}
