/*
 * Receives every event an ExoPlayerWrapper relays, grouped by the ExoPlayer listener interface it
 * came from. Nearly every method takes the wrapper first, so one implementation can serve several
 * players and tell them apart; onVolumeChanged is the one exception. Several names appear twice,
 * once with an AnalyticsListener.EventTime and once without, so implementations must handle both
 * overloads.
 */
package com.miravo.clip.audio;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

public interface IExoPlayerWrapperCallback
{
    //region Player.EventListener
    void onTimelineChanged(ExoPlayerWrapper exoPlayerWrapper, Timeline timeline, Object manifest, int reason);
    void onTracksChanged(ExoPlayerWrapper exoPlayerWrapper, TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
    /**
     * isLoading reports whether the source is loading data, not whether playback is running.
     */
    void onLoadingChanged(ExoPlayerWrapper exoPlayerWrapper, boolean isLoading);
    /**
     * playbackState holds ExoPlayer's Player STATE_ constants, and playWhenReady is the
     * play-or-pause intent.
     */
    void onPlayerStateChanged(ExoPlayerWrapper exoPlayerWrapper, boolean playWhenReady, int playbackState);
    void onRepeatModeChanged(ExoPlayerWrapper exoPlayerWrapper, int repeatMode);
    void onShuffleModeEnabledChanged(ExoPlayerWrapper exoPlayerWrapper, boolean shuffleModeEnabled);
    void onPlayerError(ExoPlayerWrapper exoPlayerWrapper, ExoPlaybackException error);
    void onPositionDiscontinuity(ExoPlayerWrapper exoPlayerWrapper, int reason);
    void onPlaybackParametersChanged(ExoPlayerWrapper exoPlayerWrapper, PlaybackParameters playbackParameters);
    void onSeekProcessed(ExoPlayerWrapper exoPlayerWrapper);
    //endregion

    //region TextOutput
    void onCues(ExoPlayerWrapper exoPlayerWrapper, List<Cue> cues);
    //endregion

    //region AnalyticsListener
    void onTimelineChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int reason);
    /**
     * The EventTime variants mirror the Player.EventListener ones above and also carry when, and
     * at what position, the event happened.
     */
    void onTracksChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
    void onLoadingChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, boolean isLoading);
    void onPlayerStateChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState);
    void onVolumeChanged(AnalyticsListener.EventTime eventTime, float volume);
    void onMetadata(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, Metadata metadata);
    void onDecoderEnabled(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters);
    void onDecoderInitialized(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, String decoderName, long initializationDurationMs);
    void onDecoderInputFormatChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, Format format);
    void onDecoderDisabled(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters);
    /**
     * Called from the analytics session-id event; the two-argument overload below is called from
     * the renderer listener.
     */
    void onAudioSessionId(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int audioSessionId);
    /**
     * bitrateEstimate is in bits per second; totalBytesLoaded and totalLoadTimeMs cover the
     * measured interval.
     */
    void onBandwidthEstimate(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate);
    //endregion

    //region AudioRendererEventListener
    void onAudioEnabled(ExoPlayerWrapper exoPlayerWrapper, DecoderCounters counters);
    void onAudioSessionId(ExoPlayerWrapper exoPlayerWrapper, int audioSessionId);
    void onAudioDecoderInitialized(ExoPlayerWrapper exoPlayerWrapper, String decoderName, long initializedTimestampMs, long initializationDurationMs);
    void onAudioInputFormatChanged(ExoPlayerWrapper exoPlayerWrapper, Format format);
    /**
     * Named onAudioSinkUnderrun here, although the wrapper receives the event as onAudioUnderrun.
     */
    void onAudioSinkUnderrun(ExoPlayerWrapper exoPlayerWrapper, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    void onAudioDisabled(ExoPlayerWrapper exoPlayerWrapper, DecoderCounters counters);
    //endregion
}
