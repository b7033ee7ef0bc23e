/*
 * Shows one episode's artwork in a card, with an extra chosen by which initialize overload is
 * called: a playback progress bar kept current from local broadcasts, a date line with a given
 * subtitle, or nothing. Only the playback overload registers the receiver. That receiver listens
 * for position broadcasts from the audio control fragment and updates the bar when the broadcast's
 * guid equals this episode's key. Registration is undone on detach, and registering first
 * unregisters.
 */
package com.landemex.vodacast.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.fragment.AudioControlFragment;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.Objects;

import org.json.JSONObject;

public class EpisodeThumbnailView extends RelativeLayout {
    private View mView;
    private ImageView mEpisodeThumbnail;
    private CardView mEpisodeThumbnailCard;
    private ProgressBar mEpisodePlaybackProgress;
    private JSONObject mEpisode;
    private View mEpisodeDate;
    private TextView mEpisodeDateIcon;
    private TextView mEpisodeDateText;

    public EpisodeThumbnailView(Context context) {
        super(context);
        configureView(context);
    }

    /**
     * Drops the receiver so a detached view stops taking position updates.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterBroadcastReceivers();
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_episode_thumbnail, this);
        mEpisodeThumbnailCard = mView.findViewById(R.id.episode_thumbnail_card);
        mEpisodeThumbnail= mView.findViewById(R.id.episode_thumbnail_image);
        mEpisodePlaybackProgress = mView.findViewById(R.id.episode_playback_progress);
        // Both extras start GONE and take no space until an initialize overload turns one on.
        mEpisodePlaybackProgress.setVisibility(GONE);
        mEpisodeDate = mView.findViewById(R.id.episode_date);
        mEpisodeDate.setVisibility(GONE);
        mEpisodeDateIcon = mView.findViewById(R.id.episode_date_icon);
        mEpisodeDateIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mEpisodeDateIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_calendar));
        mEpisodeDateText = mView.findViewById(R.id.episode_date_text);

        if(Preferences.DarkModeEnabled()) {
            mEpisodeDateIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDateText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        }
    }

    /**
     * playbackValues[0] is the duration and [1] the position, so {3600, 900} shows a
     * quarter-filled bar; the array needs at least two entries.
     */
    public void initialize(JSONObject episode, Integer[] playbackValues) {
        mEpisode = episode;
        Preferences.GetSharedImageManager().download(
                General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                -1, -1, mEpisodeThumbnail,
                null, null);

        mEpisodePlaybackProgress.setMax(playbackValues[0]);
        mEpisodePlaybackProgress.setProgress(playbackValues[1]);
        mEpisodePlaybackProgress.setVisibility(VISIBLE);

        // Registered only in this overload, so views set up through the other overloads never
        // receive position updates.
        registerBroadcastReceivers();
    }

    /**
     * Shows the date line with the given subtitle text; the progress bar stays hidden.
     */
    public void initialize(JSONObject episode, String subtitle) {
        mEpisode = episode;
        Preferences.GetSharedImageManager().download(
                General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                -1, -1, mEpisodeThumbnail,
                null, null);

        mEpisodeDateText.setText(subtitle);
        mEpisodeDate.setVisibility(VISIBLE);
    }

    /**
     * Artwork only; both extras stay hidden.
     */
    public void initialize(JSONObject episode) {
        mEpisode = episode;
        Preferences.GetSharedImageManager().download(
                General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                -1, -1, mEpisodeThumbnail,
                null, null);
    }

    public JSONObject getEpisode() {
        return mEpisode;
    }

    // Updates the playback progress when the position of this episode changes
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Any failure, such as missing extras or an episode with no key, is swallowed and
            // leaves the bar as it was.
            try {
                if(Objects.equals(intent.getAction(), AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION)) {
                    // requireNonNull turns a broadcast without extras into an exception caught
                    // below.
                    String episodeGuid = Objects.requireNonNull(intent.getExtras()).getString(PodcastAdapter.EPISODE_GUID);
                    // Broadcasts for other episodes are ignored; the guid must equal this
                    // episode's key.
                    if(PodcastStateManager.GetEpisodeKey(mEpisode).equals(episodeGuid)) {
                        int duration = intent.getExtras().getInt(AudioControlFragment.DURATION);
                        int position = intent.getExtras().getInt(AudioControlFragment.POSITION);
                        // A position of 0 or less changes nothing; with duration 3000 and position
                        // 0 the bar keeps its last value.
                        if(position > 0) {
                            mEpisodePlaybackProgress.setMax(duration);
                            mEpisodePlaybackProgress.setProgress(position);
                        }
                    }
                }
            }
            catch(Exception ignored) {}
        }
    };

    private void registerBroadcastReceivers() {
        // Unregistering first means repeated initialize calls leave a single registration.
        unregisterBroadcastReceivers();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION);
        // Uses the context from Preferences, not this view's own context.
        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        try {
            // Any exception is ignored, so this can be called whether or not the receiver is
            // registered.
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(broadcastReceiver);
        }
        catch (Exception ignored) {}
    }
}
