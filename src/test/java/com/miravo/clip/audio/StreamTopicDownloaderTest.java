/*
 * Runs StreamTopicDownloader against the local BackendServer. Its genres, archive cap, waiting,
 * capturing and available counts, and files are static and shared by every instance. The first
 * test follows one topic from CanDownload, through a capture of KSCI's live stream into a WAV
 * file, into the available list, then into the archive when it is offered again, and finally out
 * with DeleteAll. The second test calls onAudioResult by hand with feeds that have no stream it
 * can capture. It then checks that nothing is left waiting. Initialize comes first in each test.
 */
package com.miravo.clip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamTopicDownloaderTest {

    /**
     * Every topic is for KSCI in genre pop. Only the id and the window, in epoch seconds written
     * as strings, vary.
     */
    private static TopicUpdate topic(String audioId, long start, long end) {
        return new TopicUpdate("Clipstream", "confirmation", "KSCI", false, null, String.valueOf(start), null, String.valueOf(end),
                false, "genre", "pop", audioId, null, false, "ksci-pop");
    }

    @Test
    public void aTopicIsRecordedFromItsStationForItsWindowThenListedAvailableAndArchived() throws Exception {
        BackendServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<TopicUpdate> downloaded = new ArrayList<>();
        // Topic windows are in seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;

        // A 1 MB archive cap only: the four concurrent downloads stay.
        StreamTopicDownloader.Initialize(1);
        StreamTopicDownloader.SetGenres(new String[]{"pop"});
        // KSCI's song on the server, on air now for 1 s; the capture adds 15 s of padding.
        TopicUpdate song = topic("5001", now, now + 1);
        // The genre pop is set and id 5001 is not yet known, so this topic is accepted.
        assertTrue(StreamTopicDownloader.CanDownload(song, false));
        // The callback records each finished topic so the later wait can see it.
        new StreamTopicDownloader(activity, song, new StreamTopicDownloader.IDownloaderCallback() {
            @Override public void onConfirmedTopicDownloaded(TopicUpdate topicUpdate) { downloaded.add(topicUpdate); }
            @Override public void onConfirmedTopicDownloadCancelled(TopicUpdate topicUpdate) { }
        });
        // While it records, another topic may still be downloaded.
        HostLoop.waitFor("the capture", 5000, () -> StreamTopicDownloader.GetState().equals("Waiting: 0 Capturing: 1 Available: 0"));
        // A different id is still accepted while one capture is running.
        assertTrue(StreamTopicDownloader.CanDownload(topic("5002", now, now + 1), false));

        // The 40 s bound leaves room for the capture of about 16 s to finish.
        HostLoop.waitFor("the recorded topic", 40000, () -> !downloaded.isEmpty());
        // 16 s of the live stream's WAV, from its header on, at the header's byte rate.
        byte[] header = new byte[44];
        // GetFile gives the path that the capture wrote. Reading 44 bytes is enough to get the
        // standard WAV header.
        try (InputStream in = new FileInputStream(StreamTopicDownloader.GetFile("5001"))) {
            assertEquals(44, in.read(header));
        }
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        // The bytes after the 44-byte header, divided by the little-endian byte rate at offset 28,
        // give the duration. At 176400 bytes/s, 2822400 bytes is 16 s. That matches the 1 s window
        // plus 15 s of padding, with slack either side.
        double seconds = (StreamTopicDownloader.GetFile("5001").length() - 44) / (double) ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertTrue(String.valueOf(seconds), seconds > 15 && seconds < 18);
        assertTrue(StreamTopicDownloader.GetFile("5001").getPath().contains("private/audio"));
        TopicUpdate available = StreamTopicDownloader.Get("5001", false);
        assertEquals("Blue Orbit", available.mAudio.getString("song_detail_track_name"));
        // The stream URL is replaced by the local file, so the entry can play offline.
        assertEquals("file://" + StreamTopicDownloader.GetFile("5001").getPath(), available.mAudio.getJSONObject("feed").getString("file_url"));
        assertEquals("Waiting: 0 Capturing: 0 Available: 1", StreamTopicDownloader.GetState());

        // Offered again, it is not downloaded twice but moved to the archive, with its details.
        assertFalse(StreamTopicDownloader.CanDownload(topic("5001", now, now + 1), false));
        // Passing false looks in the available list. Passing true looks in the archive.
        assertNull(StreamTopicDownloader.Get("5001", false));
        assertTrue(StreamTopicDownloader.Archived("5001"));
        assertEquals(available.toJSON().toString(), StreamTopicDownloader.Get("5001", true).toJSON().toString());
        // Offered once more, the archived entry keeps them.
        assertFalse(StreamTopicDownloader.CanDownload(topic("5001", now, now + 1), false));
        assertEquals(available.toJSON().toString(), StreamTopicDownloader.Get("5001", true).toJSON().toString());

        StreamTopicDownloader.DeleteAll();
        // DeleteAll is given a second of the host loop before the checks.
        HostLoop.run(1000);
        assertFalse(StreamTopicDownloader.GetFile("5001").exists());
        assertNull(StreamTopicDownloader.Get("5001", true));
    }

    @Test
    public void aRecordWithNoStreamToCaptureLeavesNoWaitingDownload() throws Exception {
        BackendServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis() / 1000;
        StreamTopicDownloader.Initialize(1);

        // Records with an HLS stream and with none: nothing is captured, and the songs may be offered again.
        StreamTopicDownloader hls = new StreamTopicDownloader(activity, topic("5002", now, now + 1), null);
        // An HLS playlist URL, which these checks show is not captured.
        hls.onAudioResult("{\"audio_id\":\"5002\",\"feed\":{\"stream_url\":\"https://media.podcasts.example/live/KSCI.m3u8\"}}");
        StreamTopicDownloader none = new StreamTopicDownloader(activity, topic("5004", now, now + 1), null);
        // A feed with no stream_url at all.
        none.onAudioResult("{\"audio_id\":\"5004\",\"feed\":{}}");
        // Only the prefix is compared, because the available count is static and may hold entries
        // from an earlier test.
        assertTrue(StreamTopicDownloader.GetState(), StreamTopicDownloader.GetState().startsWith("Waiting: 0 Capturing: 0"));
        // No waiting entry holds id 5002, so the song can be offered again.
        assertTrue(StreamTopicDownloader.CanDownload(topic("5002", now, now + 1), false));
    }
}
