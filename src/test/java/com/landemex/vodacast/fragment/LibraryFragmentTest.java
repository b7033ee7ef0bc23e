/*
 * Robolectric tests that run MainActivity on its Library tab against the local BackendServer, and
 * check what the episodes, bookmarks and podcasts cards show and what their edit lists change.
 * Helpers build podcast and episode JSON and seed subscriptions, bookmarks, play positions and the
 * queue through PodcastStateManager. A test either seeds state before startLibrary or seeds it
 * afterwards and reopens the tab, then polls with HostLoop until the views or the stored state
 * match. Swipes and drags are driven by calling the edit lists' ItemTouchHelper callback, reached
 * by reflection. Playback speed is read from the service intents the activity started, and section
 * grouping is read from EpisodesStateViewModel directly.
 */
package com.landemex.vodacast.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.EpisodeEditStateRecyclerViewAdapter;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.DeviceModelAdapter;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Library tab as MainActivity hosts it, with state seeded through PodcastStateManager as the app's screens seed it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest
{
    /**
     * Three fixed podcasts with ids 101 to 103; JUnit builds a new test instance for each test
     * method, so every test starts from fresh objects and seeds only the ones it needs.
     */
    private final JSONObject garden = podcast(101, "Morning Garden", "Ana Ruiz");
    private final JSONObject sky = podcast(102, "Night Sky Notes", "Tom Becker");
    private final JSONObject kitchen = podcast(103, "Kitchen Science", "Mia Chen");

    @Before
    public void setUp() throws Exception
    {
        // Started before each test because subscribe and hasTopic read this server's topics.
        BackendServer.start();
        // MainActivity keeps its database in a static field, which Robolectric keeps between tests.
        Field database = MainActivity.class.getDeclaredField("applicationDatabase");
        database.setAccessible(true);
        // The first null is the receiver, which a static field ignores; the second is the value,
        // which drops the instance the previous test left behind.
        database.set(null, null);
    }

    /**
     * Wraps the checked JSONException in a RuntimeException so the helper can be called from the
     * field initializers above.
     */
    private static JSONObject podcast(int id, String title, String author)
    {
        try
        {
            return new JSONObject().put("id", id).put("title", title).put("author", author).put("description", title + " talks")
                    .put("thumbnail_url", "https://media.podcasts.example/images/4caf50/160.png");
        }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private static JSONObject episode(JSONObject podcast, String guid, String title) throws Exception
    {
        // The podcast key comes from GetPodcastKey, so the episode is tied to the podcast passed
        // in; the audio URL is built from the guid, so "g1" ends in /audio/g1.wav.
        return new JSONObject().put(PodcastAdapter.EPISODE_GUID, guid).put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(podcast))
                .put(PodcastAdapter.EPISODE_TITLE, title).put(PodcastAdapter.EPISODE_DESCRIPTION, title + " in a few words")
                .put(PodcastAdapter.EPISODE_SUBTITLE, "Jun 14").put(PodcastAdapter.EPISODE_DURATION, "00:10:00")
                .put(PodcastAdapter.EPISODE_URL, "https://media.podcasts.example/audio/" + guid + ".wav")
                .put(PodcastAdapter.EPISODE_PODCAST_IMAGE, "https://media.podcasts.example/images/4caf50/160.png");
    }

    private static JSONObject played(JSONObject episode, int duration, int position) throws Exception
    {
        // Puts the values into the given object and returns that same object, so the caller's
        // episode is changed. The values are milliseconds, which the section test's 30 s cases
        // bear out: 600000 minus 575000 leaves 25 s.
        return episode.put(PodcastAdapter.EPISODE_CURRENT_DURATION, duration).put(PodcastAdapter.EPISODE_CURRENT_POSITION, position);
    }

    /** Subscribes as PodcastFragment does: the settings row, the cached podcast and the server topic. */
    private static void subscribe(JSONObject podcast) throws Exception
    {
        // The cached podcast is stored before the settings row; the server subscription comes
        // last.
        PodcastStateManager.SetCachedPodcast(podcast);
        PodcastSubscriptionSettings settings = new PodcastSubscriptionSettings(PodcastStateManager.GetPodcastKey(podcast));
        settings.subscribed = true;
        PodcastStateManager.SetPodcastSubscription(settings);
        new DeviceModelAdapter(null).subscribe(podcast);
        // The server subscription completes asynchronously, so this polls for up to 10000 ms until
        // the podcast's topic shows up for this device.
        HostLoop.waitFor("the server topic", 10000, () -> hasTopic(podcast));
    }

    private static boolean hasTopic(JSONObject podcast)
    {
        // Matches the serialized topics against the text "value":"<podcast key>". Any exception
        // counts as not subscribed, so waitFor keeps polling instead of failing on the first
        // error.
        try { return BackendServer.topics(Preferences.GetDeviceId()).toString().contains("\"value\":\"" + PodcastStateManager.GetPodcastKey(podcast) + "\""); }
        catch (Exception e) { return false; }
    }

    private static void queue(JSONObject... episodes)
    {
        // Each episode is cached before it is queued, and they are queued in argument order, so
        // queue(s1, s2) stores "s1 s2".
        for (JSONObject episode : episodes) { PodcastStateManager.SetCachedEpisode(episode); PodcastStateManager.SetEpisodeQueued(episode, true); }
    }

    private static String queued()
    {
        JSONArray episodes = PodcastStateManager.GetQueuedEpisodes();
        StringBuilder guids = new StringBuilder();
        // Joins the queued episodes' keys with spaces in queue order. An empty queue gives an
        // empty string after trim.
        for (int i = 0; i < episodes.length(); i++) { guids.append(PodcastStateManager.GetEpisodeKey(episodes.optJSONObject(i))).append(' '); }
        return guids.toString().trim();
    }

    private static MainActivity startLibrary()
    {
        // The selected_item_id extra makes MainActivity open on the Library tab rather than its
        // default tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_library);
        // setup() drives the activity through create, start, resume and visible, so the fragments
        // are attached before the clock runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets 1.5 s pass so the library fragment can load its cards.
        HostLoop.run(1500);
        return activity;
    }

    private static View library(MainActivity activity)
    {
        // Assumes the library fragment is the one in fragment_container; requireView throws if it
        // has no view yet.
        return ((LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).requireView();
    }

    /** Waits until a card's list shows these section titles, e.g. "Subscriptions (1), Bookmarks (1)". */
    private static void assertSections(String expected, View library, int listId) throws InterruptedException
    {
        RecyclerView list = library.findViewById(listId);
        // A one-element array, because the lambda can only write to an effectively final variable;
        // it keeps the last titles read.
        String[] shown = { null };
        try
        {
            HostLoop.waitFor("the sections " + expected, 10000, () ->
            {
                // Lets the clock run, so the delayed refreshes and the layout passes happen.
                HostLoop.run(100);
                StringBuilder titles = new StringBuilder();
                // Only laid-out rows are children of a RecyclerView, so this lists the visible
                // sections, not every adapter item.
                for (int i = 0; i < list.getChildCount(); i++) { titles.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.title_bar_text)).getText()); }
                return expected.equals(shown[0] = titles.toString());
            });
        }
        catch (AssertionError e) { assertEquals(expected, shown[0]); }
    }

    private static View section(View library, int listId, int row)
    {
        // Returns a laid-out child, not an adapter position; the row must already be on screen or
        // the result is null.
        return ((RecyclerView) library.findViewById(listId)).getChildAt(row);
    }

    /** The swipe and drag callback the edit list's ItemTouchHelper calls. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception
    {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // ItemTouchHelper adds itself as an item decoration when attached, and the code takes the
        // list's first decoration as that helper. getItemDecorationAt throws if the list has no
        // decoration.
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
    }

    @Test
    public void theCardsShowTheirEmptyStatesThenTheirSectionsWithCountsAndTheFilterNarrowsTheEpisodes() throws Exception
    {
        MainActivity activity = startLibrary();
        View library = library(activity);
        // Nothing is seeded yet, so all three cards should show their empty views.
        HostLoop.waitFor("the empty states", 10000, () -> library.findViewById(R.id.episodes_state_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, library.findViewById(R.id.bookmarks_state_empty).getVisibility());
        assertEquals(View.VISIBLE, library.findViewById(R.id.podcasts_state_empty).getVisibility());

        subscribe(garden);
        PodcastStateManager.SetCachedPodcast(sky);
        PodcastStateManager.SetPodcastBookmarked(sky);
        // Ten minutes with 2 minutes heard counts as in progress. g2, with 10 s left, falls
        // outside Continue Listening by the under-30 s rule, which is why that section shows (1).
        PodcastStateManager.SetPodcastEpisodeState(garden, played(episode(garden, "g1", "Watering in summer"), 600000, 120000));
        PodcastStateManager.SetPodcastEpisodeState(garden, played(episode(garden, "g2", "Tomatoes"), 600000, 590000));
        queue(episode(sky, "s1", "Stars"), episode(sky, "s2", "Moon"));
        JSONObject herbs = episode(garden, "g3", "Herbs");
        PodcastStateManager.SetCachedEpisode(herbs);
        PodcastStateManager.SetEpisodeBookmarked(herbs);
        // These writes finish asynchronously, so this waits for them before the tab reloads.
        HostLoop.waitFor("the saved state", 10000, () -> PodcastStateManager.GetBookmarkedEpisodes().length() == 1 && queued().equals("s1 s2"));

        // Back to the Library tab through its control in the bottom bar.
        activity.getSupportFragmentManager().findFragmentById(R.id.library_control_fragment).requireView().performClick();
        // The view is fetched again below rather than reusing library, since the tab may build a
        // new one.
        HostLoop.run(1500);
        View refreshed = library(activity);
        assertSections("Episodes (1), Podcasts (1)", refreshed, R.id.bookmarks_state_list);
        assertSections("Subscriptions (1), Bookmarks (1)", refreshed, R.id.podcasts_state_list);
        // Four sections; the card shows the first two.
        RecyclerView episodes = refreshed.findViewById(R.id.episodes_state_list);
        assertSections("Continue Listening (1), Up Next (2)", refreshed, R.id.episodes_state_list);
        // The adapter holds four sections even though only two rows are checked above.
        assertEquals(4, episodes.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, refreshed.findViewById(R.id.episodes_state_empty).getVisibility());

        // Expanding the episodes card shows its filter; "night" keeps the two queued episodes of Night Sky.
        refreshed.findViewById(R.id.episodes_title_bar).performClick();
        // Gives the expand time to run before the search view is used.
        HostLoop.run(500);
        ((SearchView) refreshed.findViewById(R.id.episodes_search)).setQuery("night", false);
        // "night" matches only the podcast title of s1 and s2, so one section is left.
        HostLoop.waitFor("the filter", 5000, () -> episodes.getAdapter().getItemCount() == 1);
        assertSections("Up Next (2)", refreshed, R.id.episodes_state_list);
        ((SearchView) refreshed.findViewById(R.id.episodes_search)).setQuery("comets", false);
        // No episode or podcast here contains "comets", so the list is empty and the search's
        // empty text is shown.
        HostLoop.waitFor("no match", 5000, () -> episodes.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, refreshed.findViewById(R.id.episodes_search_empty_text).getVisibility());
    }

    @Test
    public void theEditListsUnsubscribeOnTheServerAndKeepTheDraggedQueueOrder() throws Exception
    {
        // Seeded before the activity starts, so its first load already shows this state.
        subscribe(kitchen);
        PodcastStateManager.SetCachedPodcast(sky);
        queue(episode(sky, "s1", "Stars"), episode(sky, "s2", "Moon"), episode(sky, "s3", "Comets"));
        HostLoop.waitFor("the queue", 10000, () -> queued().equals("s1 s2 s3"));
        MainActivity activity = startLibrary();
        View library = library(activity);
        assertSections("Subscriptions (1)", library, R.id.podcasts_state_list);

        // In the expanded podcasts card, a swipe in the subscriptions list unsubscribes here and on the server.
        library.findViewById(R.id.podcasts_title_bar).performClick();
        HostLoop.run(500);
        // Opens the subscriptions section's edit list, whose rows are in podcast_list.
        section(library, R.id.podcasts_state_list, 0).findViewById(R.id.title_bar).performClick();
        HostLoop.run(500);
        RecyclerView podcasts = library.findViewById(R.id.podcast_list);
        // Calls the swipe callback directly with LEFT instead of simulating the gesture's touch
        // events.
        touchCallback(podcasts).onSwiped(podcasts.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Waits for the server first, because the local flag and the server topic are checked as
        // separate results of the one swipe.
        HostLoop.waitFor("the server topic removed", 10000, () -> !hasTopic(kitchen));
        assertFalse(PodcastStateManager.GetPodcastSubscribed(kitchen));
        assertEquals(View.VISIBLE, library.findViewById(R.id.podcast_state_empty).getVisibility());
        // Going back from the edit list should leave the podcasts card with no subscription.
        activity.onBackPressed();
        HostLoop.waitFor("the podcasts card emptied", 10000, () -> library.findViewById(R.id.podcasts_state_empty).getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        HostLoop.run(500);

        // In the queue a drag moves the first episode below the second; the order is stored and shown again.
        library.findViewById(R.id.episodes_title_bar).performClick();
        assertSections("Up Next (3)", library, R.id.episodes_state_list);
        section(library, R.id.episodes_state_list, 0).findViewById(R.id.title_bar).performClick();
        HostLoop.run(500);
        RecyclerView episodes = library.findViewById(R.id.episode_list);
        ItemTouchHelper.Callback callback = touchCallback(episodes);
        RecyclerView.ViewHolder first = episodes.findViewHolderForAdapterPosition(0);
        // onMove from position 0 to 1, then clearView as ItemTouchHelper does when a drag is
        // released; the stored order is awaited only after both calls.
        callback.onMove(episodes, first, episodes.findViewHolderForAdapterPosition(1));
        callback.clearView(episodes, first);
        HostLoop.waitFor("the new order", 5000, () -> queued().equals("s2 s1 s3"));
        // A swipe takes an episode out of the queue.
        callback.onSwiped(episodes.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        HostLoop.waitFor("the episode unqueued", 5000, () -> queued().equals("s2 s1"));
        activity.onBackPressed();
        // The card's section count reflects the removal after going back.
        assertSections("Up Next (2)", library, R.id.episodes_state_list);
        section(library, R.id.episodes_state_list, 0).findViewById(R.id.title_bar).performClick();
        HostLoop.run(500);
        // s2 is titled Moon, so it heading the reopened list shows that the dragged order was
        // kept.
        assertEquals("Moon", ((TextView) episodes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Night Sky Notes", ((TextView) episodes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.podcast_title)).getText().toString());
        assertEquals(2, episodes.getAdapter().getItemCount());
    }

    @Test
    public void aDiscardedEditListStopsFollowingThePlaybackPosition() throws Exception
    {
        // The key "101" matches the garden podcast's id, though garden is not seeded here.
        assertARowStopsFollowingThePositionWhenItsScreenCloses("g9", "101", episode -> {
            // The adapter gets a null argument and only this one episode.
            EpisodeEditStateRecyclerViewAdapter episodes = new EpisodeEditStateRecyclerViewAdapter(null);
            episodes.setEpisodes(new ArrayList<>(List.of(episode)));
            return episodes;
        });
    }

    /**
     * Binds the one row of the list made for a half-heard episode into a screen of its own: the row follows the
     * playback position until the screen is closed.
     */
    static void assertARowStopsFollowingThePositionWhenItsScreenCloses(String guid, String podcastKey, Function<JSONObject, RecyclerView.Adapter> listOf) throws Exception
    {
        // A manager of this test's own; an earlier test's rows may still be registered with the shared one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Stored with 120000 of 600000 heard, so the row has progress to show.
        JSONObject episode = new JSONObject().put(PodcastAdapter.EPISODE_GUID, guid).put(PodcastAdapter.EPISODE_PODCAST_KEY, podcastKey)
                .put(PodcastAdapter.EPISODE_TITLE, "Half heard").put(PodcastAdapter.EPISODE_CURRENT_DURATION, 600000).put(PodcastAdapter.EPISODE_CURRENT_POSITION, 120000);
        PodcastStateManager.SetCachedEpisode(episode);
        // Waits until the second element of the stored position array is positive, so the write
        // has landed before the row binds.
        HostLoop.waitFor("the saved position", 10000, () -> PodcastStateManager.GetEpisodePosition(episode)[1] > 0);

        // One row with progress, in a list on a screen of its own.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout list = new FrameLayout(screen.get());
        screen.get().setContentView(list);
        RecyclerView.Adapter adapter = listOf.apply(episode);
        // The row is created and bound by hand, with view type 0 and no RecyclerView, then added
        // to the screen's layout.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        list.addView(row.itemView);
        Intent position = new Intent("com.landemex.vodacast.fragment.AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION")
                .putExtra("com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_GUID", guid)
                .putExtra("com.landemex.vodacast.fragment.AudioControlFragment.DURATION", 600000)
                .putExtra("com.landemex.vodacast.fragment.AudioControlFragment.POSITION", 180000);
        // LocalBroadcastManager.sendBroadcast returns true only when a receiver matched, so true
        // means the bound row is listening for this action.
        assertTrue(LocalBroadcastManager.getInstance(Preferences.GetContext()).sendBroadcast(position));

        // Once the screen is closed, no row is left following the position.
        screen.pause().stop().destroy();
        // False means no receiver is left for the action once the screen is destroyed.
        assertFalse(LocalBroadcastManager.getInstance(Preferences.GetContext()).sendBroadcast(position));
    }

    @Test
    public void theLibrarySettingsAreStoredAndSetTheSpeedOfPodcastsWithoutTheirOwn() throws Exception
    {
        PodcastStateManager.SetCachedPodcast(garden);
        PodcastSubscriptionSettings own = new PodcastSubscriptionSettings(PodcastStateManager.GetPodcastKey(garden));
        own.subscribed = true;
        // garden gets its own speed of 1.2; sky has none and should follow the library setting.
        own.playbackSpeed = 1.2f;
        PodcastStateManager.SetPodcastSubscription(own);
        MainActivity activity = startLibrary();
        IAudioControl audioControl = activity.getAudioControl();
        // sky has no settings of its own, so the library speed applies.
        audioControl.playPodcastEpisode(sky, episode(sky, "s1", "Stars"), null);
        HostLoop.run(500);
        // No library speed chosen yet: 0, which the player takes as 1.0.
        assertEquals(0f, speed(activity, "com.miravo.clip.audio.ACTION_PLAY"), 0f);

        // The settings icon in the action bar opens the dialog.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.settings).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        HostLoop.run(500);
        // The dialog fragment is looked up by its tag.
        LibrarySettingsFragment settings = (LibrarySettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("library_settings_dialog");
        ((Spinner) settings.requireDialog().findViewById(R.id.playback_speed_spinner)).setSelection(7);
        ((Switch) settings.requireDialog().findViewById(R.id.download_cellular_switch)).performClick();
        // Selection 7 is the spinner entry stored as 1.5f, shown as "1.5x" when the dialog
        // reopens.
        HostLoop.waitFor("the stored speed", 5000, () -> PodcastStateManager.GetLibrarySettings().playbackSpeed == 1.5f);
        // The switch's performClick toggled it, and the stored flag reads true.
        assertTrue(PodcastStateManager.GetLibrarySettings().downloadCellular);

        // The playing episode of a podcast without its own speed takes the new one; a podcast with its own keeps it.
        float[] sent = { -1 };
        // speed() consumes the intents it reads and returns -1 when none matched, so one poll can
        // see 1.5f and the next see nothing; Math.max keeps the highest value seen.
        HostLoop.waitFor("the speed sent to the player", 5000, () -> (sent[0] = Math.max(sent[0], speed(activity, "com.miravo.clip.audio.ACTION_PLAYBACK_SPEED"))) == 1.5f);
        audioControl.playPodcastEpisode(garden, episode(garden, "g1", "Watering in summer"), null);
        HostLoop.run(500);
        // garden's own 1.2 wins over the library's 1.5.
        assertEquals(1.2f, speed(activity, "com.miravo.clip.audio.ACTION_PLAY"), 0f);

        // Opened again, the dialog shows what was stored.
        settings.dismiss();
        HostLoop.run(500);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.settings).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        HostLoop.run(500);
        // Looked up again, since the reopened dialog is a new fragment instance.
        settings = (LibrarySettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("library_settings_dialog");
        assertEquals("1.5x", ((Spinner) settings.requireDialog().findViewById(R.id.playback_speed_spinner)).getSelectedItem().toString());
        assertTrue(((Switch) settings.requireDialog().findViewById(R.id.download_cellular_switch)).isChecked());
    }

    /** The speed in the last intent with this action that reached AudioPlayerService; -1 when none did. */
    private static float speed(MainActivity activity, String action)
    {
        float speed = -1;
        Intent intent;
        // Each call removes the intent from Robolectric's record of started services, so intents
        // read here, of any action, are gone for later calls.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null)
        {
            if (action.equals(intent.getAction()))
            {
                // Reads playback_speed from the JSON in the audio stream extra. A later matching
                // intent overwrites an earlier one, so the last match wins.
                try { speed = (float) new JSONObject(intent.getStringExtra("com.miravo.clip.audio.AUDIO_PLAYER_AUDIO_STREAM")).getDouble("playback_speed"); }
                catch (Exception e) { throw new RuntimeException(e); }
            }
        }
        // -1 when no started intent had this action.
        return speed;
    }

    @Test
    public void aRowOpensItsPodcastPageOrItsEpisodeCard() throws Exception
    {
        subscribe(garden);
        queue(episode(garden, "g1", "Watering in summer"));
        HostLoop.waitFor("the queue", 10000, () -> queued().equals("g1"));
        MainActivity activity = startLibrary();
        View library = library(activity);

        assertSections("Subscriptions (1)", library, R.id.podcasts_state_list);
        ((ViewGroup) section(library, R.id.podcasts_state_list, 0).findViewById(R.id.content)).getChildAt(0).performClick();
        HostLoop.run(500);
        PodcastFragment page = (PodcastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The page's podcast argument is the JSON of the clicked podcast, so its id is garden's
        // 101.
        assertEquals("101", new JSONObject(page.requireArguments().getString("podcast")).getString("id"));
        activity.onBackPressed();
        // The back press restores the library tab, which needs time to reload.
        HostLoop.run(1500);

        // Fetched again after returning to the tab.
        View back = library(activity);
        assertSections("Up Next (1)", back, R.id.episodes_state_list);
        ((ViewGroup) section(back, R.id.episodes_state_list, 0).findViewById(R.id.content)).getChildAt(0).performClick();
        HostLoop.run(1000);
        assertEquals(1, activity.findViewById(R.id.episode_card).getTag());
        // The episode card ends at y 0 with a tag of 1 after the row's click.
        assertEquals(0f, activity.findViewById(R.id.episode_card).getY(), 0f);
    }

    @Test
    public void anEpisodeFallsInItsSectionByItsPositionAndTheQueueKeepsItsOrder() throws Exception
    {
        PodcastStateManager.SetCachedPodcast(garden);
        // In progress; under 30 s left; over 97 % played with more than 30 s left; never started.
        PodcastStateManager.SetPodcastEpisodeState(garden, played(episode(garden, "a", "A"), 600000, 120000));
        // 600000 minus 575000 leaves 25 s, under 30 s.
        PodcastStateManager.SetPodcastEpisodeState(garden, played(episode(garden, "b", "B"), 600000, 575000));
        // 3600000 minus 3540000 leaves 60 s, over 30 s, but 3540000 / 3600000 is about 98.3 %,
        // over 97 %; d, at position 0, is expected in no section.
        PodcastStateManager.SetPodcastEpisodeState(garden, played(episode(garden, "c", "C"), 3600000, 3540000));
        PodcastStateManager.SetPodcastEpisodeState(garden, played(episode(garden, "d", "D"), 600000, 0));
        // The push path queues at the back or at the front; the front moves an episode already queued.
        queue(episode(garden, "q1", "Q1"), episode(garden, "q2", "Q2"), episode(garden, "q3", "Q3"));
        // A new object with q3's guid, so the front queue moves the episode by its key: q1 q2 q3
        // becomes q3 q1 q2.
        PodcastStateManager.SetEpisodeQueuedFront(episode(garden, "q3", "Q3"));
        HostLoop.waitFor("the queue", 10000, () -> queued().equals("q3 q1 q2"));

        // a is in progress (type 1), the queue keeps its order (type 2), and b and c, finished by
        // the two rules, are type 5.
        assertEquals("1:a 2:q3,q1,q2 5:b,c", sectionsOf());

        // Removed from continue listening it goes to history; removed from history it is gone.
        PodcastStateManager.RemoveContinueListeningEpisode(PodcastStateManager.GetCachedEpisode("a"));
        // a moves to history, while b leaves it, so history holds a and c.
        PodcastStateManager.RemoveEpisodeHistory(PodcastStateManager.GetCachedEpisode("b"));
        HostLoop.waitFor("the history", 10000, () -> PodcastStateManager.GetEpisodesHistory().length() == 2 && PodcastStateManager.GetContinueListeningEpisodes().length() == 0);
        // Section 1 is left out once empty, and a now sits with c in type 5.
        assertEquals("2:q3,q1,q2 5:a,c", sectionsOf());
    }

    /** The sections EpisodesStateViewModel builds, as "type:guid,guid ..."; only the queue's order is kept. */
    private static String sectionsOf() throws Exception
    {
        // Built directly on the application, with no fragment, so only the model's grouping is
        // tested.
        EpisodesStateViewModel model = new EpisodesStateViewModel(RuntimeEnvironment.getApplication());
        model.get();
        // The items are set asynchronously after get(), so this polls until they are non-null.
        HostLoop.waitFor("the sections", 10000, () -> model.getItems().getValue() != null);
        StringBuilder sections = new StringBuilder();
        for (JSONObject section : model.getItems().getValue())
        {
            // Each section's type is stored under the ITEM_VIEW_TYPE_EPISODES key.
            sections.append(sections.length() > 0 ? " " : "").append(section.getInt(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES)).append(':');
            JSONArray episodes = section.getJSONArray(EpisodesStateViewModel.EPISODES);
            List<String> guids = new ArrayList<>();
            for (int i = 0; i < episodes.length(); i++) { guids.add(PodcastStateManager.GetEpisodeKey(episodes.getJSONObject(i))); }
            // Only the queue's order is stored; the other sections are sorted so the result is
            // stable, giving "5:b,c".
            if (section.getInt(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES) != EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED) { Collections.sort(guids); }
            sections.append(String.join(",", guids));
        }
        return sections.toString();
    }
}
