/*
 * Drives AudioPlayerService by calling onStartCommand with the intents the fragment builds, and
 * watches the local broadcasts it answers with. setUp registers mReceiver for the five
 * notification actions. waitFor takes the first broadcast of an action from mBroadcasts, idling
 * the main looper and sleeping in 10 ms steps so the player's clock and threads move on. Media
 * comes from the local BackendServer; RecordingSocketFactory wraps the default TLS factory so open
 * connections can be counted, and reflection reaches the service's audio sink.
 */
package com.miravo.clip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.landemex.vodacast.ClockedAudioTrack;
import com.miravo.clip.utility.Preferences;

import localserver.BackendServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockedAudioTrack.class)
public class AudioPlayerServiceTest {
    // An 8-second episode on the server (a WAV tone), and one the server does not have.
    private static final String EPISODE_URL = "https://media.podcasts.example/audio/morning-garden-1.wav";
    private static final String MISSING_URL = "https://media.podcasts.example/audio/no-such-episode.wav";
    private static final String OTHER_EPISODE_URL = "https://media.podcasts.example/audio/morning-garden-2.wav";
    // A live station: an endless WAV, sent on a port of its own.
    private static final String LIVE_URL = "https://media.podcasts.example/live/KSCI";

    /**
     * Filled on the main thread by mReceiver and emptied by waitFor, which removes each match so
     * one broadcast is never counted twice.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };
    /**
     * Built fresh for each test; tearDown destroys it so one test's players do not run on into the
     * next.
     */
    private AudioPlayerService mService;

