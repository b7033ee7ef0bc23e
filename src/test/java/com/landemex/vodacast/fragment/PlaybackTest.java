package com.landemex.vodacast.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.ClockedAudioTrack;
import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.storage.LibrarySettings;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.EpisodeThumbnailView;
import com.miravo.clip.audio.AudioPlayerService;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The episode card, playback and the timelines, run from MainActivity as a new user does: an episode picked in
 * Discover's catalog from the local server. The host's part: AudioPlayerService runs only when started, so the service
 * intents the app starts are handed to one service instance, as the system would (the app stops the service only after
 * a STOP it has handled, with no player left, so the instance is kept); the sound output plays in time
 * (ClockedAudioTrack). The resume test needs an episode longer than the app's 30 s "complete" margin: Why bread rises.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockedAudioTrack.class)
public class PlaybackTest
{
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private ServiceController<AudioPlayerService> mService;
    /**
     * Start ids handed to onStartCommand, counted up from 1 across the whole test, as the system
     * numbers each start of the service.
     */
    private int mStartId;

    @Before
    public void setUp()
    {
        BackendServer.start();
        // The database and the broadcast manager are kept in static fields; a previous test's instances belong to its
        // own application (and its fragments' receivers).
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The extra opens the activity on the Discover tab, where the catalog is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mMain = mController.get();
    }

    @After
    public void tearDown()
    {
        // The service exists only once the app started it, so a test that never plays leaves this
        // null.
        if (mService != null)
            mService.destroy();
    }

