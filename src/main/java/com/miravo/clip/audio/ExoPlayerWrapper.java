/*
 * Groups one ExoPlayer instance with its media source and stream settings, and relays the player's
 * event, text, analytics and audio renderer notifications to a single callback. Most relayed calls
 * add the wrapper itself as the first argument, so one callback can tell which stream an event
 * came from and reach its player and AudioStream. Events arrive only after the wrapper is
 * registered with the player as the matching kind of listener. Beyond these references the wrapper
 * keeps no state and does no processing.
 */
package com.miravo.clip.audio;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

public class ExoPlayerWrapper implements Player.EventListener, TextOutput, AnalyticsListener, AudioRendererEventListener
{
    /**
     * Callback receivers read these fields through the wrapper they are handed, for example to see
     * which feed or flags belong to an event.
     */
    AudioStream audioStream;
    MediaSource mediaSource;
    SimpleExoPlayer player;
    private IExoPlayerWrapperCallback callback;

    /**
     * Stores the references only and registers nothing with the player.
     */
    ExoPlayerWrapper(AudioStream audioStream, MediaSource mediaSource, SimpleExoPlayer player, IExoPlayerWrapperCallback callback)
    {
        this.audioStream = audioStream;
        this.mediaSource = mediaSource;
        this.player = player;
        this.callback = callback;
    }

    // Player.EventListener
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
    {
        // This is the Player.EventListener version. The AnalyticsListener overload below carries
        // an EventTime instead and goes to a separate callback overload with the same name.
        this.callback.onTimelineChanged(this, timeline, manifest, reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
        this.callback.onTracksChanged(this, trackGroups, trackSelections);
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        this.callback.onLoadingChanged(this, isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        this.callback.onPlayerStateChanged(this, playWhenReady, playbackState);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
        this.callback.onRepeatModeChanged(this, repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
    {
        this.callback.onShuffleModeEnabledChanged(this, shuffleModeEnabled);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        // Playback errors are passed through unchanged, and the wrapper argument tells the
        // receiver which stream failed.
        this.callback.onPlayerError(this, error);
    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {
        this.callback.onPositionDiscontinuity(this, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {
        this.callback.onPlaybackParametersChanged(this, playbackParameters);
    }

    @Override
    public void onSeekProcessed()
    {
        this.callback.onSeekProcessed(this);
    }

    // TextOutput
    @Override
    public void onCues(List<Cue> cues)
    {
        this.callback.onCues(this, cues);
    }

    // AnalyticsListener
    @Override
    public void onTimelineChanged(EventTime eventTime, int reason)
    {
        // From here on, the AnalyticsListener methods keep the EventTime and pass it as the second
        // argument.
        this.callback.onTimelineChanged(this, eventTime, reason);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading)
    {
        this.callback.onLoadingChanged(this, eventTime, isLoading);
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState)
    {
        this.callback.onPlayerStateChanged(this, eventTime, playWhenReady, playbackState);
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume)
    {
        // The callback's volume method has no wrapper parameter, so only the EventTime and level
        // are passed.
        this.callback.onVolumeChanged(eventTime, volume);
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata)
    {
        // Raw Metadata is forwarded undecoded; turning it into artist and song is left to the
        // receiver.
        this.callback.onMetadata(this, eventTime, metadata);
    }

    @Override
    public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters)
    {
        this.callback.onDecoderEnabled(this, eventTime, trackType, decoderCounters);
    }

    @Override
    public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs)
    {
        this.callback.onDecoderInitialized(this, eventTime, trackType, decoderName, initializationDurationMs);
    }

    @Override
    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format)
    {
        this.callback.onDecoderInputFormatChanged(this, eventTime, trackType, format);
    }

    @Override
    public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters)
    {
        this.callback.onDecoderDisabled(this, eventTime, trackType, decoderCounters);
    }

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId)
    {
        // Routed to the callback method named onAudioSessionId, the same name as the
        // renderer-listener relay below but with an EventTime.
        this.callback.onAudioSessionId(this, eventTime, audioSessionId);
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate)
    {
        this.callback.onBandwidthEstimate(this, eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
    }

    // AudioRendererEventListener
    @Override
    public void onAudioEnabled(DecoderCounters counters)
    {
        this.callback.onAudioEnabled(this, counters);
    }

    public void onAudioSessionId(int audioSessionId)
    {
        // Renderer-listener variant without an EventTime; it reaches the two-argument
        // onAudioSessionId overload.
        this.callback.onAudioSessionId(this, audioSessionId);
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
    {
        this.callback.onAudioDecoderInitialized(this, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioInputFormatChanged(Format format)
    {
        this.callback.onAudioInputFormatChanged(this, format);
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs)
    {
        // Underruns reach the callback under the name onAudioSinkUnderrun, with the buffer size in
        // bytes and milliseconds and the time since the sink was last fed.
        this.callback.onAudioSinkUnderrun(this, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters)
    {
        this.callback.onAudioDisabled(this, counters);
    }
}
