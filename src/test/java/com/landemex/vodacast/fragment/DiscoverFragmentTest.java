/*
 * Robolectric tests of the Discover page inside MainActivity and of its parts on their own. They
 * cover the catalog list and the pages its tiles and row titles open, the search box with its
 * results and empty text, a catalog row's playback listener, SearchViewModel's merging of answers,
 * and CatalogRecyclerViewAdapter's rebinding of rows. The screen tests build the activity on the
 * Discover tab (startOnDiscover) and poll with HostLoop while fetches reach the local server. They
 * find views by type and shown text with find and texts. The two unit tests feed JSON built by
 * row, podcast, episode and array straight in.
 */
package com.landemex.vodacast.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.CatalogRecyclerViewAdapter;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.CatalogThumbnailView;
import com.landemex.vodacast.view.EpisodeEditStateView;
import com.landemex.vodacast.view.EpisodeThumbnailView;
import com.landemex.vodacast.view.PodcastThumbnailView;
import com.landemex.vodacast.view.SearchResultEpisodeView;
import com.landemex.vodacast.view.SearchResultPodcastView;
import com.landemex.vodacast.view.model.SearchViewModel;
import com.miravo.clip.analytics.utility.remote.model.task.EventTask;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * The Discover tab and its search as MainActivity hosts them, with the catalog and search results from the local server
 * (stubs/backend/data).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest
{
    @Before
    public void setUp()
    {
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
    }

    @Test
    public void theCatalogShowsItsRowsAndAPodcastTileOpensThePodcastPage() throws Exception
    {
        // Returns only once the Discover page is shown and the catalog has rows, so the counts
        // below read a loaded list.
        MainActivity main = startOnDiscover();
        RecyclerView catalog = main.findViewById(R.id.catalog_list);
        // The root catalog's seven rows; the first ones are drawn with their titles and tiles.
        assertEquals(7, catalog.getAdapter().getItemCount());
        assertTrue(texts(catalog).containsAll(List.of("Featured", "New episodes", "Browse")));
        // Only tiles that the RecyclerView has laid out are found, so the first one belongs to the
        // first drawn row. The local server's data gives that podcast id 102.
        List<PodcastThumbnailView> featured = find(catalog, PodcastThumbnailView.class);
        assertEquals(102, featured.get(0).getPodcast().getInt("id"));

        // The click changes the page through a fragment transaction, so the page is awaited rather
        // than read at once.
        featured.get(0).performClick();
        HostLoop.waitFor("the podcast page", 10000, () -> current(main) instanceof PodcastFragment);
        assertEquals("Night Sky Notes", ((TextView) current(main).requireView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aCatalogTileOpensItsSubCatalogARowTitleItsListAndAnEpisodeTileItsCard() throws Exception
    {
        MainActivity main = startOnDiscover();
        Fragment root = current(main);
        RecyclerView catalog = main.findViewById(R.id.catalog_list);

        // A catalog tile: its rows are fetched from the URL the tile carries.
        CatalogThumbnailView nature = find(catalog, CatalogThumbnailView.class).get(0);
        // This is the first catalog tile drawn. The first wait only checks that the container's
        // fragment is no longer the root page.
        nature.performClick();
        HostLoop.waitFor("the sub-catalog", 10000, () -> current(main) != root);
        RecyclerView subCatalog = current(main).requireView().findViewById(R.id.catalog_list);
        // The sub-catalog fetches its three rows. The short idle after them lets the rows and the
        // action bar title be drawn.
        HostLoop.waitFor("its rows", 10000, () -> subCatalog.getAdapter().getItemCount() == 3);
        HostLoop.run(100);
        assertEquals("Nature & Science", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("Shows", "Start here"), texts(subCatalog).subList(0, 2));
        main.onBackPressed();
        // The same root fragment instance must come back, so the check is by identity.
        HostLoop.waitFor("the root page", 10000, () -> current(main) == root);

        // The "Featured" row's title opens the whole row as a read-only list.
        ViewGroup featuredRow = (ViewGroup) catalog.getChildAt(0);
        featuredRow.findViewById(R.id.title_bar).performClick();
        HostLoop.run(500);
        // The card's tag is read as its state: 1 while the row's list is open over the page and 0
        // after back. The Featured row lists four podcasts.
        assertEquals(1, (int) root.requireView().findViewById(R.id.podcast_edit_state_card).getTag());
        assertEquals(4, ((RecyclerView) root.requireView().findViewById(R.id.podcast_list)).getAdapter().getItemCount());
        main.onBackPressed();
        assertEquals(0, (int) root.requireView().findViewById(R.id.podcast_edit_state_card).getTag());

        // An episode tile opens the episode card.
        find(catalog, EpisodeThumbnailView.class).get(0).performClick();
        HostLoop.run(500);
        assertEquals(1, (int) main.findViewById(R.id.episode_card).getTag());
    }

    @Test
    public void searchShowsResultsMatchingEveryWordOrTheEmptyTextAndAResultOpensItsPodcast() throws Exception
    {
        MainActivity main = startOnDiscover();
        SearchView search = main.findViewById(R.id.discover_search);
        RecyclerView results = main.findViewById(R.id.search_list);
        View progress = main.findViewById(R.id.search_progress);

        // Two letters search nothing.
        search.setQuery("ga", false);
        // A full second of looper time passes, yet the search area stays GONE because two letters
        // start no search.
        HostLoop.run(1000);
        assertEquals(View.GONE, main.findViewById(R.id.search_fragment).getVisibility());

        // "garden": one podcast and four episodes, each once although four calls return them.
        search.setQuery("garden", false);
        // The results are read only when the progress view is gone and the list is non-empty. This
        // keeps an earlier, partial answer from being counted.
        HostLoop.waitFor("the results", 10000, () -> progress.getVisibility() == View.GONE && results.getAdapter().getItemCount() > 0);
        HostLoop.run(100);
        // 1 + 1 + 1 + 4 stands for the Shows header, the one podcast, the Episodes header and four
        // episodes, each episode counted once.
        assertEquals(1 + 1 + 1 + 4, results.getAdapter().getItemCount());
        assertTrue(texts(results).containsAll(List.of("Shows", "Morning Garden", "Episodes")));

        // Shortened to two letters, the results start sliding out; typed on before they are gone (the clock stands
        // still while the searches come back), they come back and stay.
        search.setQuery("ga", false);
        // The wait ends as soon as the list is empty. The next query arrives before anything later
        // in the hiding can run.
        HostLoop.waitFor("the results cleared", 10000, () -> results.getAdapter().getItemCount() == 0);
        search.setQuery("garden", false);
        HostLoop.waitFor("the results again", 10000, () -> progress.getVisibility() == View.GONE && results.getAdapter().getItemCount() > 0);
        // A full second later the area must still be VISIBLE, so the earlier shortening did not
        // hide the new results.
        HostLoop.run(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_fragment).getVisibility());

        // Every word must match: "garden dark" leaves the one episode about a dark garden.
        search.setQuery("garden dark", false);
        // Two items are expected: the Episodes header and the one episode matching both words. No
        // podcast matches, so there is no Shows header.
        HostLoop.waitFor("fewer results", 10000, () -> progress.getVisibility() == View.GONE && results.getAdapter().getItemCount() == 2);
        HostLoop.run(100);
        SearchResultEpisodeView meteors = find(results, SearchResultEpisodeView.class).get(0);
        assertEquals("Meteor showers", ((TextView) meteors.findViewById(R.id.episode_title)).getText().toString());
        // An episode result opens the episode card.
        meteors.performClick();
        HostLoop.run(500);
        assertEquals(1, (int) main.findViewById(R.id.episode_card).getTag());
        // Played from the card, it is told to analytics with its podcast.
        main.findViewById(R.id.episode_card).findViewById(R.id.play).performClick();
        // The play event is found in the cached event JSON by the string podcast_id "102", the
        // episode's podcast in the server data.
        HostLoop.waitFor("the play event", 10000, () -> Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, "").contains("\"podcast_id\":\"102\""));
        main.onBackPressed();

        // No match: the empty text names the query.
        search.setQuery("zzzz", false);
        View empty = main.findViewById(R.id.search_state_empty);
        // The empty text shows once the searches for "zzzz" end with no result, and the list must
        // then hold nothing.
        HostLoop.waitFor("the empty text", 10000, () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals("Nothing found for \"zzzz\"", ((TextView) main.findViewById(R.id.search_state_empty_text)).getText().toString());

        // A podcast result opens its page.
        search.setQuery("morning", false);
        HostLoop.waitFor("the podcast result", 10000, () -> progress.getVisibility() == View.GONE && results.getAdapter().getItemCount() > 0);
        HostLoop.run(100);
        find(results, SearchResultPodcastView.class).get(0).performClick();
        HostLoop.waitFor("the podcast page", 10000, () -> current(main) instanceof PodcastFragment);
        assertEquals("Morning Garden", ((TextView) current(main).requireView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aStartedEpisodesCatalogRowStopsListeningToPlaybackWhenTheScreenCloses() throws Exception
    {
        // Only this test's rows are counted.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Tomatoes from seed, 3 s into its 8 s: its row in the "Latest" list shows and follows its progress.
        JSONObject tomatoes = new JSONObject().put(PodcastAdapter.EPISODE_GUID, "morning-garden-1");
        // The saved state is built from a copy, so tomatoes keeps only its guid, which is the key
        // later passed to GetEpisodePosition.
        PodcastStateManager.SetCachedEpisode(new JSONObject(tomatoes.toString()).put(PodcastAdapter.EPISODE_PODCAST_KEY, "101")
                .put(PodcastAdapter.EPISODE_CURRENT_DURATION, 8000).put(PodcastAdapter.EPISODE_CURRENT_POSITION, 3000));
        // The save lands later, so the stored position is awaited: element 1 of the returned
        // array, 3000 of the 8000 ms.
        HostLoop.waitFor("the saved position", 10000, () -> PodcastStateManager.GetEpisodePosition(tomatoes)[1] == 3000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        RecyclerView catalog = controller.get().findViewById(R.id.catalog_list);
        HostLoop.waitFor("the catalog", 30000, () -> catalog.getAdapter() != null && catalog.getAdapter().getItemCount() > 0);
        // Each poll scrolls to position 5 and idles 100 ms, so the row holding the started episode
        // gets bound and registers its receiver. Exactly one registered row is awaited.
        HostLoop.waitFor("the started episode's row", 10000, () -> {
            catalog.scrollToPosition(5);
            HostLoop.run(100);
            return rowsListening() == 1;
        });

        // Pausing, stopping and destroying the screen must unregister that receiver, so none is
        // counted afterwards.
        controller.pause().stop().destroy();
        assertEquals(0, rowsListening());
    }

    @Test
    public void searchKeepsThePopularOrderDropsDuplicatesAndIgnoresAnOlderQuery() throws Exception
    {
        // The view model is driven directly: answers are handed to its callbacks as the network
        // would deliver them, in a mixed order.
        SearchViewModel search = new SearchViewModel(RuntimeEnvironment.getApplication());
        // A query of two letters makes no calls; the four answers below stand for the four calls of one query.
        search.search("ab");
        // The expected rows show the answer flagged true setting the leading order. Podcasts 2 and
        // 1 come from it, then 3 from the other answer without repeating 1. Episodes a and b come
        // from the flagged answer, with the earlier b not repeated.
        search.onPodcastsDiscoveryResult(array(podcast(2), podcast(1)), "ab", true);
        search.onPodcastsDiscoveryResult(array(podcast(1), podcast(3)), "ab", false);
        search.onEpisodesDiscoveryResult(array(episode("b")), "ab", false);
        search.onEpisodesDiscoveryResult(array(episode("a"), episode("b")), "ab", true);
        // An answer for a query typed earlier is dropped.
        search.onPodcastsDiscoveryResult(array(podcast(9)), "old", false);

        List<String> rows = new ArrayList<>();
        for (JSONObject item : search.getItems().getValue())
            rows.add(item.getInt(SearchViewModel.ITEM_VIEW_TYPE) + ":" + item.optString("id", item.optString("guid")));
        // Each row reads as view type:id or guid. Type 0 is the podcast header with no id, 1 a
        // podcast, 2 the episode header and 3 an episode. Podcast 9 from the old query is absent.
        assertEquals(List.of("0:", "1:2", "1:1", "1:3", "2:", "3:a", "3:b"), rows);
    }

    @Test
    public void aRecycledCatalogRowShowsItsOwnTitleAndLayoutAndAThreeEpisodeTileCachesItsPodcast() throws Exception
    {
        List<String> opened = new ArrayList<>();
        CatalogRecyclerViewAdapter catalog = new CatalogRecyclerViewAdapter(new ICatalogInteractionListener()
        {
            @Override public void onCatalogPodcastsInteraction(JSONObject item) { }
            @Override public void onCatalogEpisodesInteraction(JSONObject item) { }
            @Override public void onCatalogCatalogInteraction(JSONObject catalog) { }
            @Override public void onCatalogPodcastInteraction(JSONObject podcast) { }
            // Records what General.GetText reads from the clicked episode under that key string;
            // the test later expects "101".
            @Override public void onCatalogEpisodeInteraction(JSONObject episode) { opened.add(General.GetText(episode, "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_PODCAST_KEY")); }
        }, 0);
        JSONArray two = array(podcast(101).put("title", "Morning Garden"), podcast(102).put("title", "Night Sky Notes"));
        JSONArray four = array(podcast(101), podcast(102), podcast(103), podcast(104));
        JSONArray episodes = array(episode("g1").put("podcast", podcast(101).put("title", "Morning Garden")), episode("g2").put("podcast", podcast(101)), episode("g3").put("podcast", podcast(101)));
        // Three rows are set: an untitled horizontal row of two podcasts, a titled horizontal row
        // of four, and a grid row of three episodes. Each episode carries its podcast, and only
        // the first carries a title.
        catalog.setItems(new ArrayList<>(List.of(row("", "horizontal", "show", two), row("More shows", "horizontal", "show", four), row("New episodes", "grid", "episode", episodes))));
        RecyclerView.Adapter adapter = catalog;
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A holder of an untitled short row, recycled for a titled row of four: the title shows, the content scrolls from the start.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 1);
        // Binding position 0 and then position 1 to the same holder stands for RecyclerView
        // reusing it. Anything the short untitled row leaves behind would show in the asserts
        // below.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.title_bar).getVisibility());
        FrameLayout.LayoutParams content = (FrameLayout.LayoutParams) holder.itemView.findViewById(R.id.content).getLayoutParams();
        // After rebinding, the content is WRAP_CONTENT wide with UNSPECIFIED_GRAVITY, so no layout
        // from the two-tile row remains.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, content.width);
        assertEquals(FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY, content.gravity);

        // A tile of a three-episode grid row caches its podcast, as the episode card reads it from there.
        RecyclerView.ViewHolder grid = adapter.createViewHolder(parent, 2);
        // A holder of view type 2 is bound to the grid row at position 2, and its first card is
        // clicked directly.
        adapter.bindViewHolder(grid, 2);
        grid.itemView.findViewById(R.id.episode_first_card).performClick();
        assertEquals(List.of("101"), opened);
        // The podcast is cached later, so it is awaited. Its title can only have come from the
        // first episode's podcast, which is the only one with a title.
        HostLoop.waitFor("the podcast cached", 5000, () -> PodcastStateManager.GetCachedPodcast("101") != null);
        assertEquals("Morning Garden", General.GetText(PodcastStateManager.GetCachedPodcast("101"), "title"));
    }

    private static JSONObject row(String title, String layout, String itemType, JSONArray items) throws Exception
    {
        return new JSONObject().put("title", title).put("layout", layout).put("item_type", itemType).put("items", items);
    }

    /**
     * Builds MainActivity on the Discover tab. It returns once the page is in fragment_container
     * and the catalog has rows, plus 100 ms more for them to be drawn.
     */
    private static MainActivity startOnDiscover() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        HostLoop.waitFor("the Discover page", 10000, () -> current(main) instanceof DiscoverFragment);
        RecyclerView catalog = main.findViewById(R.id.catalog_list);
        HostLoop.waitFor("the catalog", 10000, () -> catalog.getAdapter().getItemCount() > 0);
        HostLoop.run(100);
        return main;
    }

    /** The episode rows (EpisodeEditStateView) registered for the audio control's position broadcasts. */
    private static int rowsListening()
    {
        // Reads LocalBroadcastManager's private receiver map by reflection. A receiver counts when
        // its class name starts with EpisodeEditStateView's name followed by "$", meaning a class
        // nested in it.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        int rows = 0;
        for (BroadcastReceiver receiver : receivers.keySet())
            if (receiver.getClass().getName().startsWith(EpisodeEditStateView.class.getName() + "$"))
                rows++;
        return rows;
    }

    private static Fragment current(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Minimal JSON items: a podcast has only its id and an episode only its guid, which are the
     * keys the search rows are read by.
     */
    private static JSONObject podcast(int id) throws Exception
    {
        return new JSONObject().put("id", id);
    }

    private static JSONObject episode(String guid) throws Exception
    {
        return new JSONObject().put("guid", guid);
    }

    private static JSONArray array(JSONObject... items)
    {
        JSONArray array = new JSONArray();
        for (JSONObject item : items)
            array.put(item);
        return array;
    }

    /** The views of the given type under root, in drawing order. */
    static <T extends View> List<T> find(View root, Class<T> type)
    {
        // Depth-first from root, with root first and then each child's subtree in child order, so
        // the list follows drawing order within each parent.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The non-empty texts shown under root, in drawing order. */
    static List<String> texts(View root)
    {
        // Only a TextView's own visibility is checked, so one inside a hidden parent still counts
        // if it is VISIBLE and has text.
        List<String> texts = new ArrayList<>();
        for (TextView text : find(root, TextView.class))
            if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0)
                texts.add(text.getText().toString());
        return texts;
    }
}
