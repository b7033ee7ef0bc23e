package com.miravo.clip.audio;

import android.app.Activity;

import com.landemex.vodacast.ClockedAudioTrack;
import com.landemex.vodacast.HostAudioService;
import com.landemex.vodacast.HostMediaMetadataRetriever;

import java.util.Arrays;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library's radio (README: mvn -q test -Dtest=RadioExample): an Activity creates an AudioCoordinator on the local
 * server's station KSCI and its genres, with audio posts and a shortcast show picked, and prints what it plays. The
 * live stream is classified in 3 s slices while secure songs, audio posts (between their bumpers) and a shortcast
 * play; once a song of it is buffered the stream plays, time-shifted. After 30 s of it the example goes back 30 s,
 * then skips to the next audio and closes the radio. HostAudioService, ClockedAudioTrack and
 * HostMediaMetadataRetriever do the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClockedAudioTrack.class, HostMediaMetadataRetriever.class})
public class RadioExample
{
    // The station's live stream URL, the one handed to loadStream below.
    private static final String KSCI = "https://media.podcasts.example/live/KSCI";

    // The run's start time, so each printed line carries the seconds since the test object was
    // made.
    private final long mStart = System.currentTimeMillis();
    // Starts empty, so the waits on a "KSCI" prefix stay false until the listener reports audio.
    private String mPlaying = "";
    // Set only by audioCoordinatorCanGoBack; the second wait polls it until back is allowed.
    private boolean mCanGoBack;

    private final IAudioCoordinatorListener mListener = new IAudioCoordinatorListener()
    {
        public void audioCoordinatorAudioChanged(AudioCoordinator radio, String feedCode, String audio, long behindLive, JSONObject metadata)
        {
            print("audio %s %s, %d s behind live: %s", feedCode, audio, behindLive, metadata);
            // Without metadata the value is the feed code and a space, e.g. "KSCI ", which still
            // passes the startsWith checks.
            mPlaying = feedCode + " " + (metadata == null ? "" : metadata.optString("title"));
        }

        public void audioCoordinatorAudioChanged(AudioCoordinator radio, String feedCode, String audio, long behindLive)
        {
            print("audio %s %s, %d s behind live", feedCode, audio, behindLive);
            mPlaying = feedCode;
        }

        public void audioCoordinatorAudioChanged(AudioCoordinator radio, long behindLive)
        {
            print("%d s behind live", behindLive);
        }

        public void audioCoordinatorCanSkip(AudioCoordinator radio, boolean canSkip) { }

        public void audioCoordinatorCanGoBack(AudioCoordinator radio, boolean canGoBack)
        {
            mCanGoBack = canGoBack;
        }

        public void audioCoordinatorCanGoForward(AudioCoordinator radio, boolean canGoForward) { }

        public void audioCoordinatorError(AudioCoordinator radio, String message, int reason, String audioPath)
        {
            print("error %d %s: %s", reason, audioPath, message);
        }
    };

    @Test
    public void theRadioPlays() throws Exception
    {
        BackendServer.start();
        HostAudioService host = new HostAudioService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The listener's picks: two audio post handles and a shortcast show.
        new TwitterAudio().addUserHandles(null, "nightskytom", "gardenana");
        new ShortcastAudio().updateShortcastEnabled("https://media.podcasts.example/feeds/102.rss", true);

        // Genres pop and jazz, with the audio post and shortcast sources enabled next to the
        // station.
        AudioCoordinator radio = new AudioCoordinator(activity, mListener, null, "radio", new String[]{"pop", "jazz"},
                Arrays.asList(AudioCoordinator.TWITTER_AUDIO_SOURCE, AudioCoordinator.SHORTCAST_AUDIO_SOURCE), false, false);
        radio.loadStream(new AudioStream("KSCI", "Science Radio", KSCI, "https://media.podcasts.example/images/00897b/600.png", false, false, true), false);

        // The longest wait, because songs, posts and the shortcast may all play before the stream
        // does.
        host.waitFor("the live stream", 180000, () -> mPlaying.startsWith("KSCI"));
        host.waitFor("30 s of it", 60000, () -> mCanGoBack);
        print("back");
        radio.back();
        // Five seconds of host time so the back takes effect before the skip.
        host.run(5000);
        print("skip");
        radio.skip();
        // Skipping leaves the stream, so this wait ends on the first feed code that does not start
        // with "KSCI".
        host.waitFor("the next audio", 60000, () -> !mPlaying.startsWith("KSCI"));
        host.run(5000);
        print("close");
        radio.close();
        host.run(1000);
        host.destroy();

        // What the audio service was asked to play, bumpers by name.
        for (String played : host.played())
            if (played.startsWith("ACTION_PLAY"))
                print("%s", played.startsWith("ACTION_PLAY res:") ? "ACTION_PLAY " + activity.getResources().getResourceEntryName(Integer.parseInt(played.substring(16))) : played);
    }

    private void print(String format, Object... args)
    {
        // Elapsed time with one decimal, e.g. 12345 ms prints as " 12.3".
        System.out.printf("RadioExample %5.1f s: %s%n", (System.currentTimeMillis() - mStart) / 1000.0, String.format(format, args));
    }
}
