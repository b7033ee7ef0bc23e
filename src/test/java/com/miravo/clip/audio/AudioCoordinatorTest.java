package com.miravo.clip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landemex.vodacast.ClockedAudioTrack;
import com.landemex.vodacast.HostAudioService;
import com.landemex.vodacast.HostMediaMetadataRetriever;
import com.miravo.clip.mfcc.PredictiveModelManager;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The radio, run as a new user runs it, on the local server: its preloads key "radio" with the genres pop and jazz,
 * the live station KSCI (an ad, talk, a song, ...; data/stations.json), the audio post handles and the shortcast
 * shows of the bundled manifest. HostAudioService, ClockedAudioTrack and HostMediaMetadataRetriever do the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClockedAudioTrack.class, HostMediaMetadataRetriever.class})
public class AudioCoordinatorTest
{
    private static final String KSCI = "https://media.podcasts.example/live/KSCI";
    private static final String[] GENRES = {"pop", "jazz"};

    /** What the listener was told, one line each: "audio <feed code> <audio> <s behind live> <title>", "error ...". */
    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    private final IAudioCoordinatorListener mListener = new IAudioCoordinatorListener()
    {
        public void audioCoordinatorAudioChanged(AudioCoordinator radio, String feedCode, String audio, long behindLive, JSONObject metadata)
        {
            // behindLive is the fourth space-separated field, and the stream test reads it back by
            // that index. A null metadata leaves an empty title after the last space.
            mHeard.add("audio " + feedCode + " " + audio + " " + behindLive + " " + (metadata == null ? "" : metadata.optString("title")));
        }

        public void audioCoordinatorAudioChanged(AudioCoordinator radio, String feedCode, String audio, long behindLive)
        {
            mHeard.add("audio " + feedCode + " " + audio + " " + behindLive);
        }

        public void audioCoordinatorAudioChanged(AudioCoordinator radio, long behindLive) { }

        public void audioCoordinatorCanSkip(AudioCoordinator radio, boolean canSkip) { }

        public void audioCoordinatorCanGoBack(AudioCoordinator radio, boolean canGoBack) { }

        public void audioCoordinatorCanGoForward(AudioCoordinator radio, boolean canGoForward) { }

        public void audioCoordinatorError(AudioCoordinator radio, String message, int reason, String audioPath)
        {
            mHeard.add("error " + reason + " " + audioPath + " " + message);
        }
    };
    private HostAudioService mHost;
    private Activity mActivity;
    private AudioCoordinator mRadio;

