package com.landemex.vodacast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.miravo.clip.audio.AudioPlayerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the library's audio service: AudioPlayerService runs only when started, so each service intent
 * the app starts is handed to one service instance, as the system would, and stopService destroys it. The looper's
 * clock (the sound output's, ClockedAudioTrack) moves with the wall clock, which live streams and the local server go
 * by. Each intent handed over is kept as "action url" for the test to read (played()).
 */
public final class HostAudioService
{
    /**
     * Both clocks at the start; the gap between how far each has moved since is how far the looper
     * lags the wall clock.
     */
    private final long mWallStart = System.currentTimeMillis();
    private final long mClockStart = SystemClock.uptimeMillis();
    private final List<String> mPlayed = new CopyOnWriteArrayList<>();
    private ServiceController<AudioPlayerService> mService;
    private int mStartId;

    /** Runs the looper, its clock and the service until the condition holds; fails the test after timeoutMs. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        HostLoop.waitFor(what, timeoutMs, () -> {
            // E.g. 5000 ms of wall time against 3000 ms of looper time runs the looper 2000 ms; a
            // looper ahead runs 0 ms.
            HostLoop.run(Math.max(0, System.currentTimeMillis() - mWallStart - (SystemClock.uptimeMillis() - mClockStart)));
            Intent intent;
            // Every queued start is handed over in order before the condition is checked.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                // One instance serves every start until a stop; it is created from the first
                // intent that finds none.
                if (mService == null)
                    mService = Robolectric.buildService(AudioPlayerService.class, intent).create();
                // The action after its last dot, e.g. "...ACTION_PLAY" gives "ACTION_PLAY".
                mPlayed.add(intent.getAction().replaceFirst(".*\\.", "") + " " + url(intent));
                // Start ids run from 1 up and are not reset when the service is destroyed.
                mService.get().onStartCommand(intent, 0, ++mStartId);
            }
            // At most one stop is taken per pass; the next service intent creates a new instance.
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && mService != null)
            {
                mService.destroy();
                mService = null;
            }
            return condition.getAsBoolean();
        });
    }

    /** Runs them for the given time. */
    public void run(long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        // Ten seconds beyond the wait itself, for the looper passes and their sleeps.
        waitFor("the time to pass", ms + 10000, () -> System.currentTimeMillis() >= end);
    }

    /** "action url" of each intent handed to the service, e.g. "ACTION_PLAY res:2131755008". */
    public List<String> played()
    {
        return mPlayed;
    }

    /**
     * Ends the live service, if any, at the end of a test.
     */
    public void destroy()
    {
        if (mService != null)
            mService.destroy();
    }

    private static String url(Intent intent)
    {
        try
        {
            return new JSONObject(intent.getStringExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM)).getString("origional_url");
        }
        catch (Exception e)
        {
            // A missing or unparsable extra, or one without "origional_url", gives an empty url,
            // so the entry ends in a space.
            return "";
        }
    }
}
