/*
 * Chooses and drives what plays next among several audio sources: live streams watched by
 * StreamAnalyzer instances, secure audio, Twitter audio and Shortcast audio. playNext tries them
 * in that priority order, with contiguous-play counters that cap runs of the non-stream sources.
 * Non-stream audio is played by sending intents to AudioPlayerService, while a CountDownTimer on
 * the main looper tracks the remaining time and advances when the track ends. Callbacks from the
 * analyzers and the sources, local broadcasts from the player service, and transport calls that
 * run on new threads all read and write the same playing flags. Construct it, load streams, then
 * call close to tear everything down.
 */
package com.miravo.clip.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;
import com.miravo.clip.mfcc.AudioML;
import com.miravo.clip.mfcc.IPredictiveModelManagerCallback;
import com.miravo.clip.mfcc.PredictiveModelManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.task.EndpointTask;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Receives the callbacks of every source and analyzer itself, so all playback decisions go through
 * this one object and its shared flags.
 */
public class AudioCoordinator implements IAudioCoordinator,
        IPredictiveModelManagerCallback,
        IStreamAnalyzerListener,
        ISecureAudioCallback,
        ITwitterAudioCallback,
        ITwitterAudioAddUserCallback,
        IShortcastAudioCallback {
    private Activity mActivity;
    private IAudioCoordinatorListener mListener;
    private IAudioCoordinatorDebugListener mDebugListener;
    private IEventModel mEventModel;
    private Handler mDefaultHandler;
    /**
     * Copy-on-write so that iteration on one thread survives adds and removes from another, and so
     * unloadStream can remove an element inside a for-each loop without a
     * ConcurrentModificationException.
     */
    private List<StreamAnalyzerWrapper> mStreamAnalyzerWrappers;
    private SecureAudio mSecureAudio;
    private TwitterAudio mTwitterAudio;
    private boolean mTwitterAudioSourceEnabled;
    private ShortcastAudio mShortcastAudio;
    private boolean mShortcastAudioSourceEnabled;
    /**
     * The analyzer whose stream is playing; playNext clears it before choosing again and passes
     * the old one as the rotation pivot.
     */
    private StreamAnalyzer mLastStreamAnalyzer;
    /**
     * Filled in by StreamAnalyzer.play; playStream replaces it with a fresh object before each
     * attempt, and back/forward shift its secondsBehindLive by the seek step.
     */
    private StreamAnalyzer.Position mLastPosition = new StreamAnalyzer.Position();
    /**
     * The update for the non-stream audio now playing; its track_length and audio_id feed the
     * countdown maths and the start/stop events.
     */
    private TopicUpdate mLastTopicUpdate;
    private CountDownTimer mPlayingStreamSwitchingCountDownTimer;
    /**
     * Main-looper handler so the CountDownTimer is built and ticks on the main thread, whichever
     * thread asked for it.
     */
    private final Handler mCountdownHandler = new Handler(Looper.getMainLooper());
    private boolean mInitialized;
    /**
     * mCanSkip and mCanSeek become true only when the player service broadcasts PLAYING or
     * RESUMED, and are cleared at each transition; mCanSeek gates the 30-second back/forward
     * checks.
     */
    private boolean mCanSkip, mCanGoForward, mCanGoBack, mCanSeek;
    /**
     * mPlayingNext is true while a transition is running, which makes readyToPlay refuse. Because
     * playNext clears the four source flags and each play method sets only its own, at most one
     * source is marked playing. mPlayFullSong is a one-shot flag that setPlayFullSong consumes.
     */
    private boolean mPlayingNext, mPlayingStreamSwitching, mPlayingStream, mPlayingTwitter, mPlayingShortcast, mPlayFullSong;
    /**
     * Snapshots taken by playNext before it clears the flags; the Twitter intro bumper reads them.
     */
    private boolean mWasPlayingStreamSwitching, mWasPlayingStream;
    /**
     * Runs of back-to-back plays per non-stream source, checked against the MAX_CONTIGUOUS limits
     * and reset together when playNext finds nothing to play.
     */
    private int mPlayingStreamSwitchingCount, mPlayingTwitterCount, mPlayingShortcastCount;
    /**
     * Remaining time is set by each countdown tick; elapsed is track length minus remaining, which
     * resume uses to rebuild the countdown.
     */
    private long mPlayingStreamSwitchingMillisecondsRemaining, mPlayingStreamSwitchingMillisecondsElapsed;
    private long mPlayingStreamSwitchingSecondsRemaining, mPlayingStreamSwitchingMinutesRemaining;
    /**
     * Adds 250 ms per Twitter/Shortcast tick and moves by ±30 s on seeks; setCanGoBack compares it
     * against 30 s.
     */
    private long mPlayingStreamSwitchingMillisecondsPlayed;
    private String mStreamSwitchingSong, mStreamSwitchingArtist, mStreamSwitchingUrl;
    private Timer mDebugMonitorTimer;
    private long mStartTime;
    /**
     * Read from the predictive model forecasters JSON by update and shown only in the debug
     * message.
     */
    private String mModelVersion, mModelCRC32, mModelLastModified;
    private String mPreloadsKey;
    /**
     * Combined with each loaded stream's feed code to form the bucket list handed to SecureAudio.
     */
    private String[] mActiveGenres;
    /**
     * When true, loading the first stream tries to play at once instead of waiting 15 seconds.
     */
    private boolean mPlayDefaultFirst;
    private boolean mSubscribed;

    /**
     * Values looked for in the activeAudioSources list to enable the Twitter and Shortcast
     * sources.
     */
    public static final String TWITTER_AUDIO_SOURCE = "twitter_audio_source";
    public static final String SHORTCAST_AUDIO_SOURCE = "shortcast_audio_source";

    /**
     * Title of every AudioStream sent to the player service, fallback song/artist text, and the
     * log label of readyToPlay().
     */
    private static final String STREAM_SWITCHING = "Stream Switching";

    /**
     * Upper bounds on contiguous plays per source; once a counter reaches its bound, the next play
     * of that source resets it to 1.
     */
    private static final int MAX_CONTIGUOUS_STREAM_SWITCHING = 2;
    private static final int MAX_CONTIGUOUS_TWITTER = 3;
    private static final int MAX_CONTIGUOUS_SHORTCAST = 1;

    /**
     * Seek step in milliseconds (30 s); the same value is the threshold for enabling back and
     * forward.
     */
    private static final int SEEK_STREAM_SWITCHING_SONG_MILLIS = 30000;
    /**
     * Tick period of the countdown; 4 ticks a second.
     */
    private static final int COUNTDOWN_INTERVAL = 250;

    /**
     * Retry delay is retries × 5000 ms: retries go 1, 2, 3 giving 5, 10, 15 s, then the fourth
     * increment exceeds 3 and wraps to 0, giving an immediate reload.
     */
    private static final int STREAM_ANALYZER_RETRIES = 3;
    private static final int STREAM_ANALYZER_RETRY_DELAY = 5000;

    /**
     * activeAudioSources must be non-null because contains is called on it directly.
     */
    public AudioCoordinator(Activity activity,
                            IAudioCoordinatorListener listener,
                            IAudioCoordinatorDebugListener debugListener,
                            String preloadsKey,
                            String[] activeGenres,
                            List<String> activeAudioSources,
                            boolean playDefaultFirst,
                            boolean subscribed) {
        General.Log.d();

        // Created before initialize so callbacks fired during setup find a list to search.
        mStreamAnalyzerWrappers = new CopyOnWriteArrayList<>();

        mPlayingStreamSwitchingCountDownTimer = null;

        mActivity = activity;
        mListener = listener;
        mDebugListener = debugListener;
        mPreloadsKey = preloadsKey;
        mActiveGenres = activeGenres;
        mPlayDefaultFirst = playDefaultFirst;
        mSubscribed = subscribed;
        // The enabled flags must be set before initialize, since initializeTwitterAudio and
        // initializeShortCastAudio create nothing while their flag is false.
        mTwitterAudioSourceEnabled = activeAudioSources.contains(TWITTER_AUDIO_SOURCE);
        mShortcastAudioSourceEnabled = activeAudioSources.contains(SHORTCAST_AUDIO_SOURCE);

        initialize();
    }

    /**
     * Runs every second on the debug Timer thread and returns at once unless app logging is on. It
     * shows model info, location (the "0" argument is passed to EndpointTask as the default),
     * either the countdown of non-stream audio or the number of monitored sources, uptime, the
     * current song and artist, and the last message of each analyzer separated by blank lines.
     */
    private void audioCoordinatorDebugMessage() {
        if (!Preferences.GetAppLoggingEnabled()) return;

        StringBuilder sb = new StringBuilder();

        for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            if (!TextUtils.isEmpty(streamAnalyzerWrapper.message)) {
                // Puts a blank line between messages but none before the first.
                if (sb.length() > 0)
                    sb.append("\n\n");

                sb.append(streamAnalyzerWrapper.message);
            }
        }

        String message =
                String.format(Locale.US,
                        "\tMod: %s | CRC: %s | %s\n\n\tLatitude: %s\n\tLongitude: %s\n\n\t%s [ +%s ]\n%s\n%s",
                        mModelVersion,
                        mModelCRC32,
                        mModelLastModified,
                        EndpointTask.getLatitude("0"),
                        EndpointTask.getLongitude("0"),
                        ((mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) ?
                                String.format(Locale.US, "\uD83D\uDD0A Playing [ -%d:%02d ]",
                                        mPlayingStreamSwitchingMinutesRemaining,
                                        mPlayingStreamSwitchingSecondsRemaining) :
                                String.format(Locale.US, "Monitoring %d %s",
                                        mStreamAnalyzerWrappers.size(),
                                        mStreamAnalyzerWrappers.size() == 1 ? "Source" : "Sources")),
                        calculateDuration(),
                        mStreamSwitchingSong == null || mStreamSwitchingArtist == null ? "" :
                                String.format("\t\t%s\n", getStreamSwitchingSongArtist()),
                        sb.toString());

        if (null != mDebugListener)
            mDebugListener.audioCoordinatorDebugMessage(this, message);
    }

    /**
     * Formats the time since initializeDebugMonitor as hh:mm:ss; for example, 3,725,000 ms gives 1
     * hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05".
     */
    private String calculateDuration() {
        long diff = System.currentTimeMillis() - mStartTime;

        return String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(diff),
                TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(diff) % TimeUnit.MINUTES.toSeconds(1));
    }

    @Override
    public void setDebugListener(IAudioCoordinatorDebugListener debugListener) {
        mDebugListener = debugListener;
    }

    /**
     * Always builds a new SecureAudio for the new genres. An enabled Twitter or Shortcast source
     * is created only if it is missing, so an existing one keeps running, and a disabled source is
     * closed and dropped.
     */
    @Override
    public void setGenres(String[] activeGenres, List<String> activeAudioSources) {
        mActiveGenres = activeGenres;

        initializeSecureAudio();

        // The assignment inside the condition stores the new enabled flag and tests it in one
        // step; later checks such as setCanSkip read that stored flag.
        if (mTwitterAudioSourceEnabled = activeAudioSources.contains(TWITTER_AUDIO_SOURCE)) {
            if (mTwitterAudio == null) initializeTwitterAudio();
        } else finalizeTwitterAudio();

        if (mShortcastAudioSourceEnabled = activeAudioSources.contains(SHORTCAST_AUDIO_SOURCE)) {
            if (mShortcastAudio == null) initializeShortCastAudio();
        } else finalizeShortcastAudio();
    }

    @Override
    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    /**
     * Resets the three model fields to "" first, so when the forecaster string is empty or fails
     * to parse, the debug display shows blanks rather than the values from before; parse errors
     * are swallowed.
     */
    public void update(boolean updateStreams) {
        mModelVersion = mModelCRC32 = mModelLastModified = "";

        String predictiveModelForecasters = PredictiveModelManager.GetInstance().getPredictiveModelForecasters();

        if (!TextUtils.isEmpty(predictiveModelForecasters)) {
            try {
                JSONObject clipstreamStatistics = new JSONObject(predictiveModelForecasters);

                mModelVersion = General.GetText(clipstreamStatistics, "version");
                mModelCRC32 = General.GetText(clipstreamStatistics, "tflite_crc32");
                mModelLastModified = General.GetText(clipstreamStatistics, "last-modified");
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Order matters: stale logs are deleted, model info is loaded, the receivers and model
     * listener are registered, then the sources are created. The debug monitor starts last,
     * because its first tick fires immediately and reads the fields set above.
     */
    private void initialize() {
        General.Log.d();

        clearLogs();

        update(false);

        mPlayFullSong = true;
        // Analytics events for secure audio go through this adapter.
        mEventModel = new EventModelAdapter(null);

        registerBroadcastReceivers();
        PredictiveModelManager.GetInstance().addListener(this);

        initializeSecureAudio();
        initializeTwitterAudio();
        initializeShortCastAudio();
        initializeDebugMonitor();
    }

    /**
     * Builds a fresh SecureAudio with this object as its callback and starts preloading for the
     * preloads key.
     */
    private void initializeSecureAudio() {
        mSecureAudio = new SecureAudio();
        mSecureAudio.initialize(mPreloadsKey, this);
        mSecureAudio.preload(mPreloadsKey);
    }

    private void initializeTwitterAudio() {
        // Closing any existing instance first means repeated calls never leave two Twitter sources
        // alive.
        finalizeTwitterAudio();

        if (mTwitterAudioSourceEnabled) {
            mTwitterAudio = new TwitterAudio();
            mTwitterAudio.initialize(this);
        }
    }

    private void finalizeTwitterAudio() {
        if (mTwitterAudio != null) {
            mTwitterAudio.close();
            mTwitterAudio = null;
        }
    }

    private void initializeShortCastAudio() {
        // Closes any existing instance first for the same reason as initializeTwitterAudio.
        finalizeShortcastAudio();

        if (mShortcastAudioSourceEnabled) {
            mShortcastAudio = new ShortcastAudio();
            mShortcastAudio.initialize(this);
        }
    }

    private void finalizeShortcastAudio() {
        if (mShortcastAudio != null) {
            mShortcastAudio.close();
            mShortcastAudio = null;
        }
    }

    /**
     * Records the start time for calculateDuration and schedules audioCoordinatorDebugMessage with
     * no initial delay, then every 1000 ms on the Timer's own thread.
     */
    private void initializeDebugMonitor() {
        mStartTime = System.currentTimeMillis();
        mDebugMonitorTimer = new Timer();

        mDebugMonitorTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // A tick that starts after finalizeDebugMonitor cleared the field posts
                        // nothing.
                        if (mDebugMonitorTimer != null)
                            audioCoordinatorDebugMessage();
                    }
                }, 0, 1000);
    }

    /**
     * Sends an empty message after cancelling so the listener can clear whatever debug text it
     * shows.
     */
    private void finalizeDebugMonitor() {
        if (mDebugMonitorTimer != null) {
            mDebugMonitorTimer.cancel();
            mDebugMonitorTimer = null;

            if (null != mDebugListener)
                mDebugListener.audioCoordinatorDebugMessage(this, "");
        }
    }

    private void clearLogs() {
        General.DeleteDirectory(Preferences.GetSharedLogCacheDirectory());
    }

    /**
     * Plays after 15 seconds on the main looper unless the activity is finishing or playDefault
     * has already cancelled the post; meanwhile setCanSkip publishes the current skip state.
     */
    private void initializeDefault() {
        mDefaultHandler = new Handler(Looper.getMainLooper());
        mDefaultHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    playDefault();
                }
            }
        }, 15000);

        setCanSkip();
    }

    /**
     * Cancels any pending 15-second post first, so the default start happens at most once per
     * scheduling. It plays only when nothing is playing or changing.
     */
    private void playDefault() {
        mInitialized = true;

        cancelDefault();

        if (readyToPlay()) playNext();
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable of that handler; nulling it
     * makes later calls no-ops.
     */
    private void cancelDefault() {
        if (mDefaultHandler != null) {
            try {
                mDefaultHandler.removeCallbacksAndMessages(null);
                mDefaultHandler = null;
            } catch (Exception ignored) {
            }
        }
    }

    private TopicUpdate getPreloadTopicUpdate(String key, String song) {
        return new TopicUpdate("Clipstream", "confirmation", "PRELOAD", true, null,
                null, null, null, false, "genre", key, song, null, false, null);
    }

    /**
     * Loads each stream in order and returns this so calls can be chained.
     */
    @Override
    public AudioCoordinator loadStreams(AudioStream[] audioStreams, boolean playFullSong) {
        for (AudioStream audioStream : audioStreams) {
            loadStream(audioStream, playFullSong);
        }

        return this;
    }

    /**
     * Refreshes the predictive model for the stream's feed code, registers a wrapper, starts the
     * analyzer and publishes the skip state. Only the first stream in an empty list sets off the
     * default start, so a list emptied by unloads and refilled sets it off again.
     */
    @Override
    public AudioCoordinator loadStream(AudioStream audioStream, boolean playFullSong) {
        PredictiveModelManager.GetInstance(audioStream.feedCode).refresh();

        StreamAnalyzerWrapper streamAnalyzerWrapper =
                new StreamAnalyzerWrapper(new StreamAnalyzer(), audioStream);

        // Added before load, so analyzer callbacks that look up their wrapper in the list can find
        // it.
        mStreamAnalyzerWrappers.add(streamAnalyzerWrapper);
        streamAnalyzerWrapper.streamAnalyzer.load(audioStream, this);

        setCanSkip();

        // Applied after load, so the analyzer has its stream before being told to play the full
        // song.
        if (playFullSong)
            streamAnalyzerWrapper.streamAnalyzer.setPlayFullSong();

        if (mStreamAnalyzerWrappers.size() == 1) {
            if (mPlayDefaultFirst)
                playDefault();
            else
                initializeDefault();
        }

        return this;
    }

    /**
     * Matches by origionalUrl and acts on the first match only. If the removed analyzer was the
     * one playing, playback moves on through skip when skipping is allowed, or else that analyzer
     * simply stops.
     */
    @Override
    public void unloadStream(AudioStream audioStream) {
        for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            if (streamAnalyzerWrapper.audioStream.origionalUrl.equals(audioStream.origionalUrl)) {
                General.Log.d(streamAnalyzerWrapper.audioStream.source);

                streamAnalyzerWrapper.streamAnalyzer.unload();
                // Removing inside the for-each loop works because the copy-on-write iterator walks
                // a snapshot; the break below then ends the loop.
                mStreamAnalyzerWrappers.remove(streamAnalyzerWrapper);

                setCanSkip();

                if (mPlayingStream && mLastStreamAnalyzer == streamAnalyzerWrapper.streamAnalyzer) {
                    if (mCanSkip)
                        skip();
                    else mLastStreamAnalyzer.stopPlayingStream();
                }

                break;
            }
        }
    }

    /**
     * Tells the analyzer to step back and adds the seek step to the reported offset: 30000 ms adds
     * 30 seconds behind live.
     */
    private void backStream() {
        mLastStreamAnalyzer.back();

        mLastPosition.secondsBehindLive +=
                TimeUnit.MILLISECONDS.toSeconds(SEEK_STREAM_SWITCHING_SONG_MILLIS);
    }

    /**
     * Seeks the player back 30 s, takes 30 s off the played time and restarts the countdown 30 s
     * longer; with 100,000 ms left, the countdown restarts at 130,000 ms.
     */
    private void backStreamSwitching() {
        seekStreamSwitchingSongBack(SEEK_STREAM_SWITCHING_SONG_MILLIS);

        mPlayingStreamSwitchingMillisecondsPlayed -= SEEK_STREAM_SWITCHING_SONG_MILLIS;

        // The compound assignment updates the field and passes the new value in one step.
        startPlayingStreamSwitchingCountdown(
                mPlayingStreamSwitchingMillisecondsRemaining += SEEK_STREAM_SWITCHING_SONG_MILLIS);
    }

    /**
     * Works only while back is enabled. Clearing the seek state tells the listener back and
     * forward are off until the next enablement, and mPlayingNext makes readyToPlay report false
     * until a later playNext clears it in its finally block. The work runs on a new thread, and
     * stream playback is checked before the other sources.
     */
    @Override
    public void back() {
        if (mCanGoBack) {
            mPlayingNext = true;

            initializeSeekState();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayingStream) {
                        backStream();
                    } else if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                        backStreamSwitching();
                    }
                }
            }).start();
        }
    }

    /**
     * Enabled only when more than 30,000 ms have played and seeking is allowed; 30,250 ms enables
     * it, 30,000 does not. The listener hears only real changes.
     */
    private void setCanGoBack(long millisecondsPlayed) {
        if (millisecondsPlayed > SEEK_STREAM_SWITCHING_SONG_MILLIS && mCanSeek) {
            if (!mCanGoBack) {
                mCanGoBack = true;

                if (mListener != null)
                    mListener.audioCoordinatorCanGoBack(this, mCanGoBack);
            }
        } else {
            if (mCanGoBack) {
                mCanGoBack = false;

                if (mListener != null)
                    mListener.audioCoordinatorCanGoBack(this, mCanGoBack);
            }
        }
    }

    private void pauseStream() {
        mLastStreamAnalyzer.pause();
    }

    /**
     * Cancels the countdown without a full reset so remaining and elapsed times survive for
     * resume; the flags are cleared without notifying, since pause already told the listener
     * through initializeSeekState.
     */
    private void pauseStreamSwitching() {
        cancelPlayingStreamSwitchingCountdown(false);

        mCanGoBack = false;
        mCanGoForward = false;

        pauseStreamSwitchingSong();
    }

    /**
     * Unlike back and forward, no enablement is checked; the pause runs on a new thread for
     * whichever source is marked playing.
     */
    @Override
    public void pause() {
        mPlayingNext = true;

        initializeSeekState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPlayingStream) {
                    pauseStream();
                } else if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                    pauseStreamSwitching();
                }
            }
        }).start();
    }

    private void resumeStream() {
        mLastStreamAnalyzer.resume();
    }

    /**
     * Rebuilds the countdown from track length minus elapsed time: a track_length of 200 s with
     * 50,000 ms elapsed restarts it at 150,000 ms.
     */
    private void resumeStreamSwitching() {
        resumeStreamSwitchingSong();

        long trackLength =
                TimeUnit.SECONDS.toMillis(Long.parseLong(General.GetText(mLastTopicUpdate.mAudio, "track_length", "0")));
        startPlayingStreamSwitchingCountdown(trackLength - mPlayingStreamSwitchingMillisecondsElapsed);
    }

    /**
     * Mirrors pause: the resume runs on a new thread for whichever source is marked playing.
     */
    @Override
    public void resume() {
        mPlayingNext = true;

        initializeSeekState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPlayingStream) {
                    resumeStream();
                } else if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                    resumeStreamSwitching();
                }
            }
        }).start();
    }

    /**
     * Tells the analyzer to step forward and takes the 30-second step off the reported offset
     * behind live.
     */
    private void forwardStream() {
        mLastStreamAnalyzer.forward();

        mLastPosition.secondsBehindLive -=
                TimeUnit.MILLISECONDS.toSeconds(SEEK_STREAM_SWITCHING_SONG_MILLIS);
    }

    /**
     * Seeks the player forward 30 s, adds 30 s to the played time and restarts the countdown 30 s
     * shorter; 100,000 ms left becomes 70,000 ms.
     */
    private void forwardStreamSwitching() {
        seekStreamSwitchingSongForward(SEEK_STREAM_SWITCHING_SONG_MILLIS);

        mPlayingStreamSwitchingMillisecondsPlayed += SEEK_STREAM_SWITCHING_SONG_MILLIS;

        startPlayingStreamSwitchingCountdown(
                mPlayingStreamSwitchingMillisecondsRemaining -= SEEK_STREAM_SWITCHING_SONG_MILLIS);
    }

    /**
     * Works only while forward is enabled; otherwise it follows the same pattern as back.
     */
    @Override
    public void forward() {
        if (mCanGoForward) {
            mPlayingNext = true;

            initializeSeekState();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayingStream) {
                        forwardStream();
                    } else if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                        forwardStreamSwitching();
                    }
                }
            }).start();
        }
    }

    /**
     * Enabled only when more than 30,000 ms remain and seeking is allowed; exactly 30,000 ms
     * leaves it off, because a full step would run past the end.
     */
    private void setCanGoForward(long millisecondsRemaining) {
        if (SEEK_STREAM_SWITCHING_SONG_MILLIS < millisecondsRemaining && mCanSeek) {
            if (!mCanGoForward) {
                mCanGoForward = true;

                if (mListener != null)
                    mListener.audioCoordinatorCanGoForward(this, mCanGoForward);
            }
        } else {
            if (mCanGoForward) {
                mCanGoForward = false;

                if (mListener != null)
                    mListener.audioCoordinatorCanGoForward(this, mCanGoForward);
            }
        }
    }

    /**
     * Skip and seek controls are switched off before the thread starts, so repeated presses are
     * ignored in the UI until the player reports playing again. A playing stream is skipped inside
     * its analyzer; anything else has its countdown cancelled and playNext chooses again.
     */
    @Override
    public void skip() {
        mPlayingNext = true;

        initializeSkipState();
        initializeSeekState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPlayingStream) {
                    mLastStreamAnalyzer.skip();
                } else {
                    if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                        cancelPlayingStreamSwitchingCountdown();
                    }

                    playNext();
                }
            }
        }).start();
    }

    /**
     * Reports false whenever mCanSkip is off. Otherwise it reports true if any analyzer can play,
     * or secure audio has something for the current buckets, or an enabled Twitter or Shortcast
     * source has a next item. Nothing is computed when there is no listener.
     */
    private void setCanSkip() {
        if (mListener != null) {
            boolean canSkip = false;

            if (mCanSkip) {
                for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
                    canSkip = streamAnalyzerWrapper.streamAnalyzer.canPlay();

                    if (canSkip) break;
                }

                if (!canSkip) canSkip = mSecureAudio.hasNext(getStreamSwitchingActiveBuckets());

                if (!canSkip)
                    if (mTwitterAudioSourceEnabled) canSkip = mTwitterAudio.hasNext();

                if (!canSkip)
                    if (mShortcastAudioSourceEnabled) canSkip = mShortcastAudio.hasNext();
            }

            mListener.audioCoordinatorCanSkip(this, canSkip);
        }
    }

    /**
     * Stops listening to the model and to broadcasts first, so no callback restarts playback
     * mid-teardown. It then stops any non-stream song, closes the optional sources, unloads every
     * analyzer, stops the debug monitor, stops the player service and releases the AudioML
     * instance.
     */
    @Override
    public void close() {
        General.Log.d();

        PredictiveModelManager.GetInstance().removeListener(this);

        unregisterBroadcastReceivers();

        cancelDefault();

        if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
            cancelPlayingStreamSwitchingCountdown();
            stopPlayingStreamSwitchingSong();
        }

        finalizeTwitterAudio();
        finalizeShortcastAudio();

        for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            streamAnalyzerWrapper.streamAnalyzer.unload();
        }
        mStreamAnalyzerWrappers.clear();

        finalizeDebugMonitor();

        Preferences.GetContext().stopService(new Intent(Preferences.GetContext(), AudioPlayerService.class));
        AudioML.GetInstance().release();
    }

    /**
     * Splits the remaining time into minutes and seconds: 125,400 ms gives 2 min and 125 − 120 = 5
     * s. Elapsed is track length minus remaining; with a track_length of 180 s it is 180,000 −
     * 125,400 = 54,600 ms. Any failure, such as a null update or a non-numeric length, cancels the
     * countdown with a full reset.
     */
    private void calculatePlayingStreamSwitchingTimeRemaining(long millisecondsRemaining) {
        try {
            mPlayingStreamSwitchingMillisecondsRemaining = millisecondsRemaining;

            mPlayingStreamSwitchingMinutesRemaining =
                    TimeUnit.MILLISECONDS.toMinutes(mPlayingStreamSwitchingMillisecondsRemaining);

            mPlayingStreamSwitchingSecondsRemaining =
                    TimeUnit.MILLISECONDS.toSeconds(mPlayingStreamSwitchingMillisecondsRemaining) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayingStreamSwitchingMillisecondsRemaining));

            mPlayingStreamSwitchingMillisecondsElapsed =
                    TimeUnit.SECONDS.toMillis(Long.parseLong(General.GetText(mLastTopicUpdate.mAudio, "track_length", "0"))) -
                            mPlayingStreamSwitchingMillisecondsRemaining;
        } catch (Exception ignored) {
            cancelPlayingStreamSwitchingCountdown();
        }
    }

    /**
     * Cancels any previous countdown, which also drops pending posts and sends the stop event. It
     * computes the remaining time right away so the display is correct before the first tick, then
     * creates the timer on the main looper.
     */
    private void startPlayingStreamSwitchingCountdown(final long duration) {
        General.Log.d();

        cancelPlayingStreamSwitchingCountdown();

        calculatePlayingStreamSwitchingTimeRemaining(duration);

        mCountdownHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayingStreamSwitchingCountDownTimer = new CountDownTimer(duration, COUNTDOWN_INTERVAL) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        calculatePlayingStreamSwitchingTimeRemaining(millisUntilFinished);

                        // Secure audio jumps to onFinish once 5000 ms or less remain; onFinish
                        // cancels this timer, so that happens only once. Twitter and Shortcast
                        // instead track played time and update back/forward availability.
                        if (mPlayingStreamSwitching) {
                            // Move on to the next audio shortly before the song ends
                            if (millisUntilFinished <= 5000)
                                onFinish();
                        } else {
                            // Approximates played time by tick count; after 121 ticks it reaches
                            // 30,250 ms, which enables back.
                            mPlayingStreamSwitchingMillisecondsPlayed += COUNTDOWN_INTERVAL;

                            setCanGoBack(mPlayingStreamSwitchingMillisecondsPlayed);
                            setCanGoForward(millisUntilFinished);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Stays 0 unless the Twitter outro bumper plays, in which case it holds
                        // the value playFile returns.
                        long delay = 0;

                        cancelPlayingStreamSwitchingCountdown();

                        // After Twitter audio, the outro bumper plays when a stream can play, when
                        // the run of Twitter plays reached 3 and secure or Shortcast audio is
                        // ready, or when an enabled Twitter source has nothing next.
                        if (mPlayingTwitter) {
                            boolean canPlay = false;

                            for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
                                canPlay = streamAnalyzerWrapper.streamAnalyzer.canPlay();

                                if (canPlay) break;
                            }

                            if (canPlay ||
                                    (mPlayingTwitterCount == MAX_CONTIGUOUS_TWITTER &&
                                    (mSecureAudio.hasNext(getStreamSwitchingActiveBuckets()) || (mShortcastAudioSourceEnabled && mShortcastAudio.hasNext()))) ||
                                    (mTwitterAudioSourceEnabled && !mTwitterAudio.hasNext())
                            ) {
                                delay = playTwitterOutroBumper();
                            }
                        }

                        // A separate Handler, not mCountdownHandler, so the countdown cancels,
                        // which clear only that handler's messages, cannot drop this pending
                        // playNext.
                        Handler delayHandler = new Handler(Looper.getMainLooper());
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playNext();
                            }
                        }, delay);
                    }
                };

                mPlayingStreamSwitchingCountDownTimer.start();
            }
        });
    }

    private void cancelPlayingStreamSwitchingCountdown() {
        cancelPlayingStreamSwitchingCountdown(true);
    }

    /**
     * fullReset=false is used by pause so the remaining and elapsed times survive, letting resume
     * rebuild the countdown. The stop event is sent inside the try, so it is skipped when no timer
     * exists, because cancel() on null throws first.
     */
    private void cancelPlayingStreamSwitchingCountdown(boolean fullReset) {
        // A timer still waiting to be created on the main looper is dropped too.
        mCountdownHandler.removeCallbacksAndMessages(null);
        try {
            mPlayingStreamSwitchingCountDownTimer.cancel();

            // eventLocalAudioStop swallows its own errors, for example when no topic update is
            // set.
            eventLocalAudioStop(mLastTopicUpdate);
        } catch (Exception ignored) {
        } finally {
            mPlayingStreamSwitchingCountDownTimer = null;
        }

        if (fullReset) {
            mPlayingStreamSwitchingMillisecondsRemaining = 0;
            mPlayingStreamSwitchingMinutesRemaining = 0;
            mPlayingStreamSwitchingSecondsRemaining = 0;
            mPlayingStreamSwitchingMillisecondsElapsed = 0;
        }
    }

    /**
     * Remaining time is the update's end time, in epoch seconds, converted to ms minus now: an end
     * 90 s away gives 90,000 ms. Played time restarts at 0. If the end time fails to parse, no
     * countdown starts and the error is swallowed.
     */
    private void streamSwitchingSongStarted(TopicUpdate topicUpdate) {
        try {
            General.Log.d(getStreamSwitchingSongArtist());

            long millisecondsRemaining =
                    TimeUnit.SECONDS.toMillis(Long.parseLong(topicUpdate.mEndTime)) - System.currentTimeMillis();

            mPlayingStreamSwitchingMillisecondsPlayed = 0;

            startPlayingStreamSwitchingCountdown(millisecondsRemaining);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports audio_id to analytics as a secure-stream start; a missing key or null update is
     * ignored.
     */
    private void eventLocalAudioStart(TopicUpdate topicUpdate) {
        try {
            mEventModel.eventLocalAudioStart(topicUpdate.mAudio.getString("audio_id"), EventModelAdapter.LOCAL_AUDIO_SOURCE_SECURE_STREAM, mSubscribed);
        } catch (Exception ignored) {
        }
    }

    private void eventLocalAudioStop(TopicUpdate topicUpdate) {
        try {
            mEventModel.eventLocalAudioStop(topicUpdate.mAudio.getString("audio_id"), EventModelAdapter.LOCAL_AUDIO_SOURCE_SECURE_STREAM);
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks file_url from the feed object, else stream_url, else "", and sends ACTION_PLAY with
     * the stream serialized as JSON. skipFade is true only for Twitter audio that follows its
     * intro bumper. A missing feed object stops the method silently before anything is sent.
     */
    private void playStreamSwitchingSong(TopicUpdate topicUpdate, boolean skipFade) {
        try {
            if (topicUpdate.mAudio.getJSONObject("feed").has("file_url"))
                mStreamSwitchingUrl = topicUpdate.mAudio.getJSONObject("feed").getString("file_url");
            else if (topicUpdate.mAudio.getJSONObject("feed").has("stream_url"))
                mStreamSwitchingUrl = topicUpdate.mAudio.getJSONObject("feed").getString("stream_url");
            else
                mStreamSwitchingUrl = "";

            General.Log.d(mStreamSwitchingUrl);

            Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
            audioPlayerIntent.setAction(AudioPlayerService.ACTION_PLAY);

            AudioStream audioStream =
                    new AudioStream(STREAM_SWITCHING, getStreamSwitchingSongArtist(), mStreamSwitchingUrl, false);
            audioStream.skipFade = skipFade;
            audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());

            Preferences.GetContext().startService(audioPlayerIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each of the player commands below sends the service an AudioStream with the same title,
     * song/artist text and URL, differing only in the action and, for seeks, seekTo.
     */
    private void stopPlayingStreamSwitchingSong() {
        General.Log.d(mStreamSwitchingUrl);

        Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        audioPlayerIntent.setAction(AudioPlayerService.ACTION_STOP);

        AudioStream audioStream =
                new AudioStream(STREAM_SWITCHING, getStreamSwitchingSongArtist(), mStreamSwitchingUrl, false);
        audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());

        Preferences.GetContext().startService(audioPlayerIntent);
    }

    private void pauseStreamSwitchingSong() {
        General.Log.d(mStreamSwitchingUrl);

        Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        audioPlayerIntent.setAction(AudioPlayerService.ACTION_PAUSE);

        AudioStream audioStream =
                new AudioStream(STREAM_SWITCHING, getStreamSwitchingSongArtist(), mStreamSwitchingUrl, false);
        audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());

        Preferences.GetContext().startService(audioPlayerIntent);
    }

    private void resumeStreamSwitchingSong() {
        General.Log.d(mStreamSwitchingUrl);

        Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        audioPlayerIntent.setAction(AudioPlayerService.ACTION_RESUME);

        AudioStream audioStream =
                new AudioStream(STREAM_SWITCHING, getStreamSwitchingSongArtist(), mStreamSwitchingUrl, false);
        audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());

        Preferences.GetContext().startService(audioPlayerIntent);
    }

    private void seekStreamSwitchingSongForward(long millisecond) {
        General.Log.d(mStreamSwitchingUrl);

        Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        audioPlayerIntent.setAction(AudioPlayerService.ACTION_SEEK_FORWARD);

        AudioStream audioStream =
                new AudioStream(STREAM_SWITCHING, getStreamSwitchingSongArtist(), mStreamSwitchingUrl, false);
        // seekTo is in milliseconds; callers pass the 30,000 ms step.
        audioStream.seekTo = millisecond;
        audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());

        Preferences.GetContext().startService(audioPlayerIntent);
    }

    private void seekStreamSwitchingSongBack(long millisecond) {
        General.Log.d(mStreamSwitchingUrl);

        Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        audioPlayerIntent.setAction(AudioPlayerService.ACTION_SEEK_BACK);

        AudioStream audioStream =
                new AudioStream(STREAM_SWITCHING, getStreamSwitchingSongArtist(), mStreamSwitchingUrl, false);
        audioStream.seekTo = millisecond;
        audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());

        Preferences.GetContext().startService(audioPlayerIntent);
    }

    private boolean readyToPlay() {
        return readyToPlay(STREAM_SWITCHING);
    }

    /**
     * True only when the activity is alive, no transition is running and no source is marked
     * playing; source is used only for the log line.
     */
    private boolean readyToPlay(String source) {
        boolean ready = !mActivity.isFinishing() &&
                !mPlayingNext &&
                !mPlayingStream &&
                !mPlayingStreamSwitching && !mPlayingTwitter && !mPlayingShortcast;

        General.Log.d(String.format("%s: %b", source, ready));

        return ready;
    }

    /**
     * Runs once, the first time anything is playing: every analyzer except the current one is told
     * to play the full song, then the flag is cleared so later plays skip this.
     */
    private void setPlayFullSong() {
        if (mPlayFullSong && (mPlayingStream || mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast)) {
            for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
                if (null == mLastStreamAnalyzer || mLastStreamAnalyzer != streamAnalyzerWrapper.streamAnalyzer) {
                    streamAnalyzerWrapper.streamAnalyzer.setPlayFullSong();
                }
            }

            mPlayFullSong = false;
        }
    }

    /**
     * Works on a copy so rotation never reorders the shared list. With [A,B,C,D] and C at index 2,
     * playImmediately rotates by −2 to [C,D,A,B], trying C first. Otherwise it rotates by 4 − 3 =
     * 1 to [D,A,B,C], trying C last, after the others. The first analyzer whose play succeeds
     * becomes current.
     */
    private boolean playStream(StreamAnalyzer streamAnalyzer, boolean playImmediately) {
        List<StreamAnalyzerWrapper> streamAnalyzerWrappers = new ArrayList<>(mStreamAnalyzerWrappers);

        if (null != streamAnalyzer && streamAnalyzerWrappers.size() > 1) {
            int streamAnalyzerIndex = -1;

            for (StreamAnalyzerWrapper streamAnalyzerWrapper : streamAnalyzerWrappers) {
                if (streamAnalyzer == streamAnalyzerWrapper.streamAnalyzer) {
                    streamAnalyzerIndex = streamAnalyzerWrappers.indexOf(streamAnalyzerWrapper);
                    break;
                }
            }

            if (streamAnalyzerIndex >= 0)
                if (playImmediately)
                    Collections.rotate(streamAnalyzerWrappers, -streamAnalyzerIndex);
                else
                    Collections.rotate(streamAnalyzerWrappers, streamAnalyzerWrappers.size() - (streamAnalyzerIndex + 1));
        }

        // A fresh Position per attempt, because play fills in the offset of whichever stream
        // starts.
        mLastPosition = new StreamAnalyzer.Position();

        for (StreamAnalyzerWrapper streamAnalyzerWrapper : streamAnalyzerWrappers) {
            // The assignment records whether this analyzer started; the loop stops at the first
            // success.
            if (mPlayingStream = streamAnalyzerWrapper.streamAnalyzer.play(mLastPosition)) {
                mListener.audioCoordinatorAudioChanged(this,
                        streamAnalyzerWrapper.audioStream.feedCode,
                        streamAnalyzerWrapper.audioStream.origionalUrl,
                        mLastPosition.secondsBehindLive);

                mLastStreamAnalyzer = streamAnalyzerWrapper.streamAnalyzer;

                setPlayFullSong();

                break;
            }
        }

        return mPlayingStream;
    }

    /**
     * Only non-empty song and artist values replace the fields, which playNext has already nulled.
     * The audio JSON then goes to SecureAudio and to the listener with the station code and a null
     * URL. A non-String value throws, skipping the rest silently.
     */
    private void setStreamSwitchingSongArtist(TopicUpdate topicUpdate) {
        try {
            JSONObject audio = topicUpdate.mAudio;

            if (audio.has("song_detail_track_name")) {
                String streamSwitchingSong = (String) audio.get("song_detail_track_name");

                if (!TextUtils.isEmpty(streamSwitchingSong)) mStreamSwitchingSong = streamSwitchingSong;
            }

            if (audio.has("song_detail_artist_name")) {
                String streamSwitchingArtist = (String) audio.get("song_detail_artist_name");

                if (!TextUtils.isEmpty(streamSwitchingArtist)) mStreamSwitchingArtist = streamSwitchingArtist;
            }

            mSecureAudio.audioChanged(audio);

            if (mListener != null)
                mListener.audioCoordinatorAudioChanged(
                        this,
                        topicUpdate.mStationCode,
                        null,
                        mLastPosition.secondsBehindLive,
                        audio);
        } catch (Exception ignored) {
        }
    }

    /**
     * Both null gives "Stream Switching"; one null becomes empty, so song "X" with no artist gives
     * "X | ".
     */
    private String getStreamSwitchingSongArtist() {
        String songArtist;

        if (mStreamSwitchingSong == null && mStreamSwitchingArtist == null)
            songArtist = STREAM_SWITCHING;
        else
            songArtist = String.format("%s | %s", mStreamSwitchingSong == null ? "" : mStreamSwitchingSong,
                    mStreamSwitchingArtist == null ? "" : mStreamSwitchingArtist);

        return songArtist;
    }

    /**
     * Genres first, then each loaded stream's feed code: genres [g1,g2] with feeds f1,f2 give
     * [g1,g2,f1,f2].
     */
    private String[] getStreamSwitchingActiveBuckets() {
        String[] activeBuckets = new String[mActiveGenres.length + mStreamAnalyzerWrappers.size()];
        System.arraycopy(mActiveGenres, 0, activeBuckets, 0, mActiveGenres.length);

        for (int i = 0; i < mStreamAnalyzerWrappers.size(); i++) {
            activeBuckets[mActiveGenres.length + i] = mStreamAnalyzerWrappers.get(i).audioStream.feedCode;
        }

        return activeBuckets;
    }

    /**
     * Secure audio is refused once it has played MAX_CONTIGUOUS_STREAM_SWITCHING (2) in a row, so
     * long as another source could still be tried. Because of the || grouping, a disabled Twitter
     * or Shortcast source also counts as "could be tried", so the cap applies whenever either
     * source is disabled. getNext() reports its result asynchronously through onSecureAudioNext();
     * the boolean only says whether a request was issued.
     */
    private boolean playStreamSwitching() {
        if (mPlayingStreamSwitchingCount >= MAX_CONTIGUOUS_STREAM_SWITCHING &&
                (
                        !mTwitterAudioSourceEnabled || mTwitterAudio.hasNext() ||
                                !mShortcastAudioSourceEnabled || mShortcastAudio.hasNext()
                )
        ) {
            // A refusal lets playNext fall through to Twitter. With a count of 2 and both optional
            // sources enabled but empty, the condition is false and getNext is still requested.
            return false;
        } else return mSecureAudio.getNext(getStreamSwitchingActiveBuckets());
    }

    /**
     * The first play of a Twitter run picks one of two intro files based on General.Random(1, 2);
     * later plays in the run use TBB_01. The returned value becomes the delay before the song
     * starts.
     */
    private long playTwitterIntroBumper() {
        return AudioBumper.playFile(mActivity,
                (mPlayingTwitterCount == 1 ? (General.Random(1, 2) == 1 ? AudioBumper.TBI_01 : AudioBumper.TBI_02) : AudioBumper.TBB_01),
                (!mWasPlayingStream && !mWasPlayingStreamSwitching));
    }

    /**
     * Returns the bumper's delay value, which onFinish waits before calling playNext.
     */
    private long playTwitterOutroBumper() {
        return AudioBumper.playFile(mActivity, AudioBumper.TBO_01, true);
    }

    /**
     * Plays while the Twitter run is under 3, or when secure audio is empty and an enabled
     * Shortcast source is empty too. At 3 the counter wraps to 1 to begin a new run.
     * mPlayingTwitter is set before the bumper delay, so readyToPlay refuses while the intro
     * plays.
     */
    private boolean playTwitter() {
        if (
                (mTwitterAudioSourceEnabled && mPlayingTwitterCount < MAX_CONTIGUOUS_TWITTER) ||
                        (!mSecureAudio.hasNext(getStreamSwitchingActiveBuckets()) && (mShortcastAudioSourceEnabled && !mShortcastAudio.hasNext()))
        ) {
            TopicUpdate topicUpdate = mTwitterAudio.getNext();

            if (topicUpdate != null) {
                mPlayingTwitter = true;

                if (mPlayingTwitterCount < MAX_CONTIGUOUS_TWITTER)
                    mPlayingTwitterCount++;
                else mPlayingTwitterCount = 1;

                mLastTopicUpdate = topicUpdate;

                setStreamSwitchingSongArtist(mLastTopicUpdate);

                Handler twitterIntroBumperHandler = new Handler(Looper.getMainLooper());
                twitterIntroBumperHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playStreamSwitchingSong(mLastTopicUpdate, true);

                        streamSwitchingSongStarted(mLastTopicUpdate);
                    }
                }, playTwitterIntroBumper());
            }
        }

        return mPlayingTwitter;
    }

    /**
     * With a cap of 1, the first call raises the count to 1; after that, Shortcast plays again
     * only when secure audio is empty and an enabled Twitter source is empty, resetting the count
     * to 1.
     */
    private boolean playShortcast() {
        if (
                (mShortcastAudioSourceEnabled && mPlayingShortcastCount < MAX_CONTIGUOUS_SHORTCAST) ||
                        (!mSecureAudio.hasNext(getStreamSwitchingActiveBuckets()) && (mTwitterAudioSourceEnabled && !mTwitterAudio.hasNext()))
        ) {
            TopicUpdate topicUpdate = mShortcastAudio.getNext();

            if (topicUpdate != null) {
                mPlayingShortcast = true;

                if (mPlayingShortcastCount < MAX_CONTIGUOUS_SHORTCAST)
                    mPlayingShortcastCount++;
                else mPlayingShortcastCount = 1;

                mLastTopicUpdate = topicUpdate;

                setStreamSwitchingSongArtist(mLastTopicUpdate);

                // A zero delay still defers the start to the main looper, so the player intent and
                // countdown begin after playNext has returned.
                Handler shortcastHandler = new Handler(Looper.getMainLooper());
                shortcastHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playStreamSwitchingSong(mLastTopicUpdate, false);

                        streamSwitchingSongStarted(mLastTopicUpdate);
                    }
                }, 0);
            }
        }

        return mPlayingShortcast;
    }

    /**
     * Skip stays off until a PLAYING or RESUMED broadcast sets mCanSkip again.
     */
    private void initializeSkipState() {
        mCanSkip = false;

        if (mListener != null)
            mListener.audioCoordinatorCanSkip(this, mCanSkip);
    }

    /**
     * All three seek flags drop together and the listener is told back and forward are off.
     */
    private void initializeSeekState() {
        mCanSeek = mCanGoForward = mCanGoBack = false;

        if (mListener != null) {
            mListener.audioCoordinatorCanGoBack(this, mCanGoBack);
            mListener.audioCoordinatorCanGoForward(this, mCanGoForward);
        }
    }

    private void playNext() {
        // Passes the current analyzer with playImmediately false, so that stream is tried last.
        playNext(mLastStreamAnalyzer, false);
    }

    /**
     * Synchronized so two callers cannot pick sources at once. mPlayingNext blocks readyToPlay
     * until the finally clears it. With the network up, it clears the old state, tries stream,
     * secure, Twitter and Shortcast in turn, and if all fail while any run counter is nonzero, it
     * zeroes the counters and tries once more. With the network down, any non-stream audio stops
     * and an error is reported.
     */
    private synchronized void playNext(StreamAnalyzer streamAnalyzer, boolean playImmediately) {
        try {
            mPlayingNext = true;

            if (mActivity.isFinishing()) return;

            if (Network.IsNetworkAvailable()) {
                initializeSkipState();
                initializeSeekState();

                // Captured before the flags are cleared; the Twitter intro bumper uses them.
                mWasPlayingStream = mPlayingStream;
                mWasPlayingStreamSwitching = mPlayingStreamSwitching;

                mPlayingShortcast = mPlayingTwitter = mPlayingStreamSwitching = mPlayingStream = false;
                mLastPosition = null;
                mLastStreamAnalyzer = null;
                mLastTopicUpdate = null;
                mStreamSwitchingSong = mStreamSwitchingArtist = null;

                // playStreamSwitching only sends a request; its answer comes later through
                // onSecureAudioNext.
                if (!playStream(streamAnalyzer, playImmediately))
                    if (!playStreamSwitching())
                        if (!playTwitter())
                            if (!playShortcast()) {
                                if (mPlayingStreamSwitchingCount > 0 || mPlayingTwitterCount > 0 || mPlayingShortcastCount > 0) {
                                    mPlayingStreamSwitchingCount = mPlayingTwitterCount = mPlayingShortcastCount = 0;

                                    // The recursion happens once at most: the counters are now
                                    // zero, so a second full failure does not recurse again.
                                    playNext(streamAnalyzer, playImmediately);
                                }
                            }
            } else {
                if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                    cancelPlayingStreamSwitchingCountdown();
                    stopPlayingStreamSwitchingSong();
                }

                if (mListener != null)
                    mListener.audioCoordinatorError(this, "", -1, "");
            }
        } catch (Exception ex) {
            General.Log.e(ex.getMessage());
        } finally {
            mPlayingNext = false;
        }
    }

    /**
     * Shows the player's media notification.
     *
     * @param audio Optional audio object passed along to the notification.
     */
    public void showNotification(JSONObject audio) {
        General.Log.d();

        Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        audioPlayerIntent.setAction(AudioPlayerService.ACTION_NOTIFICATION);
        if (null != audio) {
            audioPlayerIntent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO, audio.toString());
        }
        Preferences.GetContext().startService(audioPlayerIntent);
    }

    /**
     * Unregistering first keeps the receiver from being registered twice; it listens for the
     * player's playing, resumed and error broadcasts.
     */
    private void registerBroadcastReceivers() {
        General.Log.d();

        unregisterBroadcastReceivers();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_RESUMED);
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_ERROR);

        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        General.Log.d();

        // Unregistering a receiver that was never registered throws, which is ignored here.
        try {
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized on the receiver, not on the coordinator. Broadcasts without extras throw from
     * requireNonNull, and any whose package extra does not match this app's package are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String packageName = Objects.requireNonNull(intent.getExtras())
                    .getString(AudioPlayerService.AUDIO_PLAYER_PACKAGE);

            if (packageName == null ||
                    !packageName.equals(Preferences.GetContext().getPackageName()))
                return;

            if (Objects.equals(action, AudioPlayerService.NOTIFICATION_ACTION_PLAYING) ||
                    Objects.equals(action, AudioPlayerService.NOTIFICATION_ACTION_RESUMED)) {
                // Real playback has begun, so skipping and seeking are allowed again and the skip
                // state is recomputed.
                mCanSkip = mCanSeek = true;
                setCanSkip();
            } else if (Objects.equals(action, AudioPlayerService.NOTIFICATION_ACTION_ERROR)) {
                if (Network.IsNetworkAvailable()) {
                    // Skip past the failing audio during stream playback
                    if (mPlayingStream) {
                        playNext();
                    }
                } else {
                    // Without a network, non-stream audio is stopped and the listener gets the
                    // same error as in playNext.
                    if (mPlayingStreamSwitching || mPlayingTwitter || mPlayingShortcast) {
                        cancelPlayingStreamSwitchingCountdown();
                        stopPlayingStreamSwitchingSong();
                    }

                    if (mListener != null)
                        mListener.audioCoordinatorError(AudioCoordinator.this, "", -1, "");
                }
            }
        }
    };

    /**
     * Keeps the latest message per analyzer for the debug display; messages from unknown analyzers
     * are dropped.
     */
    @Override
    public void streamAnalyzerMessage(StreamAnalyzer streamAnalyzer, String message) {
        for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            if (streamAnalyzer == streamAnalyzerWrapper.streamAnalyzer) {
                streamAnalyzerWrapper.message = message;
                break;
            }
        }
    }

    /**
     * A non-retryable error is only reported. A retryable one unloads the analyzer, skips it if it
     * was playing, and reloads the same analyzer after retries × 5000 ms, then starts playback if
     * nothing is playing. Messages from unknown analyzers, and any error while the activity is
     * finishing, are ignored.
     */
    @Override
    public void streamAnalyzerError(StreamAnalyzer streamAnalyzer, int responseCode, String message, boolean shouldRetry) {
        General.Log.d(String.format(Locale.ENGLISH, "%s, %d, %s, %s",
                streamAnalyzer.getSource(), responseCode, message, shouldRetry));

        if (mActivity.isFinishing()) return;

        for (final StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            if (streamAnalyzerWrapper.streamAnalyzer == streamAnalyzer) {
                if (!shouldRetry) {
                    if (mListener != null)
                        mListener.audioCoordinatorError(AudioCoordinator.this, message,
                                responseCode, streamAnalyzerWrapper.audioStream.origionalUrl);
                } else {
                    // Dispose the stream analyzer
                    streamAnalyzerWrapper.streamAnalyzer.unload();

                    if (mPlayingStream && mLastStreamAnalyzer == streamAnalyzer)
                        streamAnalyzerWrapper.streamAnalyzer.skip();

                    if (++streamAnalyzerWrapper.retries > STREAM_ANALYZER_RETRIES)
                        streamAnalyzerWrapper.retries = 0;

                    // Wait 5 seconds / retry
                    final AudioStream audioStream = streamAnalyzerWrapper.audioStream;
                    final AudioCoordinator audioCoordinator = this;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mActivity.isFinishing()) {
                                streamAnalyzerWrapper.streamAnalyzer.load(audioStream, audioCoordinator);

                                if (readyToPlay())
                                    playNext();
                            }
                        }
                    }, (streamAnalyzerWrapper.retries * STREAM_ANALYZER_RETRY_DELAY));
                }
                break;
            }
        }
    }

    /**
     * Successful buffering resets the retry count. If nothing is playing, this analyzer is played
     * first (playImmediately true); otherwise only the skip state is refreshed.
     */
    @Override
    synchronized public void streamAnalyzerHasBufferedContent(StreamAnalyzer streamAnalyzer) {
        General.Log.d(streamAnalyzer.getSource());

        for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            if (streamAnalyzer == streamAnalyzerWrapper.streamAnalyzer) {
                streamAnalyzerWrapper.retries = 0;

                if (readyToPlay(streamAnalyzer.getSource()))
                    playNext(streamAnalyzer, true);
                else setCanSkip();
                break;
            }
        }
    }

    @Override
    public void streamAnalyzerLostBufferedContent(StreamAnalyzer streamAnalyzer) {
        General.Log.d(streamAnalyzer.getSource());

        setCanSkip();
    }

    /**
     * Stream playback sets back availability straight from the analyzer, without the 30-second or
     * mCanSeek checks.
     */
    @Override
    public void streamAnalyzerCanGoBack(StreamAnalyzer streamAnalyzer, boolean canGoBack) {
        General.Log.d(String.format("%s: %b", streamAnalyzer.getSource(), canGoBack));

        mCanGoBack = canGoBack;
        if (mListener != null)
            mListener.audioCoordinatorCanGoBack(this, mCanGoBack);
    }

    /**
     * Stream playback sets forward availability straight from the analyzer, in the same way as
     * back.
     */
    @Override
    public void streamAnalyzerCanGoForward(StreamAnalyzer streamAnalyzer, boolean canGoForward) {
        General.Log.d(String.format("%s: %b", streamAnalyzer.getSource(), canGoForward));

        mCanGoForward = canGoForward;
        if (mListener != null)
            mListener.audioCoordinatorCanGoForward(this, mCanGoForward);
    }

    /**
     * Stores the analyzer's new offset behind live and passes it on to the listener.
     */
    @Override
    public void streamAnalyzerAudioChanged(StreamAnalyzer streamAnalyzer, long secondsBehindLive) {
        mLastPosition.secondsBehindLive = secondsBehindLive;

        if (mListener != null)
            mListener.audioCoordinatorAudioChanged(this, mLastPosition.secondsBehindLive);
    }

    /**
     * Missing or empty album_art_url is filled with the stream's station image before the audio is
     * cached on the wrapper, handed to SecureAudio and sent to the listener with feed code, URL
     * and offset.
     */
    @Override
    public void streamAnalyzerAudioChanged(StreamAnalyzer streamAnalyzer, JSONObject audio) {
        for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
            if (streamAnalyzer == streamAnalyzerWrapper.streamAnalyzer) {
                if (audio != null && TextUtils.isEmpty(General.GetText(audio, "album_art_url"))) {
                    try {
                        audio.put("album_art_url", streamAnalyzerWrapper.audioStream.stationImageUrl);
                    } catch (Exception ignored) {
                    }
                }

                streamAnalyzerWrapper.audio = audio;

                mSecureAudio.audioChanged(audio);

                if (mListener != null)
                    mListener.audioCoordinatorAudioChanged(
                            this,
                            streamAnalyzerWrapper.audioStream.feedCode,
                            streamAnalyzerWrapper.audioStream.origionalUrl,
                            mLastPosition.secondsBehindLive,
                            audio);
                break;
            }
        }
    }

    /**
     * Moves on with this analyzer tried last. After six seconds, if this analyzer is still loaded
     * and nothing else is playing or starting, it stops its stream.
     */
    @Override
    synchronized public void streamAnalyzerHasFinishedPlaying(final StreamAnalyzer streamAnalyzer) {
        General.Log.d(streamAnalyzer.getSource());

        playNext(streamAnalyzer, false);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (StreamAnalyzerWrapper streamAnalyzerWrapper : mStreamAnalyzerWrappers) {
                    if (streamAnalyzer == streamAnalyzerWrapper.streamAnalyzer) {
                        if (readyToPlay(streamAnalyzer.getSource()))
                            streamAnalyzer.stopPlayingStream();
                        break;
                    }
                }
            }
        }, 6000);
    }

    /**
     * A null update means secure audio had nothing, so playNext tries again. Otherwise the run
     * counter goes up to 2 and wraps to 1, then the song starts, its countdown runs and the start
     * event is sent.
     */
    @Override
    public void onSecureAudioNext(TopicUpdate topicUpdate) {
        if (topicUpdate != null) {
            mPlayingStreamSwitching = true;

            if (mPlayingStreamSwitchingCount < MAX_CONTIGUOUS_STREAM_SWITCHING)
                mPlayingStreamSwitchingCount++;
            else mPlayingStreamSwitchingCount = 1;

            mLastTopicUpdate = topicUpdate;

            setStreamSwitchingSongArtist(mLastTopicUpdate);

            playStreamSwitchingSong(mLastTopicUpdate, false);

            streamSwitchingSongStarted(mLastTopicUpdate);

            eventLocalAudioStart(mLastTopicUpdate);
        } else playNext();
    }

    /**
     * New content starts playback only when idle; otherwise it just may make skipping possible.
     */
    @Override
    public void onSecureAudioHasContent() {
        if (readyToPlay())
            playNext();
        else setCanSkip();
    }

    /**
     * Lost content may turn skipping off.
     */
    @Override
    public void onSecureAudioLostContent() {
        setCanSkip();
    }

    /**
     * Same handling as secure audio content, for the Twitter source.
     */
    @Override
    public void onTwitterHasContent() {
        if (readyToPlay())
            playNext();
        else setCanSkip();
    }

    @Override
    public void onTwitterLostContent() {
        setCanSkip();
    }

    @Override
    public void onAddUserHandle(List<JSONObject> jsonObjects) {
        General.Log.d(jsonObjects.toString());
    }

    @Override
    public void onAddUserHandleException() {
        General.Log.d();
    }

    /**
     * Same handling as secure audio content, for the Shortcast source.
     */
    @Override
    public void onShortcastHasContent() {
        if (readyToPlay())
            playNext();
        else setCanSkip();
    }

    @Override
    public void onShortcastLostContent() {
        setCanSkip();
    }

    /**
     * Per-stream state: the analyzer, its stream, the latest debug message, the latest audio
     * metadata and the retry count used for the reload delay.
     */
    private class StreamAnalyzerWrapper {
        StreamAnalyzer streamAnalyzer;
        AudioStream audioStream;
        String message;
        JSONObject audio;
        int retries;

        StreamAnalyzerWrapper(StreamAnalyzer streamAnalyzer, AudioStream audioStream) {
            this.streamAnalyzer = streamAnalyzer;
            this.audioStream = audioStream;
        }
    }
}
