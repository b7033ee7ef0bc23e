package com.landemex.vodacast;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's sound output: Robolectric's AudioTrack counts every frame written as played at once, so an episode
 * would end as soon as it is decoded. Here the written frames play out at the track's sample rate by the looper's
 * clock, from play() until pause(), and the track takes no more than its buffer holds, as a device's output does.
 * A test that plays audio names it in @Config(shadows = ClockedAudioTrack.class) and moves the clock (HostLoop.run).
 */
@Implements(AudioTrack.class)
public class ClockedAudioTrack extends ShadowAudioTrack
{
    /**
     * The AudioTrack the app created; its sample rate, channel count and buffer size set the pace
     * of play and the room left for writing.
     */
    @RealObject
    private AudioTrack mTrack;
    private long mPlayedMs;
    /**
     * Below 0 while stopped, otherwise the looper-clock time of play(); mPlayedMs holds the time
     * played before the last pause.
     */
    private long mStartedAt = -1;

    @Implementation
    protected void native_start()
    {
        // A second play() while playing keeps the first start time, so no played time is lost.
        if (mStartedAt < 0)
            mStartedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause()
    {
        // A pause while already paused adds nothing.
        if (mStartedAt >= 0)
            mPlayedMs += SystemClock.uptimeMillis() - mStartedAt;
        mStartedAt = -1;
    }

    @Implementation
    @Override
    protected void flush()
    {
        super.flush();
        // The flushed frames are dropped, so play time counts again from 0 and, if playing, from
        // now.
        mPlayedMs = 0;
        if (mStartedAt >= 0)
            mStartedAt = SystemClock.uptimeMillis();
    }

    /** Takes no more than the track's buffer holds beyond what has played (16-bit frames, as the player writes them). */
    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking)
    {
        // The base head counts every frame written, so this is the frames written but not yet
        // played.
        int waiting = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
        // Free frames as bytes at 2 bytes a sample, e.g. a 4096-frame stereo buffer with 1000
        // waiting leaves 3096 * 2 * 2 = 12384 bytes.
        int room = Math.max(0, mTrack.getBufferSizeInFrames() - waiting) * 2 * mTrack.getChannelCount();
        return super.native_write_native_bytes(data, position, Math.min(size, room), format, blocking);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition()
    {
        long playedMs = mPlayedMs + (mStartedAt < 0 ? 0 : SystemClock.uptimeMillis() - mStartedAt);
        // Played frames, e.g. 1500 ms at 44100 Hz = 66150, never beyond the frames written.
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * mTrack.getSampleRate() / 1000);
    }
}