    @Before
    public void setUp()
    {
        BackendServer.start();
        // The broadcast manager is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // So are the forecasters a previous test kept; this app has no model file for them yet.
        ReflectionHelpers.setField(PredictiveModelManager.GetInstance(), "mForecasters", null);
        mHost = new HostAudioService();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception
    {
        // Null in the tests that build no coordinator.
        if (mRadio != null)
            mRadio.close();
        mHost.run(200);
        mHost.destroy();
        // Answers still on their way find the activity finishing and play nothing.
        mActivity.finish();
    }

    @Test
    public void secureSongsPlayWhileTheLiveStreamIsClassifiedThenItsSongPlaysTimeShifted() throws Exception
    {
        // No extra audio sources. The preload key and genres are the ones the local server has.
        mRadio = new AudioCoordinator(mActivity, mListener, null, "radio", GENRES, Collections.emptyList(), false, false);
        mRadio.loadStream(new AudioStream("KSCI", "Science Radio", KSCI, "", false, false, true), false);

        // The preloaded secure songs start on their own; the stream's first song is playable once classified.
        mHost.waitFor("a secure song", 20000, () -> heard("audio PRELOAD null 0 ").size() > 0);
        // The first line is a preloaded song: feed code PRELOAD, audio null, 0 s behind live. The
        // assertion message shows what was heard.
        assertTrue(mHeard.get(0), mHeard.get(0).matches("audio PRELOAD null 0 (Blue Orbit|Paper Lanterns|Slow River|Night Walk)"));
        // A long wait, because the stream plays only once its first song is classified.
        mHost.waitFor("the live stream", 90000, () -> heard("audio KSCI " + KSCI).size() > 0);
        long behindLive = Long.parseLong(heard("audio KSCI").get(0).split(" ")[3]);
        // The stream plays time-shifted, 30 to 36 s behind live. On failure, the message is the
        // whole list heard.
        assertTrue(mHeard.toString(), behindLive >= 30 && behindLive <= 36);

        // Its ICY title names the song, which the server's audio record describes.
        mHost.waitFor("the stream's song", 20000, () -> heard("audio KSCI " + KSCI + " " + behindLive + " Blue Orbit").size() > 0);
    }

    @Test
    public void secureSongsTwoInARowThenAudioPostsBetweenTheirBumpersThreeInARowThenAShortcast() throws Exception
    {
        mRadio = new AudioCoordinator(mActivity, mListener, null, "radio", GENRES,
                Arrays.asList(AudioCoordinator.TWITTER_AUDIO_SOURCE, AudioCoordinator.SHORTCAST_AUDIO_SOURCE), false, false);
        // Exactly one song plays before the handles and the show are added.
        mHost.waitFor("a secure song", 20000, () -> heard("audio PRELOAD").size() == 1);

        // Handles and a show picked while the radio plays reach its sources.
        new TwitterAudio().addUserHandles(null, "nightskytom", "gardenana");
        // Enables the shortcast for this feed.
        new ShortcastAudio().updateShortcastEnabled("https://media.podcasts.example/feeds/102.rss", true);
        // Ends when both handles are stored, a post is ready, and the stored sources hold a
        // non-empty unplayed list, matched on its JSON text.
        mHost.waitFor("the posts and the episodes", 10000, () -> new TwitterAudio().getExistingUserHandles().size() == 2 && new TwitterAudio().hasNext()
                && Preferences.GetSharedPreference(ShortcastAudio.SHORTCAST_AUDIO_SOURCES, "").contains("\"unplayed\":[{"));

        // Each skip plays the next audio; a post plays after its bumper.
        SecureAudio secure = ReflectionHelpers.getField(mRadio, "mSecureAudio");
        // The first audio was heard before the loop, so the skips bring the 2nd to the 7th.
        for (int i = 2; i <= 7; i++)
        {
            // Secure audio picks one of its genres at random, and a genre whose songs have all played is a miss: it has
            // nothing until its preloads come again, and the shortcast plays on. So the 7th waits for songs in each genre.
            if (i == 7)
                mHost.waitFor("songs in each genre", 10000, () -> secure.hasNext(GENRES) && !SecureAudio.GetAllFormats().toString().contains("[]"));
            mRadio.skip();
            // Copied so the lambda gets an effectively final value.
            int count = i;
            mHost.waitFor("audio " + i, 20000, () -> heard("audio PRELOAD").size() == count);
            // A post's line ends in "Twitter". The first two audios are songs, so by audio i, i -
            // 2 posts have played: 1 at the 3rd, 3 at the 5th.
            if (heard("audio PRELOAD").get(i - 1).endsWith("Twitter"))
                mHost.waitFor("the post", 10000, () -> mHost.played().stream().filter(p -> p.startsWith("ACTION_PLAY https://audio-posts.example")).count() == count - 2);
        }
        List<String> titles = new ArrayList<>();
        // Song titles are random, so each becomes "secure song"; Twitter and Shortcast lines keep
        // only their last word.
        for (String audio : heard("audio PRELOAD"))
            titles.add(audio.endsWith("Twitter") || audio.endsWith("Shortcast") ? audio.replaceFirst(".* ", "") : "secure song");
        assertEquals(Arrays.asList("secure song", "secure song", "Twitter", "Twitter", "Twitter", "Shortcast", "secure song"), titles);
        // Bundled sounds play as "res:<id>" and are named by their resource entry; posts become
        // "post".
        List<String> bumpersAndPosts = mHost.played().stream().filter(p -> p.startsWith("ACTION_PLAY res:") || p.startsWith("ACTION_PLAY https://audio-posts.example"))
                .map(p -> p.startsWith("ACTION_PLAY res:") ? mActivity.getResources().getResourceEntryName(Integer.parseInt(p.replace("ACTION_PLAY res:", ""))) : "post")
                .collect(Collectors.toList());
        // After the opening bumper come three posts with tbb_01 between them.
        assertEquals(bumpersAndPosts.toString(), Arrays.asList("post", "tbb_01", "post", "tbb_01", "post"), bumpersAndPosts.subList(1, 6));
        // The opening bumper is either tbi_01 or tbi_02.
        assertTrue(bumpersAndPosts.toString(), bumpersAndPosts.get(0).matches("tbi_0[12]"));
    }

    @Test
    public void aStreamThatCannotPlayIsReportedWithItsUrl() throws Exception
    {
        String missing = "https://media.podcasts.example/live/NONE";
        mRadio = new AudioCoordinator(mActivity, mListener, null, "radio", GENRES, Collections.emptyList(), false, false);
        mRadio.loadStream(new AudioStream("NONE", "No Radio", missing, "", false, false, true), false);

        mHost.waitFor("the error", 10000, () -> heard("error").size() == 1);
        // The line holds reason 404, then the stream's url, then the message.
        assertEquals("error 404 " + missing + " The audio stream is currently unavailable", heard("error").get(0));
    }

    @Test
    @Config(shadows = ReleasedRetriever.class)
    public void aSecureSongIsReadForItsLengthAndOneItCannotReadStillMovesTheRadioOn() throws Exception
    {
        // Every TopicUpdate handed on, null included.
        List<TopicUpdate> next = new ArrayList<>();
        SecureAudio secure = new SecureAudio();
        secure.initialize("radio", new ISecureAudioCallback()
        {
            public void onSecureAudioNext(TopicUpdate topicUpdate) { next.add(topicUpdate); }
            public void onSecureAudioHasContent() { }
            public void onSecureAudioLostContent() { }
        });
        // Reset so only the readers opened in this test are counted.
        ReleasedRetriever.sOpen.set(0);

        // A 12 s song on the server, then one whose file it does not have: each reader is released.
        secure.onAudioResult(secureSong("5001").toString());
        // The server has no file for 5009.
        secure.onAudioResult(secureSong("5009").toString());
        // Both results call back. The unreadable one calls back with null, so the radio still
        // moves on.
        assertEquals(2, next.size());
        // Track length in seconds, read from the 12 s file.
        assertEquals("12", next.get(0).mAudio.getString("track_length"));
        assertNull(next.get(1));
        // Every reader given a source was released, the failing one included.
        assertEquals(0, ReleasedRetriever.sOpen.get());
    }

    @Test
    public void eachHandleKeepsTheIdOfItsLatestPosts() throws Exception
    {
        Preferences.SetSharedPreference(TwitterAudio.TWITTER_USER_HANDLES, new JSONArray()
                .put(new JSONObject().put("handle", "nightskytom").put("id", "7001"))
                .put(new JSONObject().put("handle", "gardenana").put("id", "7002")).toString());

        // One new post from each handle.
        new TwitterAudio().onGetAudioTweetsResult(new JSONObject().put("handles", new JSONArray()
                .put(new JSONObject().put("handle", "nightskytom").put("id", "7101").put("url", "https://" + BackendServer.AUDIO_POSTS_HOST + "/media/8001.wav"))
                .put(new JSONObject().put("handle", "gardenana").put("id", "7102").put("url", "https://" + BackendServer.AUDIO_POSTS_HOST + "/media/8003.wav"))).toString());
        mHost.run(200);
        List<String> ids = new TwitterAudio().getExistingUserHandles().stream().map(h -> h.optString("handle") + " " + h.optString("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList("gardenana 7102", "nightskytom 7101"), ids);
    }

    private static JSONObject secureSong(String audioId) throws Exception
    {
        return new JSONObject().put("audio_id", audioId).put("track_genre", "pop")
                .put("feed", new JSONObject().put("stream_url", "https://" + BackendServer.CLIP_HOST + "/media/" + audioId + ".wav"));
    }

    /**
     * The host's media reader, counting the readers given a source and not yet released.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class ReleasedRetriever extends HostMediaMetadataRetriever
    {
        /**
         * Static because Robolectric creates the shadows itself; the test reads the count through
         * the class.
         */
        static final AtomicInteger sOpen = new AtomicInteger();

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers)
        {
            // Counted before the source opens, so a reader whose source fails still counts and
            // must be released.
            sOpen.incrementAndGet();
            super.setDataSource(uri, headers);
        }

        @Implementation
        protected void release()
        {
            sOpen.decrementAndGet();
        }
    }

    @Test
    public void aStreamsTrackIsReportedBeforeAnythingPlays() throws Exception
    {
        mRadio = new AudioCoordinator(mActivity, mListener, null, "radio", GENRES, Collections.emptyList(), false, false);
        mRadio.loadStream(new AudioStream("KSCI", "Science Radio", KSCI, "", false, false, true), false);

        // The stream's track lookup answers while the radio still waits for something to play.
        List<?> streams = ReflectionHelpers.getField(mRadio, "mStreamAnalyzerWrappers");
        // The analyzer of the only loaded stream.
        StreamAnalyzer analyzer = ReflectionHelpers.getField(streams.get(0), "streamAnalyzer");
        // The track lookup's answer, given directly.
        analyzer.onAudioResult(new JSONObject().put("title", "Blue Orbit").toString());
        // Reported at once, 0 s behind live, before any audio plays.
        assertEquals(Collections.singletonList("audio KSCI " + KSCI + " 0 Blue Orbit"), heard("audio KSCI"));
    }

    private List<String> heard(String prefix)
    {
        // A prefix match: "audio KSCI" takes every line for that feed, whatever follows.
        return mHeard.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }
}
