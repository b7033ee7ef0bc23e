package com.landemex.vodacast.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.EpisodesRecyclerViewAdapter;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.AppPreferences;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.DeviceModelAdapter;
import com.landemex.vodacast.utility.remote.model.adapter.IDeviceModelCallback;
import com.landemex.vodacast.view.PodcastThumbnailView;
import com.landemex.vodacast.view.model.EpisodesViewModel;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The podcast page, subscribing and the subscription settings sheet, reached from the Discover tab as a new user
 * reaches them; the feed, the enabled episodes and the device topics come from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastFragmentTest
{
    /**
     * The tag under which the page shows the settings sheet.
     */
    private static final String SETTINGS_TAG = "podcast_subscription_settings_dialog";
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    /**
     * The device id the test started with, put back after it.
     */
    private String mDeviceId;

    @Before
    public void setUp()
    {
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
        // Robolectric's spinner otherwise reports a selection at once, with no view, which the sheet takes as a
        // reason to close itself; on a device the selection is reported after layout, as with this setting.
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        // A device of its own, so the server's topics (kept while it runs, for every test and JVM) start empty.
        mDeviceId = ReflectionHelpers.getStaticField(Preferences.class, "mDeviceId");
        // A fresh UUID each test, so no two tests share topics.
        ReflectionHelpers.setStaticField(Preferences.class, "mDeviceId", UUID.randomUUID().toString());
    }

    @After
    public void tearDown()
    {
        // Both outlive the test in this JVM; later test classes get them as they were.
        System.clearProperty(REAL_SPINNER_SELECTION);
        ReflectionHelpers.setStaticField(Preferences.class, "mDeviceId", mDeviceId);
    }

    @Test
    public void thePageShowsThePodcastAndItsFeedsEpisodesWithTheEnabledMarksFiltersAndOrder() throws Exception
    {
        MainActivity main = startOnDiscover();
        View page = openNightSkyNotes(main);
        assertEquals("Tom Becker", text(page, R.id.author));
        ImageView art = page.findViewById(R.id.thumbnail_image);
        // The art loads after the page shows.
        HostLoop.waitFor("the podcast's art", 10000, () -> art.getDrawable() != null);
        assertEquals("What to look for in the night sky this month, with or without a telescope.", text(page, R.id.show_description));

        // The feed's three episodes; only the one the server lists as enabled is marked.
        RecyclerView episodes = page.findViewById(R.id.episodes_state_list);
        // The enabled list may come after the feed, so the wait is for a mark.
        HostLoop.waitFor("the enabled mark", 10000, () -> marks(episodes).containsValue(true));
        // Only rows laid out as children count; all three are.
        assertEquals(Map.of("The phases of the moon", false, "Meteor showers", true, "Finding the north star", false), marks(episodes));
        // The button counts the shown episodes.
        assertEquals("All(3)", text(page, R.id.show_episodes_button));

        // The raised card offers the filters: text, unplayed, downloaded.
        page.findViewById(R.id.episodes_title_bar).performClick();
        ((SearchView) page.findViewById(R.id.episodes_search)).setQuery("moon", false);
        // The filters add up: "moon" leaves 1, unplayed of it 1, downloaded none, and the empty
        // text shows.
        HostLoop.waitFor("the text filter", 10000, () -> text(page, R.id.show_episodes_button).equals("All(1)"));
        page.findViewById(R.id.show_unplayed_button).performClick();
        HostLoop.waitFor("the unplayed filter", 10000, () -> text(page, R.id.show_unplayed_button).equals("Unplayed(1)"));
        page.findViewById(R.id.show_downloads_button).performClick();
        HostLoop.waitFor("the downloaded filter", 10000, () -> text(page, R.id.show_downloads_button).equals("Downloaded(0)"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.episodes_search_empty_text).getVisibility());

        // Reverse order, kept for this podcast only.
        ((SearchView) page.findViewById(R.id.episodes_search)).setQuery("", false);
        page.findViewById(R.id.show_episodes_button).performClick();
        page.findViewById(R.id.reverse_episodes_button).performClick();
        // With the query cleared all three show again, now in reverse.
        HostLoop.waitFor("the reversed list", 10000, () -> text(page, R.id.show_episodes_button).equals("All(3)"));
        // Lets the reversed rows lay out before the first is read.
        HostLoop.run(100);
        assertEquals("Finding the north star", ((TextView) episodes.getChildAt(0).findViewById(R.id.episode_title)).getText().toString());
        // The order is kept per podcast id: 102 is Night Sky Notes, and 101 stays as it was.
        assertTrue(AppPreferences.GetEpisodesReversed("102"));
        assertFalse(AppPreferences.GetEpisodesReversed("101"));
    }

    @Test
    public void anUnsubscribeTheServerRefusesIsNotReportedAsDone() throws Exception
    {
        List<String> calls = new ArrayList<>();
        IDeviceModelCallback listener = new IDeviceModelCallback()
        {
            @Override public void onSubscribed(JSONObject podcast) { calls.add("subscribed " + podcast.optString("id")); }
            @Override public void onUnsubscribed(JSONObject podcast) { calls.add("unsubscribed " + podcast.optString("id")); }
            @Override public void onSubscribeException(Exception e, JSONObject podcast) { calls.add("failed " + podcast.optString("id")); }
        };
        JSONObject podcast = new JSONObject().put("id", 102);
        new DeviceModelAdapter(listener).subscribe(podcast);
        HostLoop.waitFor("the subscribe", 10000, () -> calls.size() == 1);
        new DeviceModelAdapter(listener).unsubscribe(podcast);
        HostLoop.waitFor("the unsubscribe", 10000, () -> calls.size() == 2);
        assertEquals(List.of("subscribed 102", "unsubscribed 102"), calls);

        // The topic is gone, so the server answers a second unsubscribe with 404: nothing was unsubscribed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        new DeviceModelAdapter(listener).unsubscribe(podcast);
        // A task completed since the request and none running: the refused request has finished.
        HostLoop.waitFor("the refused request", 10000, () -> pool.getCompletedTaskCount() > done && pool.getActiveCount() == 0);
        // Lets any result posted back to the main thread arrive before the check.
        HostLoop.run(100);
        // Neither "unsubscribed" nor "failed" is recorded for the refused request.
        assertEquals(List.of("subscribed 102", "unsubscribed 102"), calls);
    }

    @Test
    public void aClosedEpisodeListStopsFollowingThePlaybackPosition() throws Exception
    {
        LibraryFragmentTest.assertARowStopsFollowingThePositionWhenItsScreenCloses("night-sky-9", "102", episode -> {
            // An adapter for podcast "102" holding just the one episode.
            EpisodesRecyclerViewAdapter episodes = new EpisodesRecyclerViewAdapter("102", null, 0);
            episodes.setItems(new ArrayList<>(List.of(episode)), false);
            return episodes;
        });
    }

    @Test
    public void theEnabledMarksFollowTheServersLatestListForThisPodcastOnly() throws Exception
    {
        EpisodesViewModel model = new EpisodesViewModel(RuntimeEnvironment.getApplication());
        // Podcast id, feed URL and title.
        model.get("101", "https://media.podcasts.example/feeds/101.rss", "Vodacast");
        // Feed and list arrive in either order; the server enables "Tomatoes from seed".
        HostLoop.waitFor("the marked feed", 10000, () -> enabled(model).equals(List.of("morning-garden-1")));

        // A late list for another podcast changes nothing; a new list for this one replaces the marks.
        model.onPodcastsEnabledEpisodesResult("102", new JSONArray().put(new JSONObject().put("guid", "morning-garden-2")));
        assertEquals(List.of("morning-garden-1"), enabled(model));
        // A new list replaces the marks rather than adding to them.
        model.onPodcastsEnabledEpisodesResult("101", new JSONArray().put(new JSONObject().put("guid", "morning-garden-3")));
        assertEquals(List.of("morning-garden-3"), enabled(model));
    }

    @Test
    public void subscribingSendsTheTopicSavesThePodcastAndOpensTheSheetUnsubscribingUndoesBothAndBookmarkToggles() throws Exception
    {
        MainActivity main = startOnDiscover();
        View page = openNightSkyNotes(main);
        JSONObject podcast = new JSONObject().put("id", 102);

        // A touch down alone; the subscribe button acts on it.
        touch(page.findViewById(R.id.subscribe));
        HostLoop.run(500);
        // Quoted, so "102" is matched as a whole id and not inside "1020".
        HostLoop.waitFor("the topic on the server", 10000, () -> topics().contains("\"102\""));
        assertTrue(PodcastStateManager.GetPodcastSubscribed(podcast));
        assertEquals(main.getString(R.string.icon_unsubscribe), text(page, R.id.subscribe));
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
        assertTrue(sheet.requireDialog().isShowing());
        // Cancelling closes the sheet; the subscription stays.
        sheet.requireDialog().cancel();
        HostLoop.run(500);

        touch(page.findViewById(R.id.subscribe));
        HostLoop.run(500);
        HostLoop.waitFor("the topic gone from the server", 10000, () -> !topics().contains("\"102\""));
        assertFalse(PodcastStateManager.GetPodcastSubscribed(podcast));
        assertEquals(main.getString(R.string.icon_subscribe), text(page, R.id.subscribe));
        // Unsubscribing opens no sheet.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG));

        // The bookmark the Library lists, and its mark on the page.
        touch(page.findViewById(R.id.bookmark));
        HostLoop.waitFor("the bookmark", 10000, () -> PodcastStateManager.GetBookmarkedPodcasts().toString().contains("Night Sky Notes"));
        HostLoop.waitFor("the bookmark mark", 10000, () -> text(page, R.id.bookmark).equals(main.getString(R.string.icon_bookmark_selected)));
        touch(page.findViewById(R.id.bookmark));
        HostLoop.waitFor("the bookmark removed", 10000, () -> PodcastStateManager.GetBookmarkedPodcasts().length() == 0);
        HostLoop.waitFor("the bookmark mark removed", 10000, () -> text(page, R.id.bookmark).equals(main.getString(R.string.icon_bookmark_deselected)));
    }

    @Test
    public void theSettingsSheetStoresItsValuesAndShowsThemWhenItOpensAgain() throws Exception
    {
        MainActivity main = startOnDiscover();
        View page = openNightSkyNotes(main);
        // Never subscribed, the hidden settings button takes no taps.
        touch(page.findViewById(R.id.settings));
        HostLoop.run(500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG));
        touch(page.findViewById(R.id.subscribe));
        HostLoop.run(500);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
        View view = sheet.requireView();
        // The queue-front row shows only once auto queue is on.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.queue_front).getVisibility());

        // Custom speed 1.5x, and every switch turned on.
        view.findViewById(R.id.custom_playback_speed_switch).performClick();
        ((Spinner) view.findViewById(R.id.custom_playback_speed_spinner)).setSelection(7);
        view.findViewById(R.id.auto_download_switch).performClick();
        view.findViewById(R.id.notifications_switch).performClick();
        view.findViewById(R.id.auto_queue_switch).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.queue_front).getVisibility());
        view.findViewById(R.id.auto_queue_front_switch).performClick();
        // Lets the sheet store the values before they are read.
        HostLoop.run(500);
        PodcastSubscriptionSettings stored = PodcastStateManager.GetPodcastSubscription(new JSONObject().put("id", 102));
        assertEquals(1.5f, stored.playbackSpeed, 0f);
        assertTrue(stored.subscribed && stored.autoDownload && stored.downloadNotifications && stored.autoQueue && stored.autoQueueFront);
        sheet.requireDialog().cancel();
        HostLoop.run(500);

        // The settings button opens the sheet again with the stored values.
        touch(page.findViewById(R.id.settings));
        HostLoop.run(500);
        View again = main.getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG).requireView();
        assertEquals("1.5x", ((Spinner) again.findViewById(R.id.custom_playback_speed_spinner)).getSelectedItem().toString());
        for (int id : new int[] { R.id.custom_playback_speed_switch, R.id.auto_download_switch, R.id.notifications_switch, R.id.auto_queue_switch, R.id.auto_queue_front_switch })
            assertTrue(((Switch) again.findViewById(id)).isChecked());

        // Turning the custom speed off stores no speed of its own.
        again.findViewById(R.id.custom_playback_speed_switch).performClick();
        HostLoop.run(500);
        // 0 means no speed of its own.
        assertEquals(0f, PodcastStateManager.GetPodcastSubscription(new JSONObject().put("id", 102)).playbackSpeed, 0f);

        // On at the speed shown (the library's 1.0x), off, and on again: the spinner keeps its place, and 1.0 is stored.
        assertEquals("1.0x", ((Spinner) again.findViewById(R.id.custom_playback_speed_spinner)).getSelectedItem().toString());
        // Three taps: on, off, on, ending on.
        for (int turn = 0; turn < 3; turn++)
        {
            again.findViewById(R.id.custom_playback_speed_switch).performClick();
            HostLoop.run(500);
        }
        // The speed shown when the switch turned on, 1.0, is stored.
        assertEquals(1.0f, PodcastStateManager.GetPodcastSubscription(new JSONObject().put("id", 102)).playbackSpeed, 0f);
    }

    private static MainActivity startOnDiscover() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView catalog = main.findViewById(R.id.catalog_list);
        HostLoop.waitFor("the catalog", 10000, () -> catalog != null && catalog.getAdapter().getItemCount() > 0);
        // Lets the catalog's rows lay out before a tile is tapped.
        HostLoop.run(100);
        return main;
    }

    /** Taps the first "Featured" tile, Night Sky Notes, and waits for its page and episodes. */
    private static View openNightSkyNotes(MainActivity main) throws Exception
    {
        // Index 0 is the first PodcastThumbnailView in the list's views, the first Featured tile.
        DiscoverFragmentTest.find(main.findViewById(R.id.catalog_list), PodcastThumbnailView.class).get(0).performClick();
        HostLoop.waitFor("the podcast page", 10000, () -> current(main) instanceof PodcastFragment);
        View page = current(main).requireView();
        assertEquals("Night Sky Notes", text(page, R.id.title));
        RecyclerView episodes = page.findViewById(R.id.episodes_state_list);
        // The feed holds three episodes.
        HostLoop.waitFor("the episodes", 10000, () -> episodes.getAdapter().getItemCount() == 3);
        HostLoop.run(100);
        return page;
    }

    private static Fragment current(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page's buttons act on a touch down, as a finger gives it. */
    private static void touch(View view)
    {
        // Only the down is sent; no up follows, so nothing that waits for the up or a click runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Each shown episode's title, and whether its enabled mark is visible. */
    private static Map<String, Boolean> marks(RecyclerView episodes)
    {
        Map<String, Boolean> marks = new HashMap<>();
        // Only rows laid out as children are read; keys are titles, so two rows with one title
        // count once.
        for (int i = 0; i < episodes.getChildCount(); i++)
            marks.put(text(episodes.getChildAt(i), R.id.episode_title), episodes.getChildAt(i).findViewById(R.id.episode_enhanced).getVisibility() == View.VISIBLE);
        return marks;
    }

    private static List<String> enabled(EpisodesViewModel model)
    {
        List<String> guids = new ArrayList<>();
        // Null until the first feed arrives; the list is then empty.
        if (model.getEpisodes().getValue() != null)
            for (JSONObject episode : model.getEpisodes().getValue())
                if (episode.optBoolean(PodcastAdapter.EPISODE_ENABLED))
                    guids.add(episode.optString(PodcastAdapter.EPISODE_GUID));
        return guids;
    }

    /** The podcast ids this device's topics name on the server. */
    private static String topics()
    {
        try
        {
            return BackendServer.topics(Preferences.GetDeviceId()).toString();
        }
        catch (Exception e)
        {
            // Any failure reads as no topics.
            return "";
        }
    }
}
