/*
 * Drives an auto-download end to end: a subscription with auto-download on is saved, a push
 * message naming podcast 101 and episode 1003 is handed to the messaging service, and the test
 * then plays the host's DownloadManager part. It reads the single queued request, fetches the file
 * from the request's URI into its destination, marks it successful and broadcasts completion. A
 * new MainActivity opens on the Library, where the downloads section is found by view type and
 * bound to check its count. A touch on the play button must then start the audio service with the
 * local file's URI as the stream.
 */
package com.landemex.vodacast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.landemex.vodacast.HostDownloadManager;
import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.analytics.utility.remote.model.task.EventTask;
import com.miravo.clip.audio.AudioPlayerService;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * An auto-download from a push message, completed by the host's DownloadManager, then seen in the Library and played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class EpisodeDownloadTest
{
    /**
     * The URL the push's episode must be downloaded from; checked against the request's URI and
     * used as the key for the shown download size.
     */
    private static final String EPISODE_URL = "https://media.podcasts.example/audio/morning-garden-3.wav";

    @Before
    public void setUp()
    {
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
    }

    @Test
    public void aCompletedDownloadShowsInTheLibraryAndPlaysFromItsLocalFile() throws Exception
    {
        PodcastSubscriptionSettings settings = new PodcastSubscriptionSettings("101");
        settings.subscribed = true;
        settings.autoDownload = true;
        // The push below names podcast 101, so the settings saved under that id are the ones the
        // message handling reads.
        PodcastStateManager.SetPodcastSubscription(settings);
        // The service is created and handed the message directly, as the system would on a push;
        // only the data map is given.
        Robolectric.buildService(FirebaseMessagingServiceImpl.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("podcast_id", "101", "episode_ids", "1003"), null, null));

        // The host's DownloadManager gets the request; as the host, fetch the file to its destination and report it done.
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is expected; a duplicate request would keep this count from matching
        // and time out.
        HostLoop.waitFor("the download request", 30000, () -> shadowOf(manager).getRequestCount() == 1);
        long id;
        // The query has no filter, so the first row is the one request counted above.
        try (Cursor cursor = manager.query(new DownloadManager.Query()))
        {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        // This wait comes before the file is fetched, so the event has to be recorded when the
        // request is made, not when it completes.
        HostLoop.waitFor("the download event", 10000, () -> Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, "").contains("episode_downloaded"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(Uri.parse(EPISODE_URL), request.getUri());
        // The destination is a file URI; the same file is later compared, as Uri.fromFile, with
        // the stream the player gets.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream())
        {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // Total size and bytes so far both equal the file's length, and the status is set before
        // the broadcast, so whatever the app queries on completion reads a finished download.
        request.setTotalSize(file.length());
        request.setBytesSoFar(file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // The Library's episodes card has a downloads section with the episode.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("selected_item_id", R.id.navigation_library)).setup().get();
        RecyclerView library = main.findViewById(R.id.episodes_state_list);
        // The Library's sections arrive later, so each check runs the looper 100 ms first; view
        // type 3 is the downloads section, as its title asserted below shows.
        HostLoop.waitFor("the downloads section", 30000, () -> {
            HostLoop.run(100);
            return section(library, 3) >= 0;
        });
        // A holder is created and bound directly, so the check does not depend on the section
        // being laid out on screen.
        RecyclerView.ViewHolder downloads = library.getAdapter().createViewHolder(library, 3);
        library.getAdapter().bindViewHolder(downloads, section(library, 3));
        assertEquals("Downloads (1)", ((TextView) downloads.itemView.findViewById(R.id.title_bar_text)).getText().toString());
        // One child row, matching the one completed download.
        assertEquals(1, ((ViewGroup) downloads.itemView.findViewById(R.id.content)).getChildCount());
        // The size the episode rows show: 96,044 bytes.
        assertEquals("96K", FileDownloader.GetDownloadSize(PodcastAdapter.EPISODE_URL, EPISODE_URL));

        // The new episode is the one to resume; the play button plays it from the downloaded file.
        View play = main.findViewById(R.id.play_button);
        HostLoop.run(1500);
        assertTrue(play.isEnabled());
        // Only ACTION_DOWN is sent: the service intent is read right after, so the button must act
        // on the touch going down.
        play.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioPlayerService.class.getName(), started.getComponent().getClassName());
        JSONObject stream = new JSONObject(started.getStringExtra("com.miravo.clip.audio.AUDIO_PLAYER_AUDIO_STREAM"));
        // The stream points at the downloaded file, not at EPISODE_URL.
        assertEquals(Uri.fromFile(file).toString(), stream.getString("origional_url"));
    }

    /** The position of the Library episodes card's section of the given type, or -1. */
    private static int section(RecyclerView list, int type)
    {
        // The adapter is checked on each pass; the first position with the type is returned, and
        // -1 (no adapter yet or no such section) lets the wait above keep going.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            if (list.getAdapter().getItemViewType(i) == type)
                return i;
        return -1;
    }
}