    @Test
    public void theCardPlaysAnEpisodeThePanelSeeksItAndAtItsEndTheQueueGoesOn() throws Exception
    {
        // A queued episode of another podcast, as a push leaves it.
        JSONObject sky = new JSONObject().put("id", 102).put("title", "Night Sky Notes").put("thumbnail_url", "https://media.podcasts.example/images/283593/160.png");
        JSONObject north = new JSONObject().put(PodcastAdapter.EPISODE_GUID, "night-sky-1").put(PodcastAdapter.EPISODE_PODCAST_KEY, "102")
                .put(PodcastAdapter.EPISODE_TITLE, "Finding the north star").put(PodcastAdapter.EPISODE_URL, "https://media.podcasts.example/audio/night-sky-1.wav");
        PodcastStateManager.SetCachedPodcast(sky);
        PodcastStateManager.SetCachedEpisode(north);
        PodcastStateManager.SetEpisodeQueued(north, true);
        // The queue is read back until it holds exactly this episode, so the first episode's end
        // finds it queued.
        waitFor("the queue", 10000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 1);

        // The card shows the episode picked in the catalog.
        View card = openFirstCatalogEpisode();
        assertEquals("Night train", text(card, R.id.episode_title));
        assertEquals("Short Stories Aloud", text(card, R.id.podcast_title));
        assertEquals("Two strangers share a compartment on the last train north.", text(card, R.id.episode_description));
        assertEquals(string(R.string.icon_play), text(card, R.id.play));

        // Play: the card and the mini control show it playing, with its progress; the notification is posted.
        card.findViewById(R.id.play).performClick();
        View control = view(R.id.audio_fragment);
        ProgressBar progress = control.findViewById(R.id.playback_progress);
        waitFor("progress in the mini control", 20000, () -> progress.getProgress() > 0);
        // The maximum is the episode's length in milliseconds: 8000 for the 8 s episode, within
        // 100.
        assertEquals(8000, progress.getMax(), 100);
        assertEquals(string(R.string.icon_pause), text(card, R.id.play));
        assertEquals(View.VISIBLE, card.findViewById(R.id.timeline).getVisibility());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) control.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        // The first notification posted in this test is playback's.
        Notification notification = shadowOf((NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Short Stories Aloud", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Night train", notification.extras.getString(Notification.EXTRA_TEXT));

        // The player panel, brought up from the bar: restart, the seek bar, -15 s and to-end move the position.
        AudioPlayerFragment panel = (AudioPlayerFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.audio_player_fragment);
        SeekBar seekBar = panel.requireView().findViewById(R.id.duration_seek_bar);
        // Two seconds in, a drop below 1.5 s can come only from the restart and not from the start
        // of playback.
        waitFor("two seconds played", 10000, () -> seekBar.getProgress() >= 2000);
        mMain.findViewById(R.id.bottom_app_bar).performClick();
        assertTrue(panel.isShowing() && seekBar.isEnabled());
        press(panel.requireView().findViewById(R.id.rewind));
        waitFor("the restart", 5000, () -> seekBar.getProgress() < 1500);
        // setProgress reports the change as not from the user, so the panel's listener is called
        // as a drag calls it, with fromUser true.
        seekBar.setProgress(5000);
        panel.onProgressChanged(seekBar, 5000, true);
        waitFor("the seek bar's position", 5000, () -> seekBar.getProgress() >= 5000);
        panel.requireView().findViewById(R.id.back_15_layout).performClick();
        // 5 s minus 15 s is before the start, so the position lands at 0 and shows below 1.5 s.
        waitFor("fifteen seconds back", 5000, () -> seekBar.getProgress() < 1500);
        press(panel.requireView().findViewById(R.id.forward));
        // 7900 is within the last 100 ms of the 8000 ms episode.
        waitFor("the end", 5000, () -> seekBar.getProgress() >= 7900);

        // At its end the episode is archived and the queued one starts.
        TextView title = panel.requireView().findViewById(R.id.episode_title);
        // Both the title and a moving position, so the queued episode is playing and not only
        // shown.
        waitFor("the queued episode", 20000, () -> title.getText().toString().equals("Finding the north star") && seekBar.getProgress() > 0);
        // The first episode, by its guid, counts as played once it ended.
        assertTrue(PodcastStateManager.GetEpisodePlayedLive(new JSONObject().put(PodcastAdapter.EPISODE_GUID, "short-stories-3")));
        // The card still shows the first episode, which no longer plays.
        assertEquals(string(R.string.icon_play), text(card, R.id.play));

        // The library's playback speed, set while it plays, is applied: the position runs at twice the clock.
        LibrarySettings settings = PodcastStateManager.GetLibrarySettings();
        settings.playbackSpeed = 2.0f;
        PodcastStateManager.SetLibrarySettings(settings);
        // Each end is taken when the panel's position changes, with the clock's time of that
        // change, so both spans start and stop on an update.
        long[] first = nextPosition(seekBar);
        long[] later;
        // At least 900 ms of clock: over 1000 ms of clock at 2x the position moves about 2000 ms,
        // and 0.3 covers the update steps.
        do
            later = nextPosition(seekBar);
        while (later[1] - first[1] < 900);
        assertEquals(2.0, (later[0] - first[0]) / (double) (later[1] - first[1]), 0.3);

        // Its end leaves the queue empty and playback stopped, though the database deletes its queue row later.
        CountDownLatch busyDatabase = new CountDownLatch(1);
        AsyncTask.execute(() -> { try { busyDatabase.await(); } catch (InterruptedException ignored) { } });
        try
        {
            waitFor("the stop", 10000, () -> seekBar.getVisibility() != View.VISIBLE);
            long stoppedAt = SystemClock.uptimeMillis();
            // For two seconds after the stop, with the queue row not yet deleted, the seek bar
            // must stay hidden; the wait ends early if it shows again, and the assert below then
            // fails.
            waitFor("two seconds stopped", 10000, () -> SystemClock.uptimeMillis() - stoppedAt > 2000 || seekBar.getVisibility() == View.VISIBLE);
        }
        finally
        {
            // Opened in finally, so a failed wait does not leave the serial executor blocked for
            // the tests that follow.
            busyDatabase.countDown();
        }
        assertTrue(seekBar.getVisibility() != View.VISIBLE);
        // Once the executor runs again, the queue row goes.
        waitFor("the empty queue", 5000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 0);

        // The card's podcast link opens the podcast's page.
        card.findViewById(R.id.podcast_title).performClick();
        waitFor("the podcast page", 5000, () -> current() instanceof PodcastFragment);
        // The card's podcast is handed to the page as a JSON string under "podcast"; its id here
        // is 104.
        assertEquals(104, new JSONObject(current().requireArguments().getString("podcast")).getInt("id"));
    }

