/*
 * Tracks one audio stream's classification results as they arrive from AudioPlayerService, works
 * out which slices of about three seconds form a playable song segment, and tells a listener when
 * buffered or cached content becomes available, is lost, or finishes playing. load resets state,
 * registers a local broadcast receiver and asks the service to classify. Each classification
 * broadcast runs classificationAction, which appends the slice to AudioClassificationModel, asks
 * it whether the stream is playable, and routes the slice to processSongSlice or
 * processOtherSlice. play chooses the oldest cached segment or else the live buffer and sends the
 * slice range to the service, while a CountDownTimer advances the playhead every 3000 ms and ends
 * playback. back, forward, pause, resume and skip move the playhead and timers, and unload
 * reverses load; all of these share the slice counters and playback flags held in the fields.
 */
package com.miravo.clip.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;
import com.miravo.clip.mfcc.AudioML;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.TextFileLogger;
import com.miravo.clip.utility.remote.model.adapter.IAudioModelCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements IAudioModelCallback so that AudioUtil.GetAudio, called from setSongArtist, can hand
 * song details back through onAudioResult.
 */
class StreamAnalyzer implements IAudioModelCallback {
    /**
     * Sets how many of the newest observation values getObservations prints, and through
     * MINIMUM_CACHEABLE_SONG_SLICES also the slice count needed before a finished song is cached.
     */
    private static final int TOTAL_OBSERVATIONS = 20;
    /**
     * 20 slices, about 60 seconds, is the smallest song buffer that processOtherSlice saves as a
     * cached segment; shorter buffers are only reported as lost.
     */
    private static final int MINIMUM_CACHEABLE_SONG_SLICES = TOTAL_OBSERVATIONS;
    private static final int MINIMUM_SKIPPABLE_SONG_SLICES = MINIMUM_CACHEABLE_SONG_SLICES / 2;
    /**
     * Used as mMinimumBufferedSongSlices when the stream does not skip commercials, so play
     * becomes possible almost at once.
     */
    private static final int COMMERCIAL_MINIMUM_BUFFERED_SONG_SLICES = 2; // This represents approximately 6 seconds (2 * 3 seconds)
    /**
     * Each tick adds 250 to a counter in the countdown timers, so twelve ticks make one 3000 ms
     * slice and move the playhead by one.
     */
    private static final int COUNTDOWN_INTERVAL = 250; // Use quarter seconds

    /**
     * Out-parameter that play fills with how many seconds behind the newest classified slice the
     * chosen segment starts.
     */
    static class Position {
        long secondsBehindLive;
    }

    /**
     * Last song and artist seen; setSongArtist compares new values with these to decide whether a
     * new metadata lookup is needed.
     */
    private String mSong;
    private String mArtist;
    /**
     * Receives stream start and stop analytics events; load creates a new adapter each time a
     * stream is loaded.
     */
    private IEventModel mEventModel;
    private AudioStream mAudioStream;
    private IStreamAnalyzerListener mListener;

    /**
     * Both loggers are only opened when the stream's log flag is set, so they can be null and are
     * null-checked before closing.
     */
    private TextFileLogger mAudioClassificationLogger;
    private TextFileLogger mViterbiLogger;

    /**
     * Count of classification results since initialize; it is incremented before AppendType, so it
     * is also the 1-based number of the newest slice.
     */
    private int mTotalSlices;
    /**
     * Slice under the playhead; 0 means no playhead, and setCanGoBack and setCanGoForward clear
     * their flags when it drops to 0.
     */
    private int mCurrentSlice;
    /**
     * Set to true only by the service's playing broadcast and cleared by resetCurrentSlice, so
     * seeking waits until audio has really started.
     */
    private boolean mCanSeek;
    private boolean mCanGoBack;
    private boolean mCanGoForward;
    private boolean mPaused;
    /**
     * Snapshot of the buffer size taken just before a stream finish, used by onFinishPlayingStream
     * to report seconds when no countdown time is left.
     */
    private int mEventCurrentBufferedSongSlices;
    /**
     * Number of song slices collected since the current playable segment began; processOtherSlice
     * sets it back to 0 when the song ends.
     */
    private int mCurrentBufferedSongSlices;
    /**
     * Buffer size play requires before it starts live-buffered playback; initialize only computes
     * it while it is still 0.
     */
    private int mMinimumBufferedSongSlices;

    /**
     * mIsPlayable holds the latest playable verdict, mPlayFullSong stops counting buffered slices
     * until the song ends, and mNewBufferedContentAvailable makes the buffered-content callback
     * fire once per segment.
     */
    private boolean mIsPlayable;
    private boolean mPlayFullSong;
    private boolean mNewBufferedContentAvailable;

    /**
     * Flag for live-buffered playback; playingStream also treats a running countdown as playing,
     * which covers the time after processOtherSlice clears this flag.
     */
    private boolean mPlayingStream;
    private CountDownTimer mPlayingStreamCountDownTimer;
    /**
     * The paused value holds the countdown left at pause so resume can restart the timer; the
     * other three are refreshed on each tick.
     */
    private long mPausedStreamMillisecondsRemaining;
    private long mPlayingStreamMillisecondsRemaining;
    private long mPlayingStreamMinutesRemaining;
    private long mPlayingStreamSecondsRemaining;

    /**
     * Cached-segment playback state, parallel to the stream fields above but driven by its own
     * timer.
     */
    private boolean mPlayingCached;
    private CountDownTimer mPlayingCachedCountDownTimer;
    private long mPausedCachedMillisecondsRemaining;
    private long mPlayingCachedMillisecondsRemaining;
    private long mPlayingCachedMinutesRemaining;
    private long mPlayingCachedSecondsRemaining;

    /**
     * Segment the service was last asked to play; set to null whenever playback finishes.
     */
    private StreamSegment mCurrentSegment;
    /**
     * Oldest first; play takes index 0 and cacheCurrentSongSegment keeps at most ten entries.
     */
    private final List<StreamSegment> mCachedSongSegments;
    /**
     * Handler for the stall watchdog, created lazily by
     * initializeMonitorClassificationLoadingHandler.
     */
    private Handler mMonitorClassificationLoadingHandler;

    /**
     * Only the collections and handles are set here; all playback state is set by initialize when
     * load is called.
     */
    StreamAnalyzer() {
        mMonitorClassificationLoadingHandler = null;
        mPlayingStreamCountDownTimer = null;
        mPlayingCachedCountDownTimer = null;
        mCachedSongSegments = new ArrayList<>();
    }

