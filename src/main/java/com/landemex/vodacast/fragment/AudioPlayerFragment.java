/*
 * Shows the current podcast episode in a sliding player panel, keeps its elapsed and remaining
 * time, and turns taps into play, stop and seek requests. The audio control object is fetched from
 * MainActivity after the view is built; its callbacks onPodcastPlaying, onPodcastStopped and
 * onPodcastPosition store the podcast and episode JSON and update the widgets. Seeks go to
 * AudioPlayerService as intents carrying an AudioStream serialized as JSON. The host activity
 * reports animation, shown, hidden and embedded state, which swaps click listeners and arms a
 * handler that hides the panel after idle time.
 */
package com.landemex.vodacast.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;
import com.miravo.clip.audio.AudioPlayerService;
import com.miravo.clip.audio.AudioStream;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AudioPlayerFragment extends BaseFragment implements IAudioPlayer, IAudioPlayerListener, IAudioControlListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Assigned by the runnable posted from onCreateView, so it is null until that runs;
     * configurePlayButtonState, onPodcastPlaying, onPodcastStopped and the play click all call
     * into it.
     */
    private IAudioControl mAudioControl;

    private View mView;
    /**
     * Podcast and episode from the last onPodcastPlaying call, read by every button handler, the
     * seek helpers and getAudioStream; null until an episode is played or restored.
     */
    private JSONObject mPodcast;
    private JSONObject mEpisode;

    /**
     * Only stored by onAnimating and returned by isAnimating; nothing else here reads it.
     */
    private boolean mAnimating;
    /**
     * Decides in mOnClickListener whether a tap opens the timeline or shows the panel.
     */
    private boolean mShowing;
    /**
     * While true the auto-hide handler is never created or armed.
     */
    private boolean mEmbedded;

    private View mTopDivider;
    private TextView mHandle;

    private ImageView mThumbnail;
    private TextView mEpisodeTitle;
    private TextView mPodcastTitle;

    private TextView mProgress;
    private ProgressBar mProgressBar;
    private SeekBar mSeekBar;
    private TextView mRemaining;

    private TextView mRewind;
    private View mBack15Layout;
    private TextView mBack15;
    private TextView mBack15Text;

    private View mForward30Layout;
    private TextView mForward30;
    private TextView mForward30Text;
    private TextView mForward;

    private ProgressBar mPlayLoadingProgress;
    private TextView mPlay;

    /**
     * Analytics sink for the rewind, skip and next actions, each reported with the episode's
     * podcast key, GUID and id.
     */
    private IEventModel mEventModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment returns the view itself.
        mView = inflater.inflate(R.layout.fragment_audio_player, container, false);
        mEventModel = new EventModelAdapter(null);

        createView(mView);

        // The activity lookup runs in a posted runnable, so it happens on a later pass of the main
        // looper after onCreateView returns; until then the play button keeps the state createView
        // gave it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mAudioControl = ((MainActivity) requireActivity()).getAudioControl();

                if (mAudioControl != null) {
                    // Starts with the seek controls disabled and the progress bar shown in place
                    // of the seek bar until a playing episode is reported.
                    configureButtonState(false);
                    configurePlayButtonState();

                    JSONObject podcast = PodcastStateManager.GetLastPodcastPlayed();
                    JSONObject episode = PodcastStateManager.GetLastEpisodePlayed();

                    // Restores the last played podcast and episode only when both are stored,
                    // feeding the stored duration and position through onPodcastPosition so the
                    // panel shows them before any live callback.
                    if (podcast != null && episode != null) {
                        onPodcastPlaying(podcast, episode);
                        // The play icon is set again for the restored episode and its position.
                        configurePlayButtonState();
                        Integer[] position = PodcastStateManager.GetEpisodePosition(episode);
                        onPodcastPosition(position[0], position[1]);
                    }

                    // Registered after the restored state is applied, so live callbacks update a
                    // panel that already holds the restored episode.
                    mAudioControl.addListener(AudioPlayerFragment.this);
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending auto-hide and the audio control's callbacks must not reach a destroyed view.
        if (mMonitorInteractionHandler != null) {
            // A null token removes every pending runnable and message on this handler.
            mMonitorInteractionHandler.removeCallbacksAndMessages(null);
        }
        if (mAudioControl != null) {
            mAudioControl.removeListener(this);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createView(View view) {
        mTopDivider = view.findViewById(R.id.top_divider);
        mHandle = view.findViewById(R.id.handle);
        mHandle.setText("\u2022 \u2022 \u2022");
        mThumbnail = view.findViewById(R.id.thumbnail_image);
        mEpisodeTitle = view.findViewById(R.id.episode_title);
        mPodcastTitle = view.findViewById(R.id.podcast_title);

        TextView episodeQueue = view.findViewById(R.id.episode_queue);
        episodeQueue.setTypeface(MainActivity.GetVodacastAppTypeface());
        episodeQueue.setText(Preferences.GetContext().getResources().getString(R.string.icon_add_to_queue));

        mProgress = view.findViewById(R.id.duration_progress_elapsed_text);
        mProgressBar = view.findViewById(R.id.duration_progress_bar);
        mSeekBar = view.findViewById(R.id.duration_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mRemaining = view.findViewById(R.id.duration_progress_remaining_text);

        mRewind = view.findViewById(R.id.rewind);
        mRewind.setTypeface(MainActivity.GetVodacastAppTypeface());
        mRewind.setText(Preferences.GetContext().getResources().getString(R.string.icon_rewind));
        // Uses a touch listener and acts on ACTION_DOWN, so the rewind fires as the finger lands;
        // returning true consumes every event, and monitorInteraction runs on each one, restarting
        // the hide timer for moves and the release too.
        mRewind.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                monitorInteraction();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Seeking to 0 restarts the episode; the id falls back to null when the
                    // episode has no "id".
                    seekTo(0);
                    mEventModel.eventUserEpisodeReset(
                            General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_KEY),
                            General.GetText(mEpisode, PodcastAdapter.EPISODE_GUID),
                            General.GetText(mEpisode, "id", null));
                }

                return true;
            }
        });

        mBack15Layout = view.findViewById(R.id.back_15_layout);
        mBack15Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monitorInteraction();
                // Sends the 15000 ms amount under ACTION_SEEK_BACK; the service applies it
                // relative to the current position.
                seekBack(15000);

                // Reports the stored position in whole seconds, e.g. 95400 ms becomes "95"; zero
                // or a negative value gives "0".
                Integer[] position = PodcastStateManager.GetEpisodePosition(mEpisode);
                mEventModel.eventUserEpisodeSkip(
                        "-15",
                        String.valueOf(position[1] > 0 ? (position[1] / 1000) : 0),
                        General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_KEY),
                        General.GetText(mEpisode, PodcastAdapter.EPISODE_GUID),
                        General.GetText(mEpisode, "id", null));
            }
        });
        mBack15 = view.findViewById(R.id.back_15);
        mBack15.setTypeface(MainActivity.GetVodacastAppTypeface());
        mBack15.setText(Preferences.GetContext().getResources().getString(R.string.icon_back_circle));
        mBack15Text = view.findViewById(R.id.back_15_text);
        mBack15Text.setText("15");

        mPlayLoadingProgress = view.findViewById(R.id.play_loading_progress);
        mPlayLoadingProgress.setVisibility(View.GONE);
        mPlay = view.findViewById(R.id.play);
        mPlay.setTypeface(MainActivity.GetVodacastAppTypeface());
        // Kept invisible until onEmbedded(true) makes it visible.
        mPlay.setVisibility(View.INVISIBLE);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monitorInteraction();

                // A visible spinner marks a play request in flight, so further taps are ignored
                // until configurePlayButtonState hides it again.
                if (mPlayLoadingProgress.getVisibility() != View.VISIBLE) {
                    // Toggles: if the control reports this episode playing it is stopped,
                    // otherwise the spinner is shown and playback is requested.
                    if (mAudioControl.isPlayingPodcastEpisode(mPodcast, mEpisode)) {
                        mAudioControl.stopPlayingPodcastEpisode();
                    } else {
                        mPlayLoadingProgress.setVisibility(View.VISIBLE);

                        // A result other than -1 means a local copy exists, so its file URL is
                        // handed over; otherwise null is passed in place of a local file.
                        if (FileDownloader.IsDownloaded(
                                PodcastAdapter.EPISODE_URL,
                                General.GetText(mEpisode, PodcastAdapter.EPISODE_URL)) != -1) {
                            String episodeFileURL = FileDownloader.GetDownloadedFileURL(
                                    PodcastAdapter.EPISODE_URL,
                                    General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
                            mAudioControl.playPodcastEpisode(mPodcast, mEpisode, episodeFileURL);
                        } else {
                            mAudioControl.playPodcastEpisode(mPodcast, mEpisode, null);
                        }
                    }
                }
            }
        });

        mForward30Layout = view.findViewById(R.id.forward_30_layout);
        mForward30Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monitorInteraction();
                // Sends 30000 ms under ACTION_SEEK_FORWARD, applied relative to the current
                // position.
                seekForward(30000);

                Integer[] position = PodcastStateManager.GetEpisodePosition(mEpisode);
                mEventModel.eventUserEpisodeSkip(
                        "30",
                        String.valueOf(position[1] > 0 ? (position[1] / 1000) : 0),
                        General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_KEY),
                        General.GetText(mEpisode, PodcastAdapter.EPISODE_GUID),
                        General.GetText(mEpisode, "id", null)
                );
            }
        });
        mForward30 = view.findViewById(R.id.forward_30);
        mForward30.setTypeface(MainActivity.GetVodacastAppTypeface());
        mForward30.setText(Preferences.GetContext().getResources().getString(R.string.icon_forward_circle));
        mForward30Text = view.findViewById(R.id.forward_30_text);
        mForward30Text.setText("30");

        mForward = view.findViewById(R.id.forward);
        mForward.setTypeface(MainActivity.GetVodacastAppTypeface());
        mForward.setText(Preferences.GetContext().getResources().getString(R.string.icon_fast_foward));
        mForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                monitorInteraction();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The seek bar's max is set to the episode duration by onPodcastPosition, so
                    // this jumps to the end; before any position arrives it uses the seek bar's
                    // default max.
                    seekTo(mSeekBar.getMax());
                    Integer[] position = PodcastStateManager.GetEpisodePosition(mEpisode);
                    mEventModel.eventUserEpisodeNext(
                            String.valueOf(position[1] > 0 ? (position[1] / 1000) : 0),
                            General.GetText(mEpisode, PodcastAdapter.EPISODE_PODCAST_KEY),
                            General.GetText(mEpisode, PodcastAdapter.EPISODE_GUID),
                            General.GetText(mEpisode, "id", null));
                }

                return true;
            }
        });
    }

    /**
     * Swaps the progress bar and seek bar so the seek bar is visible only while playing, and
     * enables or disables all skip and rewind controls together; the play button and seek bar
     * enabling are left to onShowing and onHidden.
     */
    private void configureButtonState(boolean episodePlaying) {
        if (episodePlaying) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.INVISIBLE);
        }
        mRewind.setEnabled(episodePlaying);
        mBack15Layout.setEnabled(episodePlaying);
        mBack15.setEnabled(episodePlaying);
        mBack15Text.setEnabled(episodePlaying);
        mForward30Layout.setEnabled(episodePlaying);
        mForward30.setEnabled(episodePlaying);
        mForward30Text.setEnabled(episodePlaying);
        mForward.setEnabled(episodePlaying);
    }

    /**
     * Hiding the spinner ends the in-flight state the play click checks. The icon is pause while
     * this episode plays; otherwise continue-listening when the stored position is above 0, e.g.
     * 42000, and plain play when it is 0.
     */
    private void configurePlayButtonState() {
        mPlayLoadingProgress.setVisibility(View.GONE);

        Integer[] position = PodcastStateManager.GetEpisodePosition(mEpisode);
        if (mAudioControl.isPlayingPodcastEpisode(mPodcast, mEpisode)) {
            mPlay.setText(Preferences.GetContext().getResources().getString(R.string.icon_pause));
        } else {
            mPlay.setText(position[1] > 0
                    ? Preferences.GetContext().getResources().getString(R.string.icon_continue_listening)
                    : Preferences.GetContext().getResources().getString(R.string.icon_play));
        }
    }

    /**
     * Prefers the downloaded file URL and falls back to the episode's remote URL when no file
     * exists or its URL is empty; the two title strings are fixed.
     */
    private AudioStream getAudioStream() {
        String file = null;

        if (FileDownloader.IsDownloaded(
                PodcastAdapter.EPISODE_URL,
                General.GetText(mEpisode, PodcastAdapter.EPISODE_URL)) != -1) {
            file = FileDownloader.GetDownloadedFileURL(
                    PodcastAdapter.EPISODE_URL,
                    General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
        }

        return TextUtils.isEmpty(file) ? new AudioStream(
                "Podcast",
                "Eposode",
                General.GetText(mEpisode, PodcastAdapter.EPISODE_URL),
                false) : new AudioStream(
                "Podcast",
                "Eposode",
                file,
                false);
    }

    /**
     * seekTo carries an absolute target in milliseconds under ACTION_SEEK; each call builds a
     * fresh AudioStream with seekToSilently and skipFade set and starts the service with it.
     */
    private void seekTo(int seekTo) {
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_SEEK);

        AudioStream as = getAudioStream();
        as.seekTo = seekTo;
        as.seekToSilently = true;
        as.skipFade = true;

        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, as.toJSONString());

        Preferences.GetContext().startService(intent);
    }

    /**
     * Same shape as seekTo, but the seekTo field carries the skip amount, which
     * ACTION_SEEK_FORWARD treats as an offset.
     */
    private void seekForward(int skipMillis) {
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_SEEK_FORWARD);

        AudioStream as = getAudioStream();
        as.seekTo = skipMillis;
        as.seekToSilently = true;
        as.skipFade = true;

        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, as.toJSONString());

        Preferences.GetContext().startService(intent);
    }

    /**
     * Mirrors seekForward with ACTION_SEEK_BACK, so the same field carries the amount to go back.
     */
    private void seekBack(int skipMillis) {
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_SEEK_BACK);

        AudioStream as = getAudioStream();
        as.seekTo = skipMillis;
        as.seekToSilently = true;
        as.skipFade = true;

        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, as.toJSONString());

        Preferences.GetContext().startService(intent);
    }

    /**
     * Created lazily and stays null while embedded, which is why onDestroyView checks it.
     */
    private Handler mMonitorInteractionHandler;
    /**
     * 0 until the first monitorInteraction, then 1500 once and 2500 on every later call.
     */
    private long mMonitorDelayMillis;

    /**
     * When not embedded, creates the handler or clears every pending hide on it; when embedded it
     * returns the field unchanged, which is null if it was never created. onHidden calls it just
     * to cancel a pending hide.
     */
    public Handler initializeInteractionHandler() {
        if (!mEmbedded) {
            if (mMonitorInteractionHandler == null) {
                mMonitorInteractionHandler = new Handler();
            } else {
                mMonitorInteractionHandler.removeCallbacksAndMessages(null);
            }
        }

        return mMonitorInteractionHandler;
    }

    // Hides the player after a period without interaction; the first delay is shorter.
    private void monitorInteraction() {
        if (!mEmbedded) {
            // Re-initialising clears the previous pending hide, so only the latest interaction
            // counts. Delay trace: first call sees 0, stores and uses 1500; every later call sees
            // a nonzero value, stores and uses 2500.
            mMonitorInteractionHandler = initializeInteractionHandler();
            mMonitorInteractionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) requireActivity()).hideAudioPlayer();
                }
            }, (mMonitorDelayMillis = (mMonitorDelayMillis == 0) ? 1500 : 2500));
        }
    }

    /**
     * Attached to the root view while hidden, where a tap shows the panel, and to the handle while
     * shown, where a tap restarts the hide timer and opens the timeline.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mShowing) {
                monitorInteraction();
                ((MainActivity) requireActivity()).showTimeline(AudioPlayerFragment.this);
            } else {
                ((MainActivity) requireActivity()).showAudioPlayer();
            }
        }
    };

    /**
     * Any tap on the shown panel only postpones auto-hide.
     */
    View.OnClickListener mKeepShowingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            monitorInteraction();
        }
    };

    @Override
    public boolean isAnimating() {
        return mAnimating;
    }

    @Override
    public void onAnimating(boolean animating) {
        mAnimating = animating;
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void onShowing() {
        mShowing = true;

        mThumbnail.setEnabled(true);
        mThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).onEpisodeFragmentPodcastInteraction(
                        mPodcast,
                        ((MainActivity) requireActivity()).getSource());
                ((MainActivity) requireActivity()).hideAudioPlayer();
            }
        });

        mSeekBar.setEnabled(true);
        mPlay.setEnabled(true);

        mView.setOnClickListener(mKeepShowingClickListener);
        mHandle.setOnClickListener(mMonitorDelayMillis == 0 ? null : mOnClickListener);

        monitorInteraction();
    }

    /**
     * Reverses onShowing: disables the interactive views, routes root taps to mOnClickListener
     * (which now shows the panel, since mShowing is false), clears the handle and cancels any
     * pending hide.
     */
    @Override
    public void onHidden() {
        mShowing = false;

        mThumbnail.setEnabled(false);
        mThumbnail.setOnClickListener(null);

        mSeekBar.setEnabled(false);
        mPlay.setEnabled(false);

        mView.setOnClickListener(mOnClickListener);
        mHandle.setOnClickListener(null);

        initializeInteractionHandler();
    }

    /**
     * Only the true case changes views: it hides the divider and handle, rebinds the thumbnail and
     * shows the play button; false just clears the flag and leaves the views as they are.
     */
    @Override
    public void onEmbedded(boolean embedded) {
        mEmbedded = embedded;

        if (mEmbedded) {
            mTopDivider.setVisibility(View.GONE);
            mHandle.setVisibility(View.GONE);

            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back is pressed first and the podcast is opened 250 ms later from a separate
                    // posted runnable.
                    requireActivity().onBackPressed();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) requireActivity()).onEpisodeFragmentPodcastInteraction(
                                    mPodcast,
                                    ((MainActivity) requireActivity()).getSource());
                            ((MainActivity) requireActivity()).hideAudioPlayer();
                        }
                    }, 250);
                }
            });

            mPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the pair every other method reads, loads the podcast thumbnail with -1 for both
     * sizes, and renders the podcast title from HTML. The episode title's selection is cleared now
     * and set again 3000 ms later. Controls switch to the playing state only if the control
     * reports this episode playing; otherwise they are left as they were.
     */
    @Override
    public void onPodcastPlaying(final JSONObject podcast, final JSONObject episode) {
        mPodcast = podcast;
        mEpisode = episode;

        Preferences.GetSharedImageManager().download(
                General.GetText(mPodcast, "thumbnail_url"),
                -1,
                -1,
                mThumbnail,
                null,
                null);
        mEpisodeTitle.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_TITLE));
        mEpisodeTitle.setSelected(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mEpisodeTitle.setSelected(true);
            }
        }, 3000);

        mPodcastTitle.setText(
                Html.fromHtml(General.GetText(mPodcast, "title")));

        if (mAudioControl.isPlayingPodcastEpisode(mPodcast, mEpisode)) {
            configureButtonState(true);
            configurePlayButtonState();
        }
    }

    @Override
    public void onPodcastStopped() {
        // Resets the controls only when this episode is no longer playing, so a stop callback
        // while it still plays leaves the panel unchanged.
        if (!mAudioControl.isPlayingPodcastEpisode(mPodcast, mEpisode)) {
            configureButtonState(false);
            configurePlayButtonState();
        }
    }

    /**
     * Positions of 0 or less are ignored, so the panel keeps its previous text. progress works out
     * to position. Example: duration 600000, position 125000 gives remaining 475000, elapsed
     * "2:05" and remaining "-7:55". If position passes duration by 1500, toSeconds gives -1 and
     * the clamp shows "-0:00".
     */
    @Override
    public void onPodcastPosition(final int duration, final int position) {
        if (position > 0) {
            long remaining = duration - position;
            long progress = duration - remaining;

            long minutes = TimeUnit.MILLISECONDS.toMinutes(progress);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(progress) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress));
            mProgress.setText(String.format(Locale.US, "%d:%02d", minutes, seconds));
            mProgressBar.setMax(duration);
            mProgressBar.setProgress(position);
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);

            minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
            seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining));
            mRemaining.setText(String.format(Locale.US, "-%d:%02d", minutes, seconds >= 0 ? seconds : 0));
        }
    }

    /**
     * Only user drags seek; each progress step during a drag sends its own ACTION_SEEK. The
     * setProgress calls in onPodcastPosition arrive with fromUser false, so they do not send a
     * seek back to the service.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            monitorInteraction();
            seekTo(mSeekBar.getProgress());
        }
    }

    /**
     * Left empty because seeking is handled in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