    @Test
    public void aStoppedEpisodeResumesWhereItStoppedAtItsPodcastsSpeed() throws Exception
    {
        // Kitchen Science plays at 1.5 times, as its subscription settings say.
        PodcastSubscriptionSettings subscription = new PodcastSubscriptionSettings("103");
        subscription.subscribed = true;
        // Subscription settings are keyed by the podcast id as a string, "103" here.
        subscription.playbackSpeed = 1.5f;
        PodcastStateManager.SetPodcastSubscription(subscription);

        // Why bread rises (45 s) plays from the card, at the podcast's speed.
        View card = openCatalogEpisode("Why bread rises");
        card.findViewById(R.id.play).performClick();
        AudioPlayerFragment panel = (AudioPlayerFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.audio_player_fragment);
        SeekBar seekBar = panel.requireView().findViewById(R.id.duration_seek_bar);
        long[] first = nextPosition(seekBar);
        long[] later;
        do
            later = nextPosition(seekBar);
        while (later[1] - first[1] < 900 || later[0] < 6000);
        // At 1.5x, 1000 ms of clock moves the position about 1500 ms.
        assertEquals(1.5, (later[0] - first[0]) / (double) (later[1] - first[1]), 0.25);

        // A stop in the mini control keeps the position: the control and the card show it.
        View control = view(R.id.audio_fragment);
        // While the episode plays, the mini control's button stops it.
        press(control.findViewById(R.id.play_button));
        waitFor("the stop", 5000, () -> text(card, R.id.play).equals(string(R.string.icon_continue_listening)));
        ProgressBar progress = control.findViewById(R.id.playback_progress);
        int stoppedAt = progress.getProgress();
        // 45 s leaves 15 s before the 30 s margin, so a stop at 6 s keeps its position.
        assertEquals(45000, progress.getMax(), 100);
        assertTrue(stoppedAt >= 6000);

        // A later play in the mini control resumes it 3 s before that position.
        HostLoop.run(2000);
        press(control.findViewById(R.id.play_button));
        waitFor("the resumed episode", 20000, () -> text(card, R.id.play).equals(string(R.string.icon_pause)));
        long[] resumed = nextPosition(seekBar);
        // Allowed: from 3 s before the stop to 1.5 s after it, for playback before the first new
        // position shows; a stop at 7000 ms accepts 4000 to 8499 ms.
        assertTrue(resumed[0] + " after a stop at " + stoppedAt, resumed[0] >= stoppedAt - 3000 && resumed[0] < stoppedAt + 1500);

        // +30 s in the player panel.
        mMain.findViewById(R.id.bottom_app_bar).performClick();
        panel.requireView().findViewById(R.id.forward_30_layout).performClick();
        waitFor("thirty seconds on", 5000, () -> seekBar.getProgress() >= resumed[0] + 30000);
    }

    @Test
    public void theTimelineShowsTheDescriptionOrTheServersTimelineThatFollowsPlaybackAndOpensItsItems() throws Exception
    {
        // Without a timeline on the server, the card's timeline button opens the static card with the description.
        View card = openFirstCatalogEpisode();
        card.findViewById(R.id.play).performClick();
        waitFor("the episode playing", 20000, () -> card.findViewById(R.id.timeline).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.timeline).performClick();
        View staticCard = mMain.findViewById(R.id.static_timeline_card);
        // A card's tag is 1 once it is up; every card wait here reads it so.
        waitFor("the static timeline", 5000, () -> Integer.valueOf(1).equals(staticCard.getTag()));
        assertEquals("Night train", text(staticCard, R.id.episode_title));
        assertEquals("Two strangers share a compartment on the last train north.", text(staticCard, R.id.episode_description));
        mMain.onBackPressed();
        press(view(R.id.audio_fragment).findViewById(R.id.play_button));
        // Stopped, so the next episode plays alone.
        waitFor("the stop", 5000, () -> text(card, R.id.play).equals(string(R.string.icon_play)));

        // With one (Tomatoes from seed), the dynamic card shows the server's timeline page.
        openCatalogEpisode("Tomatoes from seed").findViewById(R.id.play).performClick();
        // Both the button and the audio control's timeline must be there before the tap.
        waitFor("the timeline", 20000, () -> mMain.getAudioControl().hasTimeline() && card.findViewById(R.id.timeline).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.timeline).performClick();
        View dynamicCard = mMain.findViewById(R.id.dynamic_timeline_card);
        waitFor("the dynamic timeline", 5000, () -> Integer.valueOf(1).equals(dynamicCard.getTag()));
        WebView page = dynamicCard.findViewById(R.id.webview);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("href=\"timeline://id=3\"") && html.contains("EN.WIKIPEDIA.ORG") && html.contains("More about the tomato plant"));