    /**
     * Builds a multi-line status text for the listener from the playback mode, timer, stream
     * details, buffer sizes and recent observations; it returns at once when app logging is off.
     */
    private void streamAnalyzerMessage(final float [][] result) {
        if (!Preferences.GetAppLoggingEnabled()) {
            // If logging is not enabled just return
            return;
        }

        // Shows the delayed-playing marker even while the stream countdown is paused, because the
        // remaining-time getters fall back to the paused value.
        String state_playing = (playingStream() || getPlayingStreamMinutesRemaining() > 0 || getPlayingStreamSecondsRemaining() > 0) ? "\uD83D\uDD0A Playing Delayed " : "";
        String state_cached = playingCachedStream() ? "\uD83D\uDD0A Playing Cached " : "";
        // While live-buffered playback has no countdown, the buffer length is shown instead, e.g.
        // 25 slices gives 75000 ms, printed as -1:15; otherwise the cached timer or a connecting,
        // analyzing or loading marker is shown.
        String state_timer = playingStream() ?
                (
                    (
                        getPlayingStreamMinutesRemaining() > 0 || getPlayingStreamSecondsRemaining() > 0 ?
                        String.format(Locale.US, "[ -%d:%02d ]:", getPlayingStreamMinutesRemaining(), getPlayingStreamSecondsRemaining()):
                        String.format(Locale.US, "[ -%d:%02d ]:", TimeUnit.MILLISECONDS.toMinutes(mCurrentBufferedSongSlices * 3 * 1000), (TimeUnit.MILLISECONDS.toSeconds(mCurrentBufferedSongSlices * 3 * 1000) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mCurrentBufferedSongSlices * 3 * 1000))))
                    )
                ) :
                (
                    playingCachedStream() ?
                    String.format(Locale.US, "[ -%d:%02d ]:", getPlayingCachedStreamMinutesRemaining(), getPlayingCachedStreamSecondsRemaining()):
                    (
                        result == null ?
                        "\uD83D\uDD0C Connecting:" :
                        mCurrentBufferedSongSlices == 0 ?
                        "\uD83D\uDD0D Analyzing:" :
                        "\u2699\uFE0F Loading:"
                    )
                );
        String state_available = mNewBufferedContentAvailable ? "\u2714\uFE0F " : "";
        // Song and artist are printed only when both are known.
        String song_artist = mSong == null || mArtist == null ? "" : String.format("\t\t\t\"%s | %s\"\n", mSong, mArtist);
        // result is null on the first call from startClassifying and the value3 matrix of the
        // newest slice after that.
        String sortedTypes = AudioML.GetInstance().getSortedTypeResult(result).toString();
        String observations = getObservations(true);
        String state_value = mIsPlayable ? "\uD83D\uDFE2" : "\uD83D\uDD34";
        // The placeholder order must match the argument list below; the bracket line shows minimum
        // kept slice, playhead, total slices, buffer slices, cached segment count and the
        // skip-commercials flag.
        String resultLog = String.format(Locale.US, "\t\t%s%s%s\n\t\t\t%s\"%s\" (%s)\n%s\t\t\t[ %d - %d < %d | Buffer: %d | Cache: %d | Expert: %b ]\n\t\t\t%s\n\t\t\t%s %s",
                state_playing, // 🔊 Playing Delayed
                state_cached, // 🔊 Playing Cached
                state_timer, // "Time"
                state_available, // "New Buffered Content"
                mAudioStream.source, // "Stream Source",
                mAudioStream.feedCode, // "Stream Feed Code",
                song_artist, // "Song | Artist",
                AudioClassificationModel.GetMinimum(mAudioStream.origionalUrl), // "Stream Minimum Slice",
                mCurrentSlice, // "Stream Current Slice",
                mTotalSlices, // "Stream Total Slices",
                mCurrentBufferedSongSlices, // "Buffer Slices ",
                cachedSongSegments(), // "Buffer Segments",
                mAudioStream.skipCommercials, // "Expert",
                sortedTypes, // "Sorted Type Results",
                observations, // "Observations",
                state_value);

        mListener.streamAnalyzerMessage(this, resultLog);
    }

    /**
     * Prefers the running countdown and falls back to the paused one, so a paused stream still
     * shows where it stopped; 0 when neither is set.
     */
    private long getPlayingStreamMinutesRemaining() {
        if (mPlayingStreamMillisecondsRemaining > 0) {
            return getMinutesRemaining(mPlayingStreamMillisecondsRemaining);
        }
        if (mPausedStreamMillisecondsRemaining > 0) {
            return getMinutesRemaining(mPausedStreamMillisecondsRemaining);
        }
        return 0;
    }

    private long getPlayingStreamSecondsRemaining() {
        if (mPlayingStreamMillisecondsRemaining > 0) {
            return getSecondsRemaining(mPlayingStreamMillisecondsRemaining);
        }
        if (mPausedStreamMillisecondsRemaining > 0) {
            return getSecondsRemaining(mPausedStreamMillisecondsRemaining);
        }
        return 0;
    }

    /**
     * Same fallback as the stream getters, applied to the cached-segment timer.
     */
    private long getPlayingCachedStreamMinutesRemaining() {
        if (mPlayingCachedMillisecondsRemaining > 0) {
            return getMinutesRemaining(mPlayingCachedMillisecondsRemaining);
        }
        if (mPausedCachedMillisecondsRemaining > 0) {
            return getMinutesRemaining(mPausedCachedMillisecondsRemaining);
        }
        return 0;
    }

    private long getPlayingCachedStreamSecondsRemaining() {
        if (mPlayingCachedMillisecondsRemaining > 0) {
            return getSecondsRemaining(mPlayingCachedMillisecondsRemaining);
        }
        if (mPausedCachedMillisecondsRemaining > 0) {
            return getSecondsRemaining(mPausedCachedMillisecondsRemaining);
        }
        return 0;
    }

    private long getMinutesRemaining(final long milliseconds) {
        return TimeUnit.MILLISECONDS.toMinutes(milliseconds);
    }

    /**
     * Returns only the seconds within the current minute, e.g. 75000 ms gives 75 - 60 = 15.
     */
    private long getSecondsRemaining(final long milliseconds) {
        return TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
    }

    /**
     * true selects the smoothed Viterbi observations, which depend on the talk flag, and false
     * selects the raw ones; e.g. with 35 values, the 20 starting at index 15 are printed.
     */
    private String getObservations(final boolean viterbi) {
        // This retrieves the last TOTAL_OBSERVATIONS values from the observations
        String ret;
        int[] observations = viterbi ?
            AudioClassificationModel.GetViterbiObservations(mAudioStream.origionalUrl, mAudioStream.talk) :
            AudioClassificationModel.GetObservations(mAudioStream.origionalUrl);
        if (observations.length > TOTAL_OBSERVATIONS) {
            final int[] viterbi20 = new int[TOTAL_OBSERVATIONS];
            System.arraycopy(observations, observations.length - TOTAL_OBSERVATIONS, viterbi20, 0, TOTAL_OBSERVATIONS);
            ret = Arrays.toString(viterbi20);
        } else {
            ret = Arrays.toString(observations);
        }
        return ret;
    }

    /**
     * Logs with the stream source prefix and passes the error on to the listener unchanged.
     */
    private void streamAnalyzerError(final int errorCode, final String errorMessage, final boolean retryable) {
        General.Log.d(String.format("%s: %s", mAudioStream.source, errorMessage));
        mListener.streamAnalyzerError(this, errorCode, errorMessage, retryable);
    }

    public String getSource() {
        return mAudioStream.source;
    }

    /**
     * True while the flag is set or a stream countdown timer exists, so a song that ended but is
     * still playing out its buffer counts as playing.
     */
    private boolean playingStream() {
        return mPlayingStream || mPlayingStreamCountDownTimer != null;
    }

    private boolean playingCachedStream() {
        return mPlayingCached;
    }

    private boolean playing() {
        return playingStream() || playingCachedStream();
    }

    /**
     * Seeking needs both the service's playing broadcast and active stream or cached playback.
     */
    private boolean canSeek() {
        return mCanSeek && playing();
    }

    /**
     * Closes any logger from a previous load before reopening, so the RAW and VIT log files for
     * the feed code are not left open twice.
     */
    private void initialize(final AudioStream audioStream, final IStreamAnalyzerListener listener) {
        mAudioStream = audioStream;
        if (mAudioStream.log) {
            if (mAudioClassificationLogger != null) {
                mAudioClassificationLogger.close();
            }
            mAudioClassificationLogger = new TextFileLogger();
            mAudioClassificationLogger.open(mAudioStream.source, String.format("RAW-%s", mAudioStream.feedCode));
            if (mViterbiLogger != null) {
                mViterbiLogger.close();
            }
            mViterbiLogger = new TextFileLogger();
            mViterbiLogger.open(mAudioStream.source, String.format("VIT-%s", mAudioStream.feedCode));
        }
        mListener = listener;

        mNewBufferedContentAvailable = false;
        mIsPlayable = false;

        // Also clears mCanSeek, so seeking stays off until the service reports playing again.
        resetCurrentSlice();

        mTotalSlices = 0;
        mCurrentBufferedSongSlices = 0;
        // Slices last three seconds, so the threshold is the model's minimum segment seconds
        // divided by 3; e.g. a 30-second minimum would need 10 slices. unload does not reset it,
        // so it is computed once per instance.
        if (mMinimumBufferedSongSlices == 0) {
            // Slices are three seconds long, so the playable segment seconds are divided by 3
            mMinimumBufferedSongSlices = mAudioStream.skipCommercials ?
                    (mAudioStream.talk ?
                            AudioClassificationModel.GetMinimumPlayableNTSSegmentSeconds() / 3 :
                            AudioClassificationModel.GetMinimumPlayableMusicSegmentSeconds() / 3) :
                    COMMERCIAL_MINIMUM_BUFFERED_SONG_SLICES;
        }

        mPlayingStream = false;
        mPlayingCached = false;

        // Passing two nulls clears the song and artist without starting a metadata lookup.
        setSongArtist(null, null);
        mPlayingStreamCountDownTimer = null;
        mPausedStreamMillisecondsRemaining = 0;
        mPlayingStreamMillisecondsRemaining = 0;
        mPlayingStreamMinutesRemaining = 0;
        mPlayingStreamSecondsRemaining = 0;

        mPlayingCachedCountDownTimer = null;
        mPausedCachedMillisecondsRemaining = 0;
        mPlayingCachedMillisecondsRemaining = 0;
        mPlayingCachedMinutesRemaining = 0;
        mPlayingCachedSecondsRemaining = 0;
    }

    /**
     * Resets state before registering the receiver, and registers the receiver before starting
     * classification, so the first classification broadcast finds valid state.
     */
    void load(final AudioStream audioStream, final IStreamAnalyzerListener listener) {
        General.Log.d(String.format("%s: %s", audioStream.source, audioStream.origionalUrl));

        mEventModel = new EventModelAdapter(null);
        initialize(audioStream, listener);
        registerBroadcastReceivers();
        startClassifying();
    }

    /**
     * Takes the buffer snapshot before finishing so the stop event can report seconds; passing
     * true suppresses the finished callback during unload.
     */
    void unload() {
        General.Log.d(mAudioStream.source);

        if (playingStream()) {
            mEventCurrentBufferedSongSlices = mCurrentBufferedSongSlices;
            onFinishPlayingStream(true);
        } else if (playingCachedStream()) {
            onFinishPlayingCached(true);
        }

        unregisterBroadcastReceivers();

        // Clears any pending stall check so no unavailable error is reported after unload.
        initializeMonitorClassificationLoadingHandler();
        mTotalSlices = 0;
        mCurrentBufferedSongSlices = 0;
        clearCachedSongSegments();
        stopClassifying();

        if (mAudioClassificationLogger != null) {
            mAudioClassificationLogger.close();
        }
        if (mViterbiLogger != null) {
            mViterbiLogger.close();
        }
    }

    /**
     * Runs the same decision as play in test mode, so nothing is started and the null position is
     * never written.
     */
    boolean canPlay() {
        return play(true, null);
    }

    boolean play(final StreamAnalyzer.Position position) {
        return play(false, position);
    }

    /**
     * Priority is the oldest cached segment first, then the live buffer once it holds at least
     * mMinimumBufferedSongSlices; returns false when neither is available or something already
     * plays.
     */
    private boolean play(final boolean test, final StreamAnalyzer.Position position) {
        boolean ret = true;
        if (!playing()) {
            // If nothing is streaming, play next available cached segment
            if (cachedSongSegments() > 0) {
                if (!test) {
                    mCurrentSegment = mCachedSongSegments.remove(0);
                    playStream(mCurrentSegment, false, true,true);
                    setCurrentSlice(mCurrentSegment);
                    // Countdown covers the segment length less one slice, e.g. range 100 to 130
                    // gives 30 * 3000 - 3000 = 87000 ms.
                    startPlayingCachedCountdown(((mCurrentSegment.rangeThrough - mCurrentSegment.rangeFrom) * 3000) - 3000);
                    // Seconds from the playhead to the newest slice, e.g. 150 total and playhead
                    // 100 give 50 slices, so 150 seconds.
                    position.secondsBehindLive = TimeUnit.MILLISECONDS.toSeconds((mTotalSlices - mCurrentSlice) * 3000);
                    mEventModel.eventStreamStart(String.valueOf(position.secondsBehindLive), mAudioStream.feedCode);
                }
            } else if (mCurrentBufferedSongSlices >= mMinimumBufferedSongSlices) {
                // If nothing cached, play whatever is currently buffered
                if (!test) {
                    // No countdown is started here; the service keeps receiving each new slice
                    // from processSongSlice until processOtherSlice starts a countdown for the
                    // rest.
                    mCurrentSegment = getBufferedRange(mCurrentBufferedSongSlices);
                    playStream(mCurrentSegment, false, true,false);
                    setCurrentSlice(mCurrentSegment);
                    // The lag equals the buffer length, e.g. 12 buffered slices give 36 seconds
                    // behind live.
                    position.secondsBehindLive = TimeUnit.MILLISECONDS.toSeconds(mCurrentBufferedSongSlices * 3 * 1000);
                    mEventModel.eventStreamStart(String.valueOf(position.secondsBehindLive), mAudioStream.feedCode);
                }
            } else {
                ret = false;
            }
        } else {
            // Nothing to do, return false
            ret = false;
        }
        return ret;
    }

    /**
     * Only applies to stream playback with commercial skipping; zeroing the buffer with
     * mPlayFullSong set stops processSongSlice from counting until the song ends.
     */
    void setPlayFullSong() {
        General.Log.d(mAudioStream.source);
        if (!playingCachedStream() && mAudioStream.skipCommercials) {
            // By setting mPlayFullSong to true, no buffering will be performed
            mPlayFullSong = true;
            mCurrentBufferedSongSlices = 0;
        }
    }

    /**
     * With a countdown running, moves the segment start 10 slices back and lengthens the countdown
     * by 30000 ms plus one 3000 ms slice; without one, adds 10 slices to the buffer so
     * getBufferedRange starts 30 seconds earlier.
     */
    private void backStream() {
        General.Log.d(mAudioStream.source);
        if (mPlayingStreamMillisecondsRemaining > 0) {
            mCurrentSegment = new StreamSegment(mCurrentSlice - 10, mTotalSlices);
            startPlayingStreamCountdown(mPlayingStreamMillisecondsRemaining + 30000 + 3000);
        } else {
            mCurrentSegment = getBufferedRange(mCurrentBufferedSongSlices += 10);
        }
        // Seeks skip the fade and do not ask the service to trim its cache.
        playStream(mCurrentSegment,true, false, false);
        setCurrentSlice(mCurrentSegment.rangeFrom - mCurrentSlice);
    }

    /**
     * Acts only while the cached countdown runs; the segment keeps its end and starts 10 slices
     * earlier.
     */
    private void backCachedStream() {
        General.Log.d(mAudioStream.source);
        if (mPlayingCachedMillisecondsRemaining > 0) {
            mCurrentSegment = new StreamSegment(mCurrentSlice - 10, mCurrentSegment.rangeThrough);
            startPlayingCachedCountdown(mPlayingCachedMillisecondsRemaining + 30000 + 3000);
            playStream(mCurrentSegment,true, false,true);
            setCurrentSlice(mCurrentSegment.rangeFrom - mCurrentSlice);
        }
    }

    /**
     * Does nothing unless going back is enabled; after 500 ms on the main looper both seek flags
     * are recomputed for the new playhead, and any exception is only logged.
     */
    void back() {
        General.Log.d(mAudioStream.source);
        try {
            if (mCanGoBack) {
                if (playingStream()) {
                    backStream();
                } else if (playingCachedStream()) {
                    backCachedStream();
                }
                // Update the play controls can go back and can go forward buttons
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCanGoBack();
                        setCanGoForward();
                    }
                }, 500);
            }
        } catch (Exception e) {
            General.Log.w(e.getMessage());
        }
    }

    /**
     * Once enabled, going back is disabled only when the playhead resets to 0; enabling needs
     * seekable playback and at least 10 slices above the model's minimum, e.g. minimum 40 and
     * playhead 52 give 12, so it is enabled.
     */
    private void setCanGoBack() {
        try {
            if (mCanGoBack) {
                if (mCurrentSlice == 0) {
                    mCanGoBack = false;
                    mListener.streamAnalyzerCanGoBack(this, false);
                }
            } else {
                if (canSeek()) {
                    int minimumSlice = AudioClassificationModel.GetMinimum(mAudioStream.origionalUrl);
                    if (mCurrentSlice - minimumSlice >= 10) {
                        mCanGoBack = true;
                        mListener.streamAnalyzerCanGoBack(this, true);
                    }
                }
            }
        } catch (Exception e) {
            General.Log.w(e.getMessage());
        }
    }

    /**
     * Saves whichever countdown is running and cancels it; cancelling sets the running value to 0,
     * so the getters then report the paused value.
     */
    void pause() {
        mPaused = true;
        if (mPlayingStreamMillisecondsRemaining > 0) {
            mPausedStreamMillisecondsRemaining = mPlayingStreamMillisecondsRemaining;
            cancelPlayingStreamCountdown();
        } else {
            if (mPlayingCachedMillisecondsRemaining > 0) {
                mPausedCachedMillisecondsRemaining = mPlayingCachedMillisecondsRemaining;
                cancelPlayingCachedCountdown();
            }
            // NOTICE: Otherwise we are playing realtime
        }
        // Clears both seek flags without notifying the listener; resume or the next tick raises
        // them again through setCanGoBack and setCanGoForward.
        mCanGoForward = false;
        mCanGoBack = false;
        pauseStream();
    }

    /**
     * Resumes the service first, then reports the lag; restarts whichever countdown was saved and
     * clears the saved value, and only recomputes the seek flags directly when no timer will tick.
     */
    void resume() {
        resumeStream();
        // Report the current seconds behind live
        updateSecondsBehindLive();
        if (mPausedStreamMillisecondsRemaining > 0) {
            startPlayingStreamCountdown(mPausedStreamMillisecondsRemaining);
            mPausedStreamMillisecondsRemaining = 0;
        } else {
            if (mPausedCachedMillisecondsRemaining > 0) {
                startPlayingCachedCountdown(mPausedCachedMillisecondsRemaining);
                mPausedCachedMillisecondsRemaining = 0;
            } else {
                // Update the play controls can go back and can go forward buttons
                setCanGoBack();
                setCanGoForward();
            }
        }
        mPaused = false;
    }

    /**
     * Mirror of backStream: with a countdown, starts 10 slices later and shortens it by 30000 ms;
     * without one, takes 10 slices off the buffer so the range starts later.
     */
    private void forwardStream() {
        General.Log.d(mAudioStream.source);
        if (mPlayingStreamMillisecondsRemaining > 0) {
            mCurrentSegment = new StreamSegment(mCurrentSlice + 10, mTotalSlices);
            startPlayingStreamCountdown(mPlayingStreamMillisecondsRemaining - 30000);
        } else {
            mCurrentSegment = getBufferedRange(mCurrentBufferedSongSlices -= 10);
        }
        playStream(mCurrentSegment, true, false, false);
        // Unlike backStream, the new playhead is the segment start itself.
        setCurrentSlice(mCurrentSegment.rangeFrom);
    }

    /**
     * Acts only while the cached countdown runs and keeps the segment end.
     */
    private void forwardCachedStream() {
        General.Log.d(mAudioStream.source);
        if (mPlayingCachedMillisecondsRemaining > 0) {
            mCurrentSegment = new StreamSegment(mCurrentSlice + 10, mCurrentSegment.rangeThrough);
            startPlayingCachedCountdown(mPlayingCachedMillisecondsRemaining - 30000);
            playStream(mCurrentSegment,true, false,true);
            setCurrentSlice(mCurrentSegment.rangeFrom);
        }
    }

    /**
     * Same guard and delayed flag refresh as back, using the forward flag.
     */
    void forward() {
        General.Log.d(mAudioStream.source);
        try {
            if (mCanGoForward) {
                if (playingStream()) {
                    forwardStream();
                } else if (playingCachedStream()) {
                    forwardCachedStream();
                }
                // Update the play controls can go back and can go forward buttons
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCanGoBack();
                        setCanGoForward();
                    }
                }, 500);
            }
        } catch (Exception e) {
            General.Log.w(e.getMessage());
        }
    }

    /**
     * Enabling needs more than 10 slices ahead of the playhead, counted to the newest slice for
     * stream playback or to the segment end for cached playback; once enabled it is cleared only
     * when the playhead resets to 0.
     */
    private void setCanGoForward() {
        try {
            if (mCanGoForward) {
                if (mCurrentSlice == 0) {
                    mCanGoForward = false;
                    mListener.streamAnalyzerCanGoForward(this, false);
                }
            } else {
                if (canSeek()) {
                    if (playingStream() && mTotalSlices - mCurrentSlice > 10) {
                        mCanGoForward = true;
                        mListener.streamAnalyzerCanGoForward(this, true);
                    } else if (playingCachedStream() && mCurrentSegment.rangeThrough - mCurrentSlice > 10) {
                        mCanGoForward = true;
                        mListener.streamAnalyzerCanGoForward(this, true);
                    }
                }
            }
        } catch (Exception e) {
            General.Log.w(e.getMessage());
        }
    }

    /**
     * Called on each tick; forward is allowed only with more than 30000 ms left and seekable
     * playback, and the listener hears only changes, e.g. 31000 ms enables it and 30000 ms
     * disables it.
     */
    private void setCanGoForward(long millisecondsRemaining) {
        try {
            if (30000 < millisecondsRemaining && canSeek()) {
                if (!mCanGoForward) {
                    mCanGoForward = true;
                    mListener.streamAnalyzerCanGoForward(this, true);
                }
            } else {
                if (mCanGoForward) {
                    mCanGoForward = false;
                    mListener.streamAnalyzerCanGoForward(this, false);
                }
            }
        } catch (Exception e) {
            General.Log.w(e.getMessage());
        }
    }

    /**
     * Stream playback snapshots the buffer, switches to full-song mode so the rest of the song is
     * not buffered, and finishes with a callback; with nothing playing the listener is still told
     * playback finished.
     */
    void skip() {
        General.Log.d(mAudioStream.source);
        try {
            if (playingStream()) {
                mEventCurrentBufferedSongSlices = mCurrentBufferedSongSlices;
                setPlayFullSong();
                onFinishPlayingStream(false);
            } else if (playingCachedStream()) {
                onFinishPlayingCached(false);
            } else {
                mListener.streamAnalyzerHasFinishedPlaying(this);
            }
        } catch (Exception e) {
            General.Log.w(e.getMessage());
        }
    }

    /**
     * Posts the initial connecting status, since the null result selects that marker, then asks
     * the service to classify the stream.
     */
    private void startClassifying() {
        General.Log.d(mAudioStream.source);
        streamAnalyzerMessage(null);
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_CLASSIFY);
        AudioStream stream = new AudioStream(mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials,
                true
        );
        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);
    }

    /**
     * Sends the stop request for this stream's URL and feed code.
     */
    private void stopClassifying() {
        General.Log.d(mAudioStream.source);
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_STOP_CLASSIFY);
        AudioStream stream = new AudioStream(mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials
        );
        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);
    }

    /**
     * Creates the handler on the calling thread's looper the first time, and otherwise drops all
     * its pending callbacks, so every caller also cancels any pending stall check.
     */
    private Handler initializeMonitorClassificationLoadingHandler() {
        if (mMonitorClassificationLoadingHandler == null) {
            mMonitorClassificationLoadingHandler = new Handler();
        } else {
            mMonitorClassificationLoadingHandler.removeCallbacksAndMessages(null);
        }
        return mMonitorClassificationLoadingHandler;
    }

    /**
     * Re-armed for each slice: the posted check compares the slice count captured now with the
     * count 9000 ms later and reports a retryable error -1 if no slice arrived; only the latest
     * check is pending.
     */
    private void monitorClassificationLoading() {
        final int postedTotalSlices = mTotalSlices;
        final int seconds = 9;
        // Report the stream as unavailable if no new slice arrives within the delay
        initializeMonitorClassificationLoadingHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (postedTotalSlices == mTotalSlices) {
                    errorAction(
                            -1,
                            String.format("%s: %s", mAudioStream.source, "The audioStream is currently unavailable"),
                            true
                    );
                }
            }
        }, 1000 * seconds);
    }

    private void resetCurrentSlice() {
        mCanSeek = false;
        setCurrentSlice(0);
    }

    /**
     * Asks the model to trim types before the segment start, then moves the playhead there without
     * the music trim; any exception, e.g. from a null segment, is swallowed.
     */
    private void setCurrentSlice(StreamSegment segment) {
        try {
            AudioClassificationModel.TrimTypes(mAudioStream.source, mAudioStream.origionalUrl, segment.rangeFrom);
            setCurrentSlice(segment.rangeFrom, false);
        } catch (Exception ignored) {

        }
    }

    private void setCurrentSlice(int currentSlice) {
        // Music trimming is applied only when commercials are not skipped.
        setCurrentSlice(currentSlice, !mAudioStream.skipCommercials);
    }

    private void setCurrentSlice(int currentSlice, boolean trimMusic) {
        // Acts only on a change, so repeated values do not send seek callbacks again.
        if (mCurrentSlice != currentSlice) {
            mCurrentSlice = currentSlice;

            setCanGoBack();
            setCanGoForward();

            if (trimMusic) {
                int minimumSlice = AudioClassificationModel.GetMinimum(mAudioStream.origionalUrl);
                int diff = mCurrentSlice - minimumSlice;
                // Keeps at most 600 slices (30 minutes) of types behind the playhead, e.g. minimum
                // 100 and playhead 750 give diff 650, so types are trimmed from slice 150.
                if (diff > 600) {
                    AudioClassificationModel.TrimTypes(mAudioStream.source, mAudioStream.origionalUrl, minimumSlice + (diff - 600));
                }
            }
        }
    }

    /**
     * Stores the remaining time and its minute and second split, read by the status message and
     * the stop event.
     */
    private void calculatePlayingStreamTimeRemaining(final long millisecondsUntilFinished) {
        mPlayingStreamMillisecondsRemaining = millisecondsUntilFinished;
        mPlayingStreamMinutesRemaining = getMinutesRemaining(millisecondsUntilFinished);
        mPlayingStreamSecondsRemaining = getSecondsRemaining(millisecondsUntilFinished);
    }

    private void onFinishPlayingStream(final boolean cancel) {
        General.Log.d(mAudioStream.source);
        // With no countdown time left, reports the buffer snapshot, e.g. 8 slices give 24 seconds;
        // otherwise minutes times 60 plus seconds still on the countdown.
        long seconds = (mPlayingStreamMinutesRemaining <= 0 && mPlayingStreamSecondsRemaining <= 0 ? TimeUnit.MILLISECONDS.toSeconds(mEventCurrentBufferedSongSlices * 3 * 1000) : (TimeUnit.MINUTES.toSeconds(mPlayingStreamMinutesRemaining) + mPlayingStreamSecondsRemaining));
        mEventCurrentBufferedSongSlices = 0;
        mEventModel.eventStreamStop(String.valueOf(seconds), mAudioStream.feedCode);

        // Cancelling the timer and clearing the flag together make playingStream false from here
        // on.
        cancelPlayingStreamCountdown();
        setSongArtist(null, null);
        resetCurrentSlice();
        mNewBufferedContentAvailable = false;
        mPlayingStream = false;
        mCurrentSegment = null;

        // With commercials skipped the count is kept and continues for the current song; otherwise
        // the buffer restarts at zero.
        if (!mAudioStream.skipCommercials) {
            mCurrentBufferedSongSlices = 0;
        }
        if (!cancel) {
            // Do not call back when unloading
            mListener.streamAnalyzerHasFinishedPlaying(this);
        }
    }

    /**
     * Stores the remaining time before the timer exists so the getters see it at once; the timer
     * is built on the main looper because CountDownTimer posts its callbacks through a Handler on
     * the creating thread.
     */
    private void startPlayingStreamCountdown(final long millisecondsRemaining) {
        General.Log.d(String.format(Locale.US, "%s: %d", mAudioStream.source, millisecondsRemaining));
        cancelPlayingStreamCountdown();
        calculatePlayingStreamTimeRemaining(millisecondsRemaining);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPlayingStreamCountDownTimer = new CountDownTimer(millisecondsRemaining, COUNTDOWN_INTERVAL) {
                    // Counts elapsed milliseconds in 250 ms steps; reaching 3000 advances the
                    // playhead one slice and restarts the count.
                    int slice = 0;
                    @Override
                    public void onTick(long millisecondsUntilFinished) {
                        calculatePlayingStreamTimeRemaining(millisecondsUntilFinished);
                        if ((slice += COUNTDOWN_INTERVAL) >= 3000) {
                            slice = 0;
                            setCurrentSlice(mCurrentSlice + 1);
                        }

                        setCanGoBack();
                        setCanGoForward(millisecondsUntilFinished);

                        // Finish early so playback does not overshoot the end of the segment
                        if (millisecondsUntilFinished <= 4000) {
                            onFinish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // A natural end reports the current buffer size in the stop event if no
                        // countdown time remains.
                        mEventCurrentBufferedSongSlices = mCurrentBufferedSongSlices;
                        onFinishPlayingStream(false);
                    }
                };
                mPlayingStreamCountDownTimer.start();
            }
        });
    }

    /**
     * The catch covers a timer that is null or not yet created; the finally and resets always run,
     * so the remaining-time getters fall back to the paused value.
     */
    private void cancelPlayingStreamCountdown() {
        try {
            mPlayingStreamCountDownTimer.cancel();
        } catch (Exception ignored) {}
        finally {
            mPlayingStreamCountDownTimer = null;
        }
        mPlayingStreamMillisecondsRemaining = 0;
        mPlayingStreamMinutesRemaining = 0;
        mPlayingStreamSecondsRemaining = 0;
    }

    /**
     * Cached counterpart of calculatePlayingStreamTimeRemaining.
     */
    private void calculateCachedPlayingTimeRemaining(final long millisecondsUntilFinished) {
        mPlayingCachedMillisecondsRemaining = millisecondsUntilFinished;
        mPlayingCachedMinutesRemaining = getMinutesRemaining(millisecondsUntilFinished);
        mPlayingCachedSecondsRemaining = getSecondsRemaining(millisecondsUntilFinished);
    }

    /**
     * The stop event seconds, playhead to newest slice, are computed before resetCurrentSlice sets
     * the playhead to 0.
     */
    private void onFinishPlayingCached(final boolean cancel) {
        General.Log.d(mAudioStream.source);
        long seconds = TimeUnit.MILLISECONDS.toSeconds((mTotalSlices - mCurrentSlice) * 3000);
        mEventModel.eventStreamStop(String.valueOf(seconds), mAudioStream.feedCode);

        cancelPlayingCachedCountdown();
        setSongArtist(null, null);
        resetCurrentSlice();
        mNewBufferedContentAvailable = false;
        mPlayingCached = false;
        mCurrentSegment = null;

        if (!cancel) {
            // Do not call back when unloading
            mListener.streamAnalyzerHasFinishedPlaying(this);
        }
    }

    /**
     * Same timer scheme as the stream countdown, ending with onFinishPlayingCached.
     */
    private void startPlayingCachedCountdown(final long millisecondsRemaining) {
        General.Log.d(String.format(Locale.US, "%s: %d", mAudioStream.source, millisecondsRemaining));
        cancelPlayingCachedCountdown();
        calculateCachedPlayingTimeRemaining(millisecondsRemaining);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPlayingCachedCountDownTimer = new CountDownTimer(millisecondsRemaining, COUNTDOWN_INTERVAL) {
                    int slice = 0;
                    @Override
                    public void onTick(long millisecondsUntilFinished) {
                        calculateCachedPlayingTimeRemaining(millisecondsUntilFinished);
                        if ((slice += COUNTDOWN_INTERVAL) >= 3000) {
                            slice = 0;
                            setCurrentSlice(mCurrentSlice + 1);
                        }

                        setCanGoBack();
                        setCanGoForward(millisecondsUntilFinished);

                        // Finish early so playback does not overshoot the end of the segment
                        if (millisecondsUntilFinished <= 4000) {
                            onFinish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        onFinishPlayingCached(false);
                    }
                };
                mPlayingCachedCountDownTimer.start();
            }
        });
    }

    /**
     * Same null-tolerant cancel as the stream timer, applied to the cached timer.
     */
    private void cancelPlayingCachedCountdown() {
        try {
            mPlayingCachedCountDownTimer.cancel();
        } catch (Exception ignored) {}
        finally {
            mPlayingCachedCountDownTimer = null;
        }
        mPlayingCachedMillisecondsRemaining = 0;
        mPlayingCachedMinutesRemaining = 0;
        mPlayingCachedSecondsRemaining = 0;
    }

    /**
     * Stores the range of the just-finished song; when an eleventh segment is added, the oldest is
     * dropped and the model is trimmed just past its last slice.
     */
    private void cacheCurrentSongSegment() {
        mCachedSongSegments.add(getBufferedRange(mCurrentBufferedSongSlices));
        if (mCachedSongSegments.size() > 10) { // Keep at most ten cached segments
            StreamSegment segment = mCachedSongSegments.remove(0);
            AudioClassificationModel.TrimTypes(mAudioStream.source, mAudioStream.origionalUrl, segment.rangeThrough + 1);
        }
    }

    private int cachedSongSegments() {
        return mCachedSongSegments.size();
    }

    private void clearCachedSongSegments() {
        mCachedSongSegments.clear();
    }

    /**
     * Looks up metadata for the slice with the onlySongs flag passed on; a null result clears the
     * song and artist.
     */
    private void setSongArtist(final int slice, final boolean onlySongs) {
        AudioMetadata result = AudioClassificationModel.GetAudioMetadata(mAudioStream.origionalUrl, slice, onlySongs);
        if (result != null) {
            setSongArtist(result.getSong(), result.getArtist());
        } else {
            setSongArtist(null, null);
        }
    }

    private void setSongArtist(final String song, final String artist) {
        // Only request audio details when the song or artist changed, to prevent excessive requests
        if ((mSong == null || !mSong.equals(song) || mArtist == null || !mArtist.equals(artist)) && !(song == null && artist == null)) {
            General.Log.d(String.format("%s | %s", song, artist));
            AudioUtil.GetAudio(song, artist, this);
        }
        mSong = song;
        mArtist = artist;
    }

    /**
     * Resets the playhead and seeking, marks the playback mode, and sends the slice range to the
     * service; the service's playing broadcast later enables seeking again.
     */
    private void playStream(final StreamSegment segment, final boolean skipFade, final boolean trimMusic, final boolean cached) {
        General.Log.d(String.format(Locale.US, "%s: %d - %d, cached: %b", mAudioStream.source, segment.rangeFrom, segment.rangeThrough, cached));
        resetCurrentSlice();

        if (cached) {
            mPlayingCached = true;
        } else if (mPlayingStreamMillisecondsRemaining == 0) {
            // Only apply playingStream = true according to the below check
            // mPlayingStreamMillisecondsRemaining == 0
            // For instance, during backStream || forwardStream
            mPlayingStream = true;
        }

        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_PLAY_CLASSIFICATION_SLICES);

        AudioStream stream = new AudioStream(
                mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials);
        // The range is inclusive of both ends as built by getBufferedRange and the seek methods.
        stream.rangeFrom = segment.rangeFrom;
        stream.rangeThrough = segment.rangeThrough;
        stream.skipFade = skipFade;
        stream.trimCache = trimMusic;

        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);

        // Whatever was buffered is now being played, so it no longer counts as new content.
        mNewBufferedContentAvailable = false;
    }

    /**
     * Appends a range to the current playback; processSongSlice passes a single slice, the newest
     * one, as both ends.
     */
    private void continuePlayingStream(final StreamSegment segment) {
        General.Log.d(String.format(Locale.US, "%s: %d", mAudioStream.source, segment.rangeFrom));
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_APPEND_CLASSIFICATION_SLICES);
        AudioStream stream = new AudioStream(
                mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials);
        stream.rangeFrom = segment.rangeFrom;
        stream.rangeThrough = segment.rangeThrough;
        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);
    }

    /**
     * pause, resume and stop each send one service action identified by the stream's feed code,
     * source and URL.
     */
    void pauseStream() {
        General.Log.d(mAudioStream.source);
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_PAUSE);
        AudioStream stream = new AudioStream(
                mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials);
        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);
    }

    void resumeStream() {
        General.Log.d(mAudioStream.source);
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_RESUME);
        AudioStream stream = new AudioStream(
                mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials);
        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);
    }

    void stopPlayingStream() {
        General.Log.d(mAudioStream.source);
        Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_STOP);
        AudioStream stream = new AudioStream(
                mAudioStream.feedCode,
                mAudioStream.source,
                mAudioStream.origionalUrl,
                mAudioStream.skipCommercials);
        intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, stream.toJSONString());
        Preferences.GetContext().startService(intent);
    }

    /**
     * Start is the newest slice minus the buffer size; 0 becomes 1 because slices are numbered
     * from 1, and starts above 1 move one earlier, e.g. total 50 and 12 slices give 38, so the
     * range is 37 to 50.
     */
    private StreamSegment getBufferedRange(final int slices) {
        int sliceFrom = mTotalSlices - slices;
        if (sliceFrom == 0) {
            sliceFrom++;
        } else if (sliceFrom > 1) { // NOTICE: Get one extra slice as to be able to get a Viterbi value on the first slice in the range
            sliceFrom--;
        }
        return new StreamSegment(sliceFrom, mTotalSlices);
    }

    /**
     * Reports the lag as buffer length during live-buffered playback, otherwise as the distance
     * from playhead to newest slice, e.g. 150 total and playhead 140 give 30 seconds.
     */
    private void updateSecondsBehindLive() {
        if (mPlayingStream) {
            // The mCurrentBufferedSongSlices is the total slices buffered ahead of the playhead
            mListener.streamAnalyzerAudioChanged(this, TimeUnit.MILLISECONDS.toSeconds(mCurrentBufferedSongSlices * 3 * 1000));
        } else {
            // The mCurrentSlice is the position of the playhead
            mListener.streamAnalyzerAudioChanged(this, TimeUnit.MILLISECONDS.toSeconds((mTotalSlices - mCurrentSlice) * 3 * 1000));
        }
    }

    /**
     * Counts each song slice unless in full-song mode, and does nothing more while a cached
     * segment plays; with cached segments waiting it only announces buffered content once.
     */
    private void processSongSlice() {

        if (!mPlayFullSong) {

            ++mCurrentBufferedSongSlices;

            if (!mPlayingCached) {
                if (cachedSongSegments() > 0) {
                    if (!mNewBufferedContentAvailable) {
                        mListener.streamAnalyzerHasBufferedContent(this);
                        mNewBufferedContentAvailable = true;
                    }
                } else {
                    // During live-buffered playback the new slice is appended at once; when not
                    // paused the playhead advances and the count is undone, so the buffer length
                    // stays at the live lag.
                    if (mPlayingStream) {
                        continuePlayingStream(new StreamSegment(mTotalSlices, mTotalSlices));
                        // While paused, the count keeps growing and the listener gets the larger
                        // lag.
                        if (mPaused) {
                            // Update the UI even though this isn't what is being previewed
                            updateSecondsBehindLive();
                        } else {
                            setCurrentSlice(mCurrentSlice + 1);
                            // Do not let this value go higher than the playing stream
                            --mCurrentBufferedSongSlices;
                            mNewBufferedContentAvailable = false;
                        }

                    } else if (mCurrentBufferedSongSlices >= mMinimumBufferedSongSlices) {
                        // This will notify the panel that is has available buffered content
                        if (!mNewBufferedContentAvailable) {
                            mListener.streamAnalyzerHasBufferedContent(this);
                            mNewBufferedContentAvailable = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-song slice ends the current song: live playback gets a countdown for the rest of the
     * buffer, e.g. 5 slices give 4 * 3000 - 3000 = 9000 ms, or while paused that value is saved
     * for resume.
     */
    private void processOtherSlice() {
        if (mPlayingStream) {
            // Play out the remaining buffered song, then finish
            if (mPaused) {
                // If resuming start from the position that the pause began
                mPausedStreamMillisecondsRemaining = (((mCurrentBufferedSongSlices - 1) * 3 * 1000) - 3000);
            } else {
                startPlayingStreamCountdown(((mCurrentBufferedSongSlices - 1) * 3 * 1000) - 3000);
            }
        } else {
            // Without playback, a song of 20 or more slices is cached, and a shorter one above the
            // play threshold is reported as lost.
            if (mCurrentBufferedSongSlices >= MINIMUM_CACHEABLE_SONG_SLICES) {
                cacheCurrentSongSegment();
            } else if (mCurrentBufferedSongSlices >= mMinimumBufferedSongSlices) {
                // This will notify the panel that it has lost available buffered content
                mListener.streamAnalyzerLostBufferedContent(this);
            }
        }

        // Resets the segment state for the next song; a countdown started above keeps
        // playingStream true after mPlayingStream is cleared.
        mNewBufferedContentAvailable = false;
        mPlayingStream = false;
        mPlayFullSong = false;
        mCurrentBufferedSongSlices = 0;
    }

    /**
     * Runs for every classification broadcast; the slice number is assigned before AppendType and
     * the playable state from before this slice is kept in wasPlayable.
     */
    private void classificationAction(final float[] sample,
                                      final float[][] value1,
                                      final float[][] value2,
                                      final float[][] value3) {
        boolean wasPlayable = mIsPlayable;
        ++mTotalSlices;
        AudioClassificationModel.AppendType(
                mAudioStream.origionalUrl,
                mTotalSlices,
                sample,
                value1,
                value2,
                value3,
                mAudioClassificationLogger);

        AudioClassificationModel.IsPlayableResult isPlayableResult;
        // The third argument is true only when the previous slice was playable and full-song mode
        // is off.
        isPlayableResult = AudioClassificationModel.IsPlayable(
                mAudioStream.origionalUrl,
                mAudioStream.talk,
                !mPlayFullSong && wasPlayable,
                mViterbiLogger);

        mIsPlayable = isPlayableResult.playable;
        // Non-playable slices end a segment only when commercials are skipped; otherwise every
        // slice is handled as a song slice.
        if (!mIsPlayable && mAudioStream.skipCommercials) {
            processOtherSlice();
        } else {
            // On the switch to playable, the count starts from the slice the model gives as the
            // segment start, e.g. total 60 and start 48 give 12 buffered slices.
            if (!wasPlayable && isPlayableResult.slice > 0) {
                // Count the buffered slices from the start of the playable segment
                mCurrentBufferedSongSlices = mTotalSlices - isPlayableResult.slice;
            }
            processSongSlice();
        }

        // Metadata is looked up only while a playhead exists and playback is not paused.
        if (mCurrentSlice != 0 && !mPaused) {
            // Update song and artist information for the slice being played
            setSongArtist(mCurrentSlice, true);
        }
        // Logs the status using the value3 matrix, then re-arms the stall watchdog for the next
        // slice.
        streamAnalyzerMessage(value3);
        monitorClassificationLoading();
    }

    /**
     * Clears the watchdog first so a stall or service error is reported once until the next slice
     * re-arms it.
     */
    private void errorAction(final int errorCode, String errorMessage, final boolean retryable) {
        initializeMonitorClassificationLoadingHandler();
        streamAnalyzerError(
                errorCode,
                errorMessage,
                retryable
        );
    }

    /**
     * Accepts only broadcasts carrying this app's package name and a notification id equal to the
     * hash of this stream's origionalUrl, so several analyzers can share the actions;
     * requireNonNull throws if the intent has no extras.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = Objects.requireNonNull(intent.getExtras()).getString(AudioPlayerService.AUDIO_PLAYER_PACKAGE);
            if (packageName != null && packageName.equals(Preferences.GetContext().getPackageName())) {
                int id = intent.getExtras().getInt(AudioPlayerService.NOTIFICATION_ID);
                if (id == mAudioStream.origionalUrl.hashCode()) {
                    if (Objects.equals(action, AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION)) {
                        classificationAction(
                                intent.getExtras().getFloatArray(AudioPlayerService.CLASSIFICATION_SAMPLE),
                                (float[][]) intent.getExtras().getSerializable(AudioPlayerService.CLASSIFICATION_VALUE_1),
                                (float[][]) intent.getExtras().getSerializable(AudioPlayerService.CLASSIFICATION_VALUE_2),
                                (float[][]) intent.getExtras().getSerializable(AudioPlayerService.CLASSIFICATION_VALUE_3)
                        );
                    } else if (Objects.equals(action, AudioPlayerService.NOTIFICATION_ACTION_PLAYING)) {
                        // The service's playing notice is the only place seeking is enabled.
                        mCanSeek = true;
                    } else if (Objects.equals(action, AudioPlayerService.NOTIFICATION_ACTION_ERROR)) {
                        // A missing error code defaults to -1 and a missing retryable flag to
                        // true.
                        errorAction(
                            intent.getIntExtra(AudioPlayerService.ERROR_CODE, -1),
                            intent.getStringExtra(AudioPlayerService.ERROR_MESSAGE),
                            intent.getBooleanExtra(AudioPlayerService.RETRYABLE, true)
                        );
                    }
                }
            }
        }
    };

    private void registerBroadcastReceivers() {
        General.Log.d(mAudioStream.source);
        // Unregistering first keeps a repeated load from registering the same receiver twice.
        unregisterBroadcastReceivers();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);
        intentFilter.addAction(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);
        intentFilter.addAction(AudioPlayerService.NOTIFICATION_ACTION_ERROR);

        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceivers() {
        General.Log.d(mAudioStream.source);
        // Any exception is ignored so unload and reloads can proceed.
        try {
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public void onAudioResult(final String audioResult) {
        // A null result falls back to the known song and artist as title and subtitle, or to null;
        // a non-null result is parsed as JSON, and parse errors are ignored.
        try {
            if (audioResult == null) {
                if (mSong != null && mArtist != null) {
                    // If no result is available just return artist and song
                    JSONObject audio = new JSONObject()
                            .put("title", mSong)
                            .put("subtitle", mArtist);
                    mListener.streamAnalyzerAudioChanged(this, audio);
                } else {
                    mListener.streamAnalyzerAudioChanged(this, null);
                }
            } else {
                JSONObject audio = new JSONObject(audioResult);
                mListener.streamAnalyzerAudioChanged(this, audio);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onAudioException(Exception ex, String audioRequest) {

    }
}
