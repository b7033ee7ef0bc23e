/*
 * Shows one episode row: the podcast artwork, the episode title, the owning podcast's title looked
 * up from a cache, a subtitle beside a calendar icon, and a download size beside a download icon.
 * initialize fills these from the episode JSON. If FileDownloader reports an active download for
 * the episode URL, initialize starts a once-per-second poll that drives the progress bar and dims
 * the artwork. When a poll finds the download gone, or the view leaves the window, the timer is
 * cancelled and a delayed check shows the size once it is known.
 */
package com.landemex.vodacast.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EpisodeStateView extends RelativeLayout {
    private View mView;
    private ImageView mEpisodeThumbnail;
    private ProgressBar mDownloadProgress;
    private CardView mEpisodeThumbnailCard;
    private TextView mEpisodeTitle;
    private TextView mPodcastTitle;
    private View mEpisodeDownloadSize;
    private TextView mEpisodeDateIcon;
    private TextView mEpisodeDateText;
    private TextView mEpisodeDownloadSizeIcon;
    private TextView mEpisodeDownloadSizeText;
    /**
     * Set by initialize; the poll and the delayed size check both read the episode URL from here.
     */
    private JSONObject mEpisode;
    /**
     * The running poll timer, or null when no download is being tracked; startDownloadProgress
     * creates it and stopDownloadProgress cancels and clears it.
     */
    private Timer mDownloadTimer;

    public EpisodeStateView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_episode_state, this);
        mEpisodeThumbnailCard= mView.findViewById(R.id.episode_thumbnail_card);
        mEpisodeThumbnail= mView.findViewById(R.id.episode_thumbnail_image);
        mDownloadProgress = mView.findViewById(R.id.episode_download_progress);
        // Hidden until a download is found; INVISIBLE keeps the bar's layout space, so the row
        // does not shift when the bar appears.
        mDownloadProgress.setVisibility(INVISIBLE);
        mEpisodeTitle = mView.findViewById(R.id.episode_title);
        mPodcastTitle = mView.findViewById(R.id.episode_description);
        mEpisodeDateIcon = mView.findViewById(R.id.episode_date_icon);
        // Both icons are text set from string resources and drawn in the app typeface.
        mEpisodeDateIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mEpisodeDateIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_calendar));
        mEpisodeDateText = mView.findViewById(R.id.episode_date_text);
        mEpisodeDownloadSize = mView.findViewById(R.id.episode_download_size);
        mEpisodeDownloadSizeIcon = mView.findViewById(R.id.episode_download_size_icon);
        mEpisodeDownloadSizeIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mEpisodeDownloadSizeIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_download));
        mEpisodeDownloadSizeText = mView.findViewById(R.id.episode_download_size_text);

        // Dark mode only recolors text; in light mode the colors come from the layout.
        if(Preferences.DarkModeEnabled()) {
            mEpisodeTitle.setTextColor(Color.WHITE);
            mPodcastTitle.setTextColor(Color.WHITE);
            mEpisodeDateIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDateText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDownloadSizeIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            mEpisodeDownloadSizeText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        }

        mEpisodeThumbnailCard.setCardBackgroundColor(Color.LTGRAY);
    }

    /**
     * Stops the poll when the row leaves the window, so a detached view is not updated every
     * second; stopDownloadProgress also schedules one more size check.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopDownloadProgress();
    }

    /**
     * Must run before any poll or size check, since both read mEpisode.
     */
    public void initialize(JSONObject episode) {
        mEpisode = episode;
        Preferences.GetSharedImageManager().download(
                General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_IMAGE),
                -1, -1, mEpisodeThumbnail,
                null, null);

        // IsDownloading returns -1 when no download is tracked for this URL; any other value is
        // the download id that the poll passes to GetDownloadProgress.
        if(FileDownloader.IsDownloading(PodcastAdapter.EPISODE_URL,
                General.GetText(mEpisode, PodcastAdapter.EPISODE_URL)) != -1) {
            startDownloadProgress();
        }

        mEpisodeTitle.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_TITLE));
        // The second line of text comes from the cached podcast found by the episode's podcast
        // key, not from the episode, and is parsed as HTML.
        JSONObject podcast = PodcastStateManager.GetCachedPodcast(General.GetText(episode, PodcastAdapter.EPISODE_PODCAST_KEY));
        mPodcastTitle.setText(Html.fromHtml(General.GetText(podcast, "title")));
        mEpisodeDateText.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_SUBTITLE));

        String downloadSize = FileDownloader.GetDownloadSize(PodcastAdapter.EPISODE_URL,
                General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
        // An empty size hides the whole size group through alpha rather than visibility, so it
        // keeps its space and can fade back in through animate().alpha(1) in stopDownloadProgress.
        if(TextUtils.isEmpty(downloadSize)) {
            mEpisodeDownloadSize.setAlpha(0);
        }
        mEpisodeDownloadSizeText.setText(downloadSize);
    }

    public JSONObject getEpisode() {
        return mEpisode;
    }

    /**
     * Safe to call when no timer is running, and it is also called from a poll, on the main
     * thread, when the download ends.
     */
    private void stopDownloadProgress() {
        if(mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer.purge();
            mDownloadTimer = null;
        }

        // Show the download size once it becomes available
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                String downloadSize = FileDownloader.GetDownloadSize(PodcastAdapter.EPISODE_URL,
                        General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
                if(!TextUtils.isEmpty(downloadSize)) {
                    mEpisodeDownloadSizeText.setText(downloadSize);
                    mEpisodeDownloadSize.animate().alpha(1);
                }
            }
        }, 500);
    }

    private void startDownloadProgress() {
        // Resets the bar to 0 of 0 before the first poll sets real values, so a second initialize
        // does not briefly show stale progress.
        mDownloadProgress.setMax(0);
        mDownloadProgress.setProgress(0);
        mDownloadProgress.setVisibility(VISIBLE);
        // Cancels any timer left from an earlier call, so each view runs at most one poll; this
        // also schedules a delayed size check.
        stopDownloadProgress();

        // Poll the download state once per second
        mDownloadTimer = new Timer();
        // The Timer only paces the polls; each poll is posted to the main thread, where the row's
        // views and the timer itself are touched. Any exception, such as a missing progress entry,
        // is swallowed so a single failed poll does not end the schedule.
        TimerTask scheduledTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            long downloadId = FileDownloader.IsDownloading(PodcastAdapter.EPISODE_URL,
                                    General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
                            if (downloadId != -1) {
                                // While downloading, the artwork is at half opacity; progress[0]
                                // is the total and progress[1] the amount done, so [2000, 500]
                                // shows a quarter-filled bar.
                                mEpisodeThumbnail.setAlpha(0.5f);
                                Integer[] progress = FileDownloader.GetDownloadProgress(downloadId);
                                mDownloadProgress.setMax(progress[0]);
                                mDownloadProgress.setProgress(progress[1]);
                            } else {
                                // The download is over or gone: the timer is cancelled first so no
                                // further poll runs, the bar is filled to its max, then after 500
                                // ms the artwork is restored and the bar hidden.
                                stopDownloadProgress();

                                mDownloadProgress.setProgress(mDownloadProgress.getMax());
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        mEpisodeThumbnail.setAlpha(1.0f);
                                        mDownloadProgress.setVisibility(INVISIBLE);
                                    }
                                }, 500);
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        };

        // A delay of 0 runs the first poll at once; fixed-rate scheduling spaces the polls by one
        // second measured from the first start, not from the end of each poll.
        mDownloadTimer.scheduleAtFixedRate(scheduledTask, 0, 1000);
    }
}