        // With sync on, the page scrolls to the item of the playing second (items at 0, 3 and 6 s).
        waitFor("the page following playback", 10000, () -> "javascript:document.getElementById('timelineItem3').scrollIntoView();".equals(shadowOf(page).getLastLoadedUrl()));
        waitFor("the page following playback to the last item", 10000, () -> "javascript:document.getElementById('timelineItem6').scrollIntoView();".equals(shadowOf(page).getLastLoadedUrl()));

        // A tap on a timeline link: the page's client opens the item's detail card.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("timeline://id=3"));
        View detailCard = mMain.findViewById(R.id.dynamic_timeline_detail_card);
        assertEquals(1, detailCard.getTag());
        assertEquals("Link: en.wikipedia.org", text(detailCard, R.id.title));
        assertTrue(text(detailCard, R.id.item_description).startsWith("More about the tomato plant"));

        // An item of another media type shows its own description, and neither the title nor the link of the one before.
        mMain.setTimelineItem(new JSONObject().put("start_seconds", "9").put("media_type", "video").put("description", "Pricking out the seedlings"));
        assertEquals("", text(detailCard, R.id.title));
        assertEquals("Pricking out the seedlings", text(detailCard, R.id.item_description));
        assertEquals(View.GONE, detailCard.findViewById(R.id.link).getVisibility());
    }

    @Test
    public void anEpisodeStartedWhileAnotherPlaysHoldsTheAudioFocusOnceItTakesOver() throws Exception
    {
        View card = openFirstCatalogEpisode();
        card.findViewById(R.id.play).performClick();
        waitFor("the first episode playing", 20000, () -> text(card, R.id.play).equals(string(R.string.icon_pause)));

        // The second is held until the first one's stream stops, when the focus is given up for the first.
        openCatalogEpisode("Why bread rises").findViewById(R.id.play).performClick();
        ShadowAudioManager audio = shadowOf((AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE));
        // Cleared so the assertion sees only a request made after the second play, not the first
        // episode's.
        ReflectionHelpers.setField(audio, "lastAudioFocusRequest", null);
        waitFor("the second episode playing", 20000, () -> text(card, R.id.play).equals(string(R.string.icon_pause)));
        assertTrue(audio.getLastAudioFocusRequest() != null);
        assertSame(mMain.getAudioControl(), audio.getLastAudioFocusRequest().listener);
    }

    @Test
    public void thePanelsPendingHideIsDroppedWhenTheActivityGoesAway() throws Exception
    {
        // A tap brings the panel up, which hides itself a moment later; the activity goes first (a rotation, a back).
        mMain.findViewById(R.id.bottom_app_bar).performClick();
        AudioPlayerFragment panel = (AudioPlayerFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.audio_player_fragment);
        assertTrue(panel.isShowing());
        // The panel's hide is still pending when the activity is destroyed.
        mController.pause().stop().destroy();
        // The clock passes the hide's time; the test passes if nothing then acts on the destroyed
        // activity and throws.
        HostLoop.run(3000);
    }

    @Test
    public void theStaticCardShowsAWholeHtmlDescriptionAndKeepsThePlayerUpWhileScrollingUp() throws Exception
    {
        TimelineStaticFragment timeline = (TimelineStaticFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.timeline_static_fragment);
        JSONObject podcast = new JSONObject().put("id", 103).put("title", "Kitchen Science");

        // An HTML description with a percent sign and a hash is given to the page whole (as a data: URL it would end at the hash).
        String html = "<p>Bake at 100% hydration, then see step #2.</p>";
        timeline.onPodcastPlaying(podcast, new JSONObject().put(PodcastAdapter.EPISODE_TITLE, "Wet dough").put(PodcastAdapter.EPISODE_DESCRIPTION, html));
        WebView page = timeline.requireView().findViewById(R.id.episode_webview_description);
        // Equal to the whole string, so the text after the percent sign and the hash reached the
        // page.
        assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);

        // A long plain description: scrolling down hides the player, and it stays up through each step of a scroll up.
        StringBuilder text = new StringBuilder();
        // 200 lines make the text taller than the scroll view, so a scroll to 100 is not cut
        // short.
        for (int line = 0; line < 200; line++)
            text.append("Line ").append(line).append(" of the notes on bread. ");
        timeline.onPodcastPlaying(podcast, new JSONObject().put(PodcastAdapter.EPISODE_TITLE, "Wet dough").put(PodcastAdapter.EPISODE_DESCRIPTION, text.toString()));
        mMain.showStaticTimelineCard();
        // Lets the card come up and lay out before scrolling.
        HostLoop.run(1000);
        ScrollView scroll = timeline.requireView().findViewById(R.id.scroll_view);
        View player = timeline.requireView().findViewById(R.id.audio_player_fragment_view);
        scroll.scrollTo(0, 100);
        HostLoop.run(1000);
        assertEquals(100, scroll.getScrollY());
        assertEquals(0f, player.getAlpha(), 0f);
        // Up from 100 in two steps, 60 then 20; the player is fully shown after each.
        for (int y : new int[] { 60, 20 })
        {
            scroll.scrollTo(0, y);
            HostLoop.run(1000);
            assertEquals(1f, player.getAlpha(), 0f);
        }
    }

    /** The request a WebView hands its client for a tapped link. */
    private static WebResourceRequest request(String url)
    {
        // Answers as a tap on a link in the page: main frame, with a gesture, no redirect.
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The next position the panel shows, with the clock's time when it came. */
    private long[] nextPosition(SeekBar seekBar) throws InterruptedException
    {
        // Index 0 of the result is the position in milliseconds, index 1 the uptime at which it
        // changed.
        int shown = seekBar.getProgress();
        waitFor("the next position", 5000, () -> seekBar.getProgress() != shown);
        return new long[]{seekBar.getProgress(), SystemClock.uptimeMillis()};
    }

    /** Waits for Discover's catalog and taps the first episode in it ("New episodes": Night train), then waits for its card. */
    private View openFirstCatalogEpisode() throws Exception
    {
        RecyclerView catalog = mMain.findViewById(R.id.catalog_list);
        // The catalog comes from the local server on the first start; 30 s covers that first load.
        waitFor("the catalog", 30000, () -> catalog.getAdapter() != null && find(catalog, EpisodeThumbnailView.class) != null);
        find(catalog, EpisodeThumbnailView.class).performClick();
        View card = mMain.findViewById(R.id.episode_card);
        waitFor("the episode card", 5000, () -> Integer.valueOf(1).equals(card.getTag()));
        return card;
    }

    /** Scrolls Discover's catalog to the episode's row (a list row shows titles), taps it and waits for its card. */
    private View openCatalogEpisode(String title) throws Exception
    {
        RecyclerView catalog = mMain.findViewById(R.id.catalog_list);
        View card = mMain.findViewById(R.id.episode_card);
        for (int position = 0; position < catalog.getAdapter().getItemCount(); position++)
        {
            catalog.scrollToPosition(position);
            // Lets the scrolled rows lay out before they are searched.
            HostLoop.run(100);
            View row = find(catalog, title);
            if (row != null)
            {
                // The title is found by its TextView; the tap goes to its nearest clickable
                // ancestor, the row.
                while (!row.isClickable())
                    row = (View) row.getParent();
                row.performClick();
                // The title check tells the new card from one an earlier open left up with tag 1.
                waitFor("the episode card", 5000, () -> Integer.valueOf(1).equals(card.getTag()) && text(card, R.id.episode_title).equals(title));
                return card;
            }
        }
        // Every row of the catalog was tried.
        throw new AssertionError("no " + title + " in the catalog");
    }

    private static View find(View view, String text)
    {
        // contentEquals compares with any CharSequence, styled text included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // Depth first, children in order; the first match wins, and null means none.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View find(View view, Class<?> type)
    {
        // Any subclass of the type matches; the search order is the same as for text.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View view(int fragmentId)
    {
        return mMain.getSupportFragmentManager().findFragmentById(fragmentId).requireView();
    }

    private Fragment current()
    {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String string(int id)
    {
        return mMain.getString(id);
    }

    /** A finger put down on the view and lifted: the panel's restart and to-end controls act on the touch. */
    private static void press(View view)
    {
        // A disabled view would ignore the touch, and the wait after it would only time out.
        assertTrue(view.isEnabled());
        // Down and up at the same point, as a tap gives them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Runs the looper and its clock, handing each service intent the app started to the service. */
    private void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        HostLoop.waitFor(what, timeoutMs, () -> {
            // Each poll moves the looper and the clock on by 20 ms.
            HostLoop.run(20);
            Intent intent;
            // Every intent the app started since the last poll goes to the one service; the first
            // also creates it.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                if (mService == null)
                    mService = Robolectric.buildService(AudioPlayerService.class, intent).create();
                mService.get().onStartCommand(intent, 0, ++mStartId);
            }
            // Checked after the intents, so the condition sees what the service did with them.
            return condition.getAsBoolean();
        });
    }
}
