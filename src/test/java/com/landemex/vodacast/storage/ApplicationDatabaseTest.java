/*
 * Tests the database the app opens through MainActivity.GetApplicationDatabase, one DAO at a time:
 * episodes for continue-listening and archiving, queues for order, and bookmarks for keeping
 * episode and podcast kinds apart. open clears MainActivity's static instance before each test so
 * the database belongs to that test's application, and close shuts it afterwards. episode builds
 * the JSON that an Episode row is made from, all under podcast p1, and ids joins the guids so a
 * list's order reads as one string.
 */
package com.landemex.vodacast.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landemex.vodacast.activity.MainActivity;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDatabaseTest
{
    private ApplicationDatabase db;

    // Opened as the app opens it; Robolectric keeps the static instance between tests.
    @Before
    public void open()
    {
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
        db = MainActivity.GetApplicationDatabase();
    }

    @After
    public void close() { db.close(); }

    /**
     * Duration is fixed at 600000 ms; the position decides the list: 120000 puts the episode in
     * continue listening, 0 keeps it out, and -1 archives it, as the first test checks.
     */
    private static JSONObject episode(String guid, int position) throws Exception
    {
        return new JSONObject()
                .put(PodcastAdapter.EPISODE_GUID, guid)
                .put(PodcastAdapter.EPISODE_PODCAST_KEY, "p1")
                .put(PodcastAdapter.EPISODE_CURRENT_DURATION, 600000)
                .put(PodcastAdapter.EPISODE_CURRENT_POSITION, position);
    }

    private static String ids(List<JSONObject> episodes)
    {
        StringBuilder ids = new StringBuilder();
        for (JSONObject episode : episodes) { ids.append(episode.optString(PodcastAdapter.EPISODE_GUID)); }
        return ids.toString();
    }

    @Test
    public void anEpisodeWithAPositionIsInContinueListeningUntilArchived() throws Exception
    {
        EpisodesDao episodes = db.getEpisodesDao();
        episodes.insert(new Episode(episode("a", 120000)));
        episodes.insert(new Episode(episode("b", 0)));

        // Only a, at position 120000, is in continue listening; b at 0 is not.
        assertEquals("a", ids(episodes.getContinueListening()));
        assertEquals(120000, episodes.get("a").getInt(PodcastAdapter.EPISODE_CURRENT_POSITION));
        assertFalse(episodes.getArchived("a"));

        // PodcastStateManager archives by saving the episode again with position -1.
        assertEquals(1, episodes.update(new Episode(episode("a", -1))));

        // update returned 1 changed row; a has now left continue listening and is the only
        // archived episode.
        assertEquals("", ids(episodes.getContinueListening()));
        assertEquals("a", ids(episodes.getArchived()));
        assertTrue(episodes.getArchived("a"));
        assertFalse(episodes.getArchived("b"));
    }

    @Test
    public void theQueueKeepsTheOrderItWasGiven() throws Exception
    {
        for (String guid : new String[]{"a", "b", "c"}) { db.getEpisodesDao().insert(new Episode(episode(guid, 0))); }
        QueuesDao queues = db.getQueuesDao();

        // Deleting and inserting in one transaction replaces queue 0 as a whole; rows come back in
        // insert order, not sorted by guid.
        db.runInTransaction(() -> { queues.delete(0); queues.insert(Arrays.asList(new Queue(0, "c"), new Queue(0, "a"), new Queue(0, "b"))); });
        assertEquals("cab", ids(queues.getQueuedEpisodes()));

        // Reordered: the whole queue is written again.
        db.runInTransaction(() -> { queues.delete(0); queues.insert(Arrays.asList(new Queue(0, "b"), new Queue(0, "c"), new Queue(0, "a"))); });
        assertEquals("bca", ids(queues.getQueuedEpisodes()));

        // Queued at the front: the list names the episode first and again at its old place.
        db.runInTransaction(() -> { queues.delete(0); queues.insert(Arrays.asList(new Queue(0, "a"), new Queue(0, "b"), new Queue(0, "c"), new Queue(0, "a"))); });
        // a is listed twice, yet the result is abc: the first a is kept and the later one adds no
        // second entry.
        assertEquals("abc", ids(queues.getQueuedEpisodes()));

        // Deleting a and inserting it again moves it to the end, giving bca, so the order follows
        // insertion.
        queues.delete(new Queue(0, "a"));
        queues.insert(new Queue(0, "a"));
        assertEquals("bca", ids(queues.getQueuedEpisodes()));
        assertTrue(queues.getQueued(0, "a"));
    }

    @Test
    public void episodeAndPodcastBookmarksOfTheSameIdStayApart() throws Exception
    {
        // Episode x and podcast x share one id, so only the bookmark type keeps them apart.
        db.getEpisodesDao().insert(new Episode(episode("x", 0)));
        db.getPodcastsDao().insert(new Podcast(new JSONObject().put("id", "x")));
        BookmarksDao bookmarks = db.getBookmarkDao();

        bookmarks.insert(new Bookmark(Bookmark.BOOKMARK_TYPE_EPISODE, "x"));
        // getBookmarked takes the type first: after an episode bookmark, type 0 finds x and type 1
        // does not.
        assertTrue(bookmarks.getBookmarked(0, "x"));
        assertFalse(bookmarks.getBookmarked(1, "x"));
        assertEquals(1, bookmarks.getBookmarkedEpisodes().size());
        assertEquals(0, bookmarks.getBookmarkedPodcasts().size());

        bookmarks.insert(new Bookmark(Bookmark.BOOKMARK_TYPE_PODCAST, "x"));
        // Deleting the episode bookmark removes exactly one row and leaves the podcast bookmark in
        // place.
        assertEquals(1, bookmarks.delete(new Bookmark(Bookmark.BOOKMARK_TYPE_EPISODE, "x")));
        assertFalse(bookmarks.getBookmarked(0, "x"));
        assertTrue(bookmarks.getBookmarked(1, "x"));
        assertEquals(0, bookmarks.getBookmarkedEpisodes().size());
        assertEquals("x", bookmarks.getBookmarkedPodcasts().get(0).getString("id"));
    }
}
