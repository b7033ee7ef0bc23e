/*
 * Tests FirebaseMessagingServiceImpl under Robolectric. Each test starts the local BackendServer,
 * builds the service as the host would and hands it RemoteMessage instances, then polls with
 * HostLoop.waitFor until the asynchronous work settles. Data messages are judged by what they
 * leave behind: cached and queued episodes read back through PodcastStateManager, request counts
 * on the shadowed DownloadManager, and NotificationActivity starts drained from the shadow
 * application. subscribe stores the per-podcast settings that decide queueing, and sections reads
 * the Library list's view types. The notification and token tests follow a message on into
 * NotificationActivity, MainActivity and FireBaseAdapter.
 */
package com.landemex.vodacast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.landemex.vodacast.HostDownloadManager;
import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.activity.NotificationActivity;
import com.landemex.vodacast.adapter.FireBaseAdapter;
import com.landemex.vodacast.fragment.LibraryFragment;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import localserver.BackendServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages as the host delivers them: to the service declared in the manifest, started by the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class FirebaseMessagingServiceImplTest
{
    /**
     * Key under which a cached episode's JSON holds its title, read from GetCachedEpisode's result
     * in the first test.
     */
    private static final String EPISODE_TITLE = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_TITLE";

    @Before
    public void setUp()
    {
        // Every test reaches the server through the service, so the local backend is started
        // before anything else runs.
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
    }

    @Test
    public void aDataMessageCachesQueuesDownloadsAndNotifiesAndTheLibraryRefreshes() throws Exception
    {
        // Subscribed with queueFront false, so the new episodes are expected at the end of the
        // queue.
        subscribe("101", false);
        // The extra opens MainActivity on the Library page, whose episodes list is watched for the
        // rest of the test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("selected_item_id", R.id.navigation_library)).setup().get();
        // Two seconds of host time let the Library load; at that point its list must not show view
        // type 2, which only appears once the queue is shown below.
        HostLoop.run(2000);
        RecyclerView library = main.findViewById(R.id.episodes_state_list);
        assertFalse(sections(library).contains(2));

        // The episode ids arrive as one comma-separated string with a space after the comma, in
        // the order 1003 then 1002.
        service().onMessageReceived(new RemoteMessage(Map.of("podcast_id", "101", "episode_ids", "1003, 1002"), null, null));

        // Both episodes come from the server, are cached and queued, their downloads are enqueued and each is notified.
        HostLoop.waitFor("two queued episodes", 30000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 2);
        // Episode 1003 of podcast 101 is cached under the key morning-garden-3, so the title from
        // the server is read back by that key.
        assertEquals("Watering in summer", PodcastStateManager.GetCachedEpisode("morning-garden-3").getString(EPISODE_TITLE));
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        HostLoop.waitFor("two downloads", 10000, () -> shadowOf(downloads).getRequestCount() == 2);
        List<String> notified = new ArrayList<>();
        // Drains every recorded activity start; getNextStartedActivity returns null once none are
        // left, which ends the loop, and starts of other activities are skipped.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            if (NotificationActivity.class.getName().equals(started.getComponent().getClassName()))
            {
                assertEquals("New Episode", started.getStringExtra("title"));
                notified.add(started.getStringExtra("message"));
            }
        }
        // One NotificationActivity start is expected per episode; only one of the two message
        // texts is checked by name.
        assertEquals(2, notified.size());
        assertTrue(notified.contains("Composting basics"));

        // Ten seconds later the message is broadcast and the Library shows the queue.
        HostLoop.run(10000);
        // Each poll runs 100 ms of host time, so the broadcast's receiver and the list adapter can
        // update before the list is read again.
        HostLoop.waitFor("the queue in the Library", 10000, () -> {
            HostLoop.run(100);
            return sections(library).contains(2);
        });
    }

    @Test
    public void theSettingsChooseTheQueueEndARepeatIsNotAddedTwiceAndAnUnsubscribedPodcastIsOnlyCached() throws Exception
    {
        // Podcast 101 queues at the end and 102 at the front, so the three messages below build a
        // known order.
        subscribe("101", false);
        subscribe("102", true);
        FirebaseMessagingServiceImpl service = service();

        // Each message waits for the queue to grow before the next is sent, which fixes the order
        // of adding: 1003, then 2003, then 1002.
        service.onMessageReceived(new RemoteMessage(Map.of("podcast_id", "101", "episode_ids", "1003"), null, null));
        HostLoop.waitFor("the first queued episode", 30000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 1);
        service.onMessageReceived(new RemoteMessage(Map.of("podcast_id", "102", "episode_ids", "2003"), null, null));
        HostLoop.waitFor("the second queued episode", 30000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 2);
        service.onMessageReceived(new RemoteMessage(Map.of("podcast_id", "101", "episode_ids", "1002"), null, null));
        HostLoop.waitFor("the third queued episode", 30000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 3);
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        HostLoop.waitFor("three downloads", 30000, () -> shadowOf(downloads).getRequestCount() == 3);
        // A repeat of 1003: the queue must stay at three and no fourth download may be requested,
        // yet a fourth notification is still expected.
        service.onMessageReceived(new RemoteMessage(Map.of("podcast_id", "101", "episode_ids", "1003"), null, null));
        List<Intent> notifications = new ArrayList<>();
        // No starts were drained earlier, so this collects the starts from all four messages; a
        // count of four means the repeat was notified too.
        HostLoop.waitFor("the repeat's notification", 30000, () -> {
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                notifications.add(started);
            return notifications.size() == 4;
        });
        // Podcast 103 has no subscription stored, so its episode must be cached but not queued,
        // downloaded or notified.
        service.onMessageReceived(new RemoteMessage(Map.of("podcast_id", "103", "episode_ids", "3003"), null, null));
        HostLoop.waitFor("the unsubscribed podcast's episode", 30000, () -> PodcastStateManager.GetCachedEpisode("kitchen-science-3") != null);
        // A short run gives any late queueing or notification time to happen before the final
        // counts are taken.
        HostLoop.run(100);

        // Expected order traced: 1003 at the end gives [morning-garden-3]; 2003 at the front gives
        // [night-sky-3, morning-garden-3]; 1002 at the end then appends morning-garden-2.
        JSONArray queue = PodcastStateManager.GetQueuedEpisodes();
        assertEquals(3, queue.length());
        assertEquals("night-sky-3", PodcastStateManager.GetEpisodeKey(queue.getJSONObject(0)));
        assertEquals("morning-garden-3", PodcastStateManager.GetEpisodeKey(queue.getJSONObject(1)));
        assertEquals("morning-garden-2", PodcastStateManager.GetEpisodeKey(queue.getJSONObject(2)));
        assertEquals(3, shadowOf(downloads).getRequestCount());
        // Null means there was no activity start after the four collected, so podcast 103 produced
        // no notification.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void expiredPushedEpisodesOfAPodcastNeverOpenedAreCleanedUpWhenTheAppIsLeft() throws Exception
    {
        // No subscription is stored for podcast 103, so these two episodes are only cached.
        service().onMessageReceived(new RemoteMessage(Map.of("podcast_id", "103", "episode_ids", "3003, 3002"), null, null));
        HostLoop.waitFor("the cached episodes", 30000, () -> PodcastStateManager.GetCachedEpisode("kitchen-science-3") != null && PodcastStateManager.GetCachedEpisode("kitchen-science-2") != null);

        // Forty days later the app is opened and left: its audio control's detach cleans the cache up.
        MainActivity.GetApplicationDatabase().getOpenHelper().getWritableDatabase().execSQL("UPDATE episodes SET episode_updated = ?", new Object[]{System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)});
        // setup and destroy run in one chain, so leaving the app is what must remove the episodes,
        // after the line above backdated episode_updated on every row.
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("selected_item_id", R.id.navigation_library)).setup().destroy();

        // Both keys must come back null; the wait allows the cleanup to finish after destroy
        // returns.
        HostLoop.waitFor("both episodes removed", 10000, () -> PodcastStateManager.GetCachedEpisode("kitchen-science-3") == null && PodcastStateManager.GetCachedEpisode("kitchen-science-2") == null);
    }

    @Test
    public void aNotificationMessageIsPostedAndATapOpensTheApp() throws Exception
    {
        // A null data map with a title and a body sends the message down the notification path
        // instead of the data path.
        service().onMessageReceived(new RemoteMessage(null, "News", "A new season starts today"));

        // The service hands the message to NotificationActivity, which posts it and finishes.
        Intent receive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Nothing has been drained before this point, so NotificationActivity must be the first
        // activity started.
        assertEquals(NotificationActivity.class.getName(), receive.getComponent().getClassName());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, receive).setup().get();
        // isFinishing is true right after setup, so the activity closed itself once it had posted.
        assertTrue(activity.isFinishing());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("News", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("A new season starts today", shadowOf(posted.get(0)).getContentText().toString());

        // A tap sends the notification's intent back to NotificationActivity, which opens MainActivity.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Building NotificationActivity with the saved intent replays the tap without sending a
        // real PendingIntent.
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launch must carry getConfig set to true; the false default would make the assertion
        // fail if the extra were missing.
        assertTrue(launch.getBooleanExtra("getConfig", false));
        // With the app closed, the main screen opens on a page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The fragment container is polled until it holds a LibraryFragment, the page the launch
        // opens.
        HostLoop.waitFor("the Library page", 10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LibraryFragment);
    }

    @Test
    public void aNewTokenUpdatesTheRegisteredDevice() throws Exception
    {
        List<Boolean> registered = new ArrayList<>();
        // register runs first so there is a registered device to update; the Boolean passed to the
        // callback is only collected, and its value is never checked.
        new FireBaseAdapter(registered::add).register();
        HostLoop.waitFor("the registration", 30000, () -> !registered.isEmpty());

        // Called directly on the service, the way the host calls it after a token refresh.
        service().onNewToken("token-after-refresh");

        // The new token must end up both as the stored registration id and in the backend's device
        // record, keyed by Preferences.GetDeviceId.
        HostLoop.waitFor("the updated device", 30000, () -> "token-after-refresh".equals(FireBaseAdapter.GetRegistrationId()));
        assertEquals("token-after-refresh", BackendServer.device(Preferences.GetDeviceId()).getString("registration_token"));
    }

    /** The service as the host starts it for a message. */
    private static FirebaseMessagingServiceImpl service()
    {
        // create runs onCreate but sends no start command; the tests call onMessageReceived or
        // onNewToken themselves.
        return Robolectric.buildService(FirebaseMessagingServiceImpl.class).create().get();
    }

    /** What subscribing and the settings sheet store: downloads, queue and notifications on. */
    private static void subscribe(String podcastId, boolean queueFront)
    {
        // autoQueueFront is the only field the tests vary; every other flag is on, so messages are
        // queued, downloaded and notified.
        PodcastSubscriptionSettings settings = new PodcastSubscriptionSettings(podcastId);
        settings.subscribed = true;
        settings.playbackSpeed = 1f;
        settings.autoDownload = true;
        settings.autoQueue = true;
        settings.autoQueueFront = queueFront;
        settings.downloadNotifications = true;
        PodcastStateManager.SetPodcastSubscription(settings);
    }

    /** The section types the Library's episodes card shows. */
    private static List<Integer> sections(RecyclerView list)
    {
        List<Integer> types = new ArrayList<>();
        // The adapter null check sits in the loop condition, so a list with no adapter yet yields
        // an empty result instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            types.add(list.getAdapter().getItemViewType(i));
        return types;
    }
}