    @Before
    public void setUp() {
        BackendServer.start();
        // What AudioControlFragment listens for.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_POSITION);
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_ERROR);
        filter.addAction(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);
        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(mReceiver, filter);
        // setupService runs onCreate; the tests then drive the service only through
        // onStartCommand.
        mService = Robolectric.setupService(AudioPlayerService.class);
    }

    @After
    public void tearDown() {
        // Destroyed before the receiver is unregistered, so any broadcast sent on destroy still
        // lands in mBroadcasts.
        mService.onDestroy();
        LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(mReceiver);
    }

    @Test
    public void anEpisodePlaysReportsAGrowingPositionAndStops() throws Exception {
        send(AudioPlayerService.ACTION_PLAY, EPISODE_URL);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);

        // Polled as the fragment does, until the player knows the episode's duration.
        Intent position;
        // Position requests repeat until DURATION is above 0, since -1 is the default when the
        // extra is absent and 0 means the length is still unknown.
        do {
            send(AudioPlayerService.ACTION_REQUEST_POSITION, EPISODE_URL);
            position = waitFor(AudioPlayerService.NOTIFICATION_ACTION_POSITION);
        } while (position.getLongExtra(AudioPlayerService.DURATION, -1) <= 0);
        // 8000 ms matches the 8-second tone on the server.
        assertEquals(8000, position.getLongExtra(AudioPlayerService.DURATION, -1));

        long first = position.getLongExtra(AudioPlayerService.POSITION, -1);
        // One second of looper time and wall time passes, so the next position must be larger than
        // the first.
        idle(1000);
        send(AudioPlayerService.ACTION_REQUEST_POSITION, EPISODE_URL);
        long second = waitFor(AudioPlayerService.NOTIFICATION_ACTION_POSITION).getLongExtra(AudioPlayerService.POSITION, -1);
        assertTrue(first + " then " + second, second > first);

        send(AudioPlayerService.ACTION_STOP, EPISODE_URL);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
    }

    @Test
    public void anEpisodeTheServerDoesNotHaveReportsAnError() throws Exception {
        send(AudioPlayerService.ACTION_PLAY, MISSING_URL);
        // ERROR_CODE carries the HTTP status, 404 here; 0 is the default when the extra is
        // missing.
        assertEquals(404, waitFor(AudioPlayerService.NOTIFICATION_ACTION_ERROR).getIntExtra(AudioPlayerService.ERROR_CODE, 0));
    }

    @Test
    public void theTimeShiftedPlayerOutlivesTheEndOfItsSource() throws Exception {
        // The episode stands for a live source that ends: classified in 3 s slices, the first two played from their
        // slice files while it goes on, as StreamAnalyzer asks.
        mService.onStartCommand(intent(AudioPlayerService.ACTION_CLASSIFY, new AudioStream("Podcast", "Eposode", EPISODE_URL, false, true)), 0, 1);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);
        AudioStream slices = new AudioStream("Podcast", "Eposode", EPISODE_URL, false);
        // rangeFrom and rangeThrough select slices 1 to 2, the two awaited above.
        slices.rangeFrom = 1;
        slices.rangeThrough = 2;
        slices.skipFade = true;
        mService.onStartCommand(intent(AudioPlayerService.ACTION_PLAY_CLASSIFICATION_SLICES, slices), 0, 2);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);

        // At the source's end (8 s) the slices still play.
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
        // A position above 0 after the STOPPED broadcast shows that a player still answers
        // position requests.
        send(AudioPlayerService.ACTION_REQUEST_POSITION, EPISODE_URL);
        assertTrue(waitFor(AudioPlayerService.NOTIFICATION_ACTION_POSITION).getLongExtra(AudioPlayerService.POSITION, -1) > 0);
    }

    @Test
    public void aStreamKeepsItsTalkAndLogFlagsThroughItsIntent() throws Exception {
        AudioStream stream = new AudioStream("KSCI", "Science Radio", "https://media.podcasts.example/live/KSCI", "", true, true, true);
        // Round-trips the stream through toJSONString and the JSONObject constructor, the same
        // path the intent's extra takes.
        AudioStream received = new AudioStream(new JSONObject(intent(AudioPlayerService.ACTION_PLAY, stream).getStringExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM)));
        assertTrue(received.talk && received.log);
    }

    @Test
    public void aBundledSoundThatCannotBeOpenedReportsAnError() throws Exception {
        // A res: address with id 0 must end in an ERROR broadcast instead of a hang.
        send(AudioPlayerService.ACTION_PLAY, "res:0");
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_ERROR);
    }

    @Test
    public void aLiveStreamPlaysOnTheOneConnectionOfItsPlayer() throws Exception {
        // Each TLS connection the app opens is kept, to see which are still open; the live station's port is not 443.
        List<Socket> sockets = new CopyOnWriteArrayList<>();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Installed as the default, so every HTTPS connection opened in the test goes through it;
        // the finally block puts the original back.
        HttpsURLConnection.setDefaultSSLSocketFactory(new RecordingSocketFactory(factory, sockets));
        try {
            send(AudioPlayerService.ACTION_PLAY, LIVE_URL);
            waitFor(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);
            Intent position;
            do {
                send(AudioPlayerService.ACTION_REQUEST_POSITION, LIVE_URL);
                position = waitFor(AudioPlayerService.NOTIFICATION_ACTION_POSITION);
            } while (position.getLongExtra(AudioPlayerService.POSITION, -1) <= 0);

            // Counts open sockets whose port is not 443: exactly one means the live stream plays
            // over a single connection.
            assertEquals(1, sockets.stream().filter(socket -> socket.getPort() != 443 && !socket.isClosed()).count());
            send(AudioPlayerService.ACTION_STOP, LIVE_URL);
            waitFor(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }
    }

    @Test
    public void twoClassifiedStreamsStopWhenTheServiceIsDestroyed() throws Exception {
        mService.onStartCommand(intent(AudioPlayerService.ACTION_CLASSIFY, new AudioStream("Podcast", "Eposode", EPISODE_URL, false, true)), 0, 1);
        // Two streams are classified at once, each with its own start id.
        mService.onStartCommand(intent(AudioPlayerService.ACTION_CLASSIFY, new AudioStream("Podcast", "Eposode", OTHER_EPISODE_URL, false, true)), 0, 2);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);

        // onDestroy must send one STOPPED broadcast for each of the two streams.
        mService.onDestroy();
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
    }

    @Test
    public void aSliceStartsAgainWhenTheSoundOutputIsFlushed() throws Exception {
        // A classified stream's sink, fed 8 kHz mono; a seek flushes it one second into a 3-second slice.
        TeeAudioProcessor.AudioBufferSink sink = ReflectionHelpers.callInstanceMethod(mService, "createAudioBufferSink",
                ReflectionHelpers.ClassParameter.from(AudioStream.class, new AudioStream("Podcast", "Eposode", EPISODE_URL, false, true)));
        // 8000 Hz mono at 16 bits is 2 bytes per sample, so 16000 bytes make one second.
        sink.flush(8000, 1, C.ENCODING_PCM_16BIT);
        sink.handleBuffer(ByteBuffer.allocate(2 * 8000));
        // One second (16000 bytes), then a flush, then two seconds (32000 bytes): counted from the
        // start this would reach 3 s and classify, so no broadcast means the flush restarted the
        // slice.
        sink.flush(8000, 1, C.ENCODING_PCM_16BIT);
        sink.handleBuffer(ByteBuffer.allocate(2 * 2 * 8000));
        idle(100);
        assertTrue(mBroadcasts.toString(), mBroadcasts.isEmpty());

        // One more second brings the restarted slice to 3 s, and a CLASSIFICATION broadcast
        // follows.
        sink.handleBuffer(ByteBuffer.allocate(2 * 8000));
        waitFor(AudioPlayerService.NOTIFICATION_ACTION_CLASSIFICATION);
    }

    @Test
    public void aSampleIsClearedWhileTheNextSlicesAreAppended() throws Exception {
        // The player's thread clears a classified sample while the analyzer, on the main thread, appends slices.
        String feed = "https://media.podcasts.example/live/CLEAR";
        // 1000 slices exist before the race starts, so ClearSample has data to clear from its
        // first call.
        for (int s = 1; s <= 1000; s++)
            AudioClassificationModel.AppendType(feed, s, new float[1], null, null, null, null);
        // The second thread appends 4000 more slices while the test thread keeps clearing sample
        // 5001, so the two calls overlap in time.
        Thread analyzer = new Thread(() -> {
            for (int s = 1001; s <= 5000; s++)
                AudioClassificationModel.AppendType(feed, s, new float[1], null, null, null, null);
        });
        try {
            analyzer.start();
            while (analyzer.isAlive())
                AudioClassificationModel.ClearSample(feed, 5001);
        } finally {
            // Joined before ClearType, so the appender has finished before the feed's data is
            // removed.
            analyzer.join();
            AudioClassificationModel.ClearType(feed);
        }
    }

    /**
     * The intent as AudioControlFragment builds it.
     */
    private void send(String action, String url) {
        // Every request uses speed 1 and skipFade, and start id 1.
        AudioStream audioStream = new AudioStream("Podcast", "Eposode", url, false);
        audioStream.playbackSpeed = 1.0f;
        audioStream.skipFade = true;
        mService.onStartCommand(intent(action, audioStream), 0, 1);
    }

    private static Intent intent(String action, AudioStream audioStream) {
        // The stream travels as JSON in a single extra, which the service parses back.
        return new Intent(Preferences.GetContext(), AudioPlayerService.class)
                .setAction(action)
                .putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());
    }

    /**
     * Runs the main looper, and the clock the player goes by, until the broadcast comes.
     */
    private Intent waitFor(String action) throws Exception {
        // 2000 rounds of 10 ms give about 20 s of looper time before failing, and at least as much
        // wall time.
        for (int i = 0; i < 2000; i++) {
            for (Intent intent : mBroadcasts) {
                if (intent.getAction().equals(action)) {
                    // The return comes straight after the removal, so the loop never continues
                    // over the changed list.
                    mBroadcasts.remove(intent);
                    return intent;
                }
            }
            idle(10);
        }
        // The failure message lists the broadcasts that did arrive.
        fail("No " + action + " in " + mBroadcasts);
        return null;
    }

    /**
     * The default factory, keeping each socket it layers TLS on.
     */
    private static final class RecordingSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory mFactory;
        private final List<Socket> mSockets;

        RecordingSocketFactory(SSLSocketFactory factory, List<Socket> sockets) {
            mFactory = factory;
            mSockets = sockets;
        }

        /**
         * Adds each created socket to the shared list and hands it back unchanged.
         */
        private Socket record(Socket socket) {
            mSockets.add(socket);
            return socket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws java.io.IOException {
            return record(mFactory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws java.io.IOException {
            return record(mFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws java.io.IOException {
            return record(mFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws java.io.IOException {
            return record(mFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws java.io.IOException {
            return record(mFactory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mFactory.getSupportedCipherSuites();
        }
    }

    /**
     * Each 10 ms step advances the main looper's clock and also sleeps, so background threads get
     * real time as well; 1000 ms makes 100 steps.
     */
    private void idle(long milliseconds) throws Exception {
        for (long t = 0; t < milliseconds; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
