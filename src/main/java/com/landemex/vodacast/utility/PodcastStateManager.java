/*
 * Keeps podcast and episode state in the application database and in shared preferences: library
 * settings, last played items, bookmarks, subscriptions, the play queue, listening progress and a
 * cache of podcast and episode JSON. Playback progress comes in through SetPodcastEpisodeState,
 * which caches the episode and podcast and records the last played pair; the continue-listening,
 * history and position readers then read those cached rows. Many writers hand their work to
 * AsyncTask.execute and return at once, while the non-LiveData readers query on the calling
 * thread, so a read right after such a write may not see it yet. CleanUp deletes cached episodes
 * and podcasts that are no longer bookmarked, queued, subscribed or downloaded and are more than a
 * month old.
 */
package com.landemex.vodacast.utility;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.landemex.vodacast.activity.MainActivity;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.landemex.vodacast.storage.ApplicationDatabase;
import com.landemex.vodacast.storage.Bookmark;
import com.landemex.vodacast.storage.Episode;
import com.landemex.vodacast.storage.LibrarySettings;
import com.landemex.vodacast.storage.Podcast;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.storage.Queue;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastStateManager
{
    /**
     * All database access in this class goes through this one accessor.
     */
    private static ApplicationDatabase GetApplicationDatabase() { return MainActivity.GetApplicationDatabase(); }

    // Library settings

    private static final int LIBRARY_SETTINGS_ID = 1;
    /**
     * Forces id 1 onto the passed object, the same id that GetLibrarySettings and the library-wide
     * speed query read, so library settings sit in a single row.
     */
    public static void SetLibrarySettings(LibrarySettings librarySettings) { librarySettings.id = LIBRARY_SETTINGS_ID; GetApplicationDatabase().getLibrarySettingsDao().insert(librarySettings); }
    public static LibrarySettings GetLibrarySettings()
    {
        LibrarySettings librarySettings = GetApplicationDatabase().getLibrarySettingsDao().get(LIBRARY_SETTINGS_ID);
        // With no stored row, returns fresh defaults that carry id 1 but are not saved; only a
        // later SetLibrarySettings persists them.
        if (librarySettings == null) { librarySettings = new LibrarySettings(); librarySettings.id = LIBRARY_SETTINGS_ID; }
        return librarySettings;
    }
    public static LiveData<Float> GetPlaybackSpeedLive() { return GetApplicationDatabase().getLibrarySettingsDao().getPlaybackSpeedLive(LIBRARY_SETTINGS_ID); }
    /**
     * Per-podcast speed comes from that podcast's subscription settings, keyed by its "id" field,
     * unlike the library-wide overload above.
     */
    public static LiveData<Float> GetPlaybackSpeedLive(JSONObject podcast) { return GetApplicationDatabase().getPodcastSubscriptionDao().getPlaybackSpeedLive(GetPodcastKey(podcast)); }

    // Player

    public static boolean SetPodcastEpisodeState(JSONObject podcast, JSONObject episode)
    {
        // Returns KEEP (false) when either argument is null or reading the episode's numbers
        // throws. It returns REMOVE (true) when the episode has no progress or is still in
        // progress, and KEEP when the episode counts as complete.
        boolean cached = KEEP;
        if ((podcast != null) && (episode != null))
        {
            boolean episodeState = REMOVE;
            try
            {
                // Only a positive position counts as progress. Zero and the negative sentinels
                // fall to the else branch, which records the pair as last played without caching
                // the episode.
                if (episode.has(PodcastAdapter.EPISODE_CURRENT_DURATION) &&
                    episode.has(PodcastAdapter.EPISODE_CURRENT_POSITION) &&
                    (episode.getInt(PodcastAdapter.EPISODE_CURRENT_POSITION) > 0))
                {
                    // A complete episode is marked archived and the last-played keys are cleared,
                    // so GetLastPodcastPlayed and GetLastEpisodePlayed then return null.
                    if (GetEpisodeComplete(episode.getInt(PodcastAdapter.EPISODE_CURRENT_DURATION), episode.getInt(PodcastAdapter.EPISODE_CURRENT_POSITION)))
                    {
                        RemoveContinueListeningEpisode(episode);
                        SetLastPlayed(null, null);
                        episodeState = KEEP;
                    }
                    else
                    {
                        SetCachedEpisode(episode);
                        SetLastPlayed(podcast, episode);
                    }
                }
                else { SetLastPlayed(podcast, episode); }
            }
            catch (Exception ex) { return cached; }

            // Reached only if reading the episode did not throw. The podcast is cached whichever
            // branch ran, and its failures are swallowed so the computed state is still returned.
            try { SetCachedPodcast(podcast); }
            catch (Exception ex) { }
            cached = episodeState;
        }

        return cached;
    }

    /**
     * Only keys are stored in preferences. The getters resolve them through the cached podcast and
     * episode tables, so they depend on those rows still being present, and any exception gives
     * null.
     */
    private static final String LAST_PODCAST_PLAYED = "com.landemex.vodacast.utility.PodcastStateManager.LAST_PODCAST_PLAYED";
    private static void SetLastPlayed(JSONObject podcast, JSONObject episode) { SetLastPodcastPlayed(podcast); SetLastEpisodePlayed(episode); }
    private static void SetLastPodcastPlayed(JSONObject podcast) { if (podcast != null) { Preferences.SetSharedPreference(LAST_PODCAST_PLAYED, GetPodcastKey(podcast)); } else { Preferences.SetSharedPreference(LAST_PODCAST_PLAYED, null); } }
    public static JSONObject GetLastPodcastPlayed() { try { String podcastKey = Preferences.GetSharedPreference(LAST_PODCAST_PLAYED, null); if (podcastKey != null) { return GetCachedPodcast(podcastKey); } } catch (Exception ex) { } return null; }

    private static final String LAST_EPISODE_PLAYED = "com.landemex.vodacast.utility.PodcastStateManager.LAST_EPISODE_PLAYED";
    private static void SetLastEpisodePlayed(JSONObject episode) { if (episode != null) { Preferences.SetSharedPreference(LAST_EPISODE_PLAYED, String.valueOf(GetEpisodeKey(episode))); } else { Preferences.SetSharedPreference(LAST_EPISODE_PLAYED, null); } }
    public static JSONObject GetLastEpisodePlayed() { try { String episodeKey = Preferences.GetSharedPreference(LAST_EPISODE_PLAYED, null); if (episodeKey != null) { return GetCachedEpisode(episodeKey); } } catch (Exception ex) { } return null; }

    // Podcasts bookmarks

    public static JSONObject GetEpisodePodcast(JSONObject episode) { return GetApplicationDatabase().getPodcastsDao().get(General.GetText(episode, PodcastAdapter.EPISODE_PODCAST_KEY)); }
    public static JSONArray GetBookmarkedPodcasts()
    {
        JSONArray podcastsArray = new JSONArray();
        List<JSONObject> podcastsList = GetApplicationDatabase().getBookmarkDao().getBookmarkedPodcasts();
        for (JSONObject podcast : podcastsList) { podcastsArray.put(podcast); }

        return podcastsArray;
    }
    /**
     * Podcast and episode bookmarks share one table: the first Bookmark argument is 1 for podcast
     * keys and 0 for episode keys throughout this class.
     */
    public static LiveData<Boolean> GetPodcastBookmarkedLive(JSONObject podcast) { return GetApplicationDatabase().getBookmarkDao().getBookmarkedLive(1, GetPodcastKey(podcast)); }
    public static void SetPodcastBookmarked(JSONObject podcast)
    {
        // Toggles in the background: if a bookmark exists it is deleted and an unbookmark event is
        // sent, otherwise it is inserted and a bookmark event is sent. Only the podcast key is
        // filled in the event.
        AsyncTask.execute(() ->
        {
            Bookmark bookmark = new Bookmark(1, GetPodcastKey(podcast));
            if (GetApplicationDatabase().getBookmarkDao().getBookmarked(1, GetPodcastKey(podcast))) { GetApplicationDatabase().getBookmarkDao().delete(bookmark); new EventModelAdapter(null).eventUserUnbookmark(GetPodcastKey(podcast), null, null, null); }
            else { GetApplicationDatabase().getBookmarkDao().insert(bookmark); new EventModelAdapter(null).eventUserBookmark(GetPodcastKey(podcast), null, null, null); }
        });
    }

    // Podcast settings

    public static JSONArray GetSubscribedPodcasts()
    {
        JSONArray podcastsArray = new JSONArray();
        List<JSONObject> podcastsList = GetApplicationDatabase().getPodcastSubscriptionDao().getSubscribedPodcasts();
        for (JSONObject podcastKey : podcastsList) { podcastsArray.put(podcastKey); }

        return podcastsArray;
    }
    public static boolean GetPodcastSubscribed(JSONObject podcast) { return GetApplicationDatabase().getPodcastSubscriptionDao().getPodcastSubscribed(GetPodcastKey(podcast)); }
    public static PodcastSubscriptionSettings GetPodcastSubscription(JSONObject podcast) { return GetApplicationDatabase().getPodcastSubscriptionDao().getPodcastSubscription(GetPodcastKey(podcast)); }

    public static void SetPodcastSubscription(PodcastSubscriptionSettings podcastSubscriptionSettings) { GetApplicationDatabase().getPodcastSubscriptionDao().insert(podcastSubscriptionSettings); }
    public static void UpdatePodcastSubscription(PodcastSubscriptionSettings podcastSubscriptionSettings) { GetApplicationDatabase().getPodcastSubscriptionDao().update(podcastSubscriptionSettings); }

    // Episode position

    public static Integer[] GetEpisodePosition(JSONObject episode)
    {
        // Returns {duration, position} parsed from the cached episode's text, or {0, 0} when the
        // episode isn't cached or lacks either field.
        Integer[] episodePosition = { 0, 0 };

        JSONObject cachedEpisode = GetApplicationDatabase().getEpisodesDao().get(GetEpisodeKey(episode));
        if ((cachedEpisode != null) && cachedEpisode.has(PodcastAdapter.EPISODE_CURRENT_DURATION) && cachedEpisode.has(PodcastAdapter.EPISODE_CURRENT_POSITION))
        {
            episodePosition[0] = Integer.valueOf(General.GetText(cachedEpisode, PodcastAdapter.EPISODE_CURRENT_DURATION));
            episodePosition[1] = Integer.valueOf(General.GetText(cachedEpisode, PodcastAdapter.EPISODE_CURRENT_POSITION));
        }

        return episodePosition;
    }

    // Podcasts continue listening

    public static JSONArray GetContinueListeningEpisodes()
    {
        JSONArray episodesArray = new JSONArray();
        // The DAO's continue-listening rows are filtered again with GetEpisodeComplete, so only
        // unfinished episodes are returned.
        List<JSONObject> episodesList = GetApplicationDatabase().getEpisodesDao().getContinueListening();
        for (JSONObject episode : episodesList)
        {
            if (!GetEpisodeComplete(Integer.parseInt(General.GetText(episode, PodcastAdapter.EPISODE_CURRENT_DURATION)), Integer.parseInt(General.GetText(episode, PodcastAdapter.EPISODE_CURRENT_POSITION))))
            { episodesArray.put(episode); }
        }

        return episodesArray;
    }

    // Complete when more than 97% played or less than 30 seconds remaining
    private static boolean GetEpisodeComplete(int duration, int position)
    {
        boolean episodesComplete = false;
        // Duration is reduced by 1000 before the ratio, and the percentage is truncated before the
        // comparison. Example: duration 3600000 gives a divisor of 3599000. Position 3530000 gives
        // 98.08%, which truncates to 98 > 97, so the episode is complete. Position 3500000 gives
        // 97.25%, which truncates to 97 and does not count.
        float resultPercentage = (((float)position / (duration - 1000)) * 100F); if ((int)resultPercentage > 97) { episodesComplete = true; }
        // Checked independently of the percentage. Duration 600000 with position 585000 truncates
        // to 97%, yet only 15000 remains, under 30000, so the episode is complete. Any duration
        // under 30000 with a non-negative position is always complete.
        int resultRemaining = duration - position; if (resultRemaining < 30000) { episodesComplete = true; }

        return episodesComplete;
    }

    /**
     * Modifies the passed object, setting its position to ARCHIVED_EPISODE (-1), then re-caches it
     * in the background; failures are ignored.
     */
    public static void RemoveContinueListeningEpisode(JSONObject episode) { try { episode.put(PodcastAdapter.EPISODE_CURRENT_POSITION, ARCHIVED_EPISODE); SetCachedEpisode(episode); } catch (Exception ex) { } }

    // Queued episodes

    public static JSONArray GetQueuedEpisodes()
    {
        JSONArray episodesArray = new JSONArray();
        List<JSONObject> episodesList = GetApplicationDatabase().getQueuesDao().getQueuedEpisodes();
        for (JSONObject episode : episodesList) { episodesArray.put(episode); }

        return episodesArray;
    }

    /**
     * Expects an array of episode key strings, not episode objects. The whole list is built first,
     * so a bad element aborts before anything is written. It then clears queue 0 and inserts the
     * keys in array order inside one transaction.
     */
    public static void SetQueuedEpisodes(JSONArray episodesArray)
    {
        AsyncTask.execute(() ->
        {
            try
            {
                List<Queue> queuesList = new ArrayList<>();
                for (int i = 0; i < episodesArray.length(); i++) { String episodeKey = episodesArray.getString(i); queuesList.add(new Queue(0, episodeKey)); }
                GetApplicationDatabase().runInTransaction(() -> { GetApplicationDatabase().getQueuesDao().delete(0); GetApplicationDatabase().getQueuesDao().insert(queuesList); });
            }
            catch (Exception ex) { }
        });
    }

    public static boolean GetEpisodeQueued(JSONObject episode) { return GetApplicationDatabase().getQueuesDao().getQueued(0, GetEpisodeKey(episode)); }
    public static LiveData<Boolean> GetEpisodeQueuedLive(JSONObject episode) { return GetApplicationDatabase().getQueuesDao().getQueuedLive(0, GetEpisodeKey(episode)); }
    public static void SetEpisodeQueuedFront(JSONObject selectedEpisode)
    {
        AsyncTask.execute(() ->
        {
            try
            {
                // The new order is the selected key first, followed by the current queue in stored
                // order; queue 0 is then rewritten in one transaction. The selection is not taken
                // out of the rest of the list if it was already queued.
                List<Queue> queuesList = new ArrayList<>(); queuesList.add(new Queue(0, GetEpisodeKey(selectedEpisode)));
                List<JSONObject> episodesList = GetApplicationDatabase().getQueuesDao().getQueuedEpisodes();
                for (JSONObject queuedEpisode : episodesList) { queuesList.add(new Queue(0, GetEpisodeKey(queuedEpisode))); }
                GetApplicationDatabase().runInTransaction(() -> { GetApplicationDatabase().getQueuesDao().delete(0); GetApplicationDatabase().getQueuesDao().insert(queuesList); });
            }
            catch (Exception ex) { }
        });
    }

    public static void SetEpisodeQueued(JSONObject episode, boolean queued)
    {
        AsyncTask.execute(() ->
        {
            // Adds or removes a single key and leaves the other queued keys as they are.
            Queue queue = new Queue(0, GetEpisodeKey(episode));
            if (queued) { GetApplicationDatabase().getQueuesDao().insert(queue); }
            else { GetApplicationDatabase().getQueuesDao().delete(queue); }
        });
    }

    // Episodes bookmarks

    public static JSONArray GetBookmarkedEpisodes()
    {
        JSONArray episodesArray = new JSONArray();
        List<JSONObject> episodesList = GetApplicationDatabase().getBookmarkDao().getBookmarkedEpisodes();
        for (JSONObject episode : episodesList) { episodesArray.put(episode); }

        return episodesArray;
    }

    public static LiveData<Boolean> GetEpisodeBookmarkedLive(JSONObject episode) { return GetApplicationDatabase().getBookmarkDao().getBookmarkedLive(0, GetEpisodeKey(episode)); }
    public static void SetEpisodeBookmarked(JSONObject episode)
    {
        AsyncTask.execute(() ->
        {
            Bookmark bookmark = new Bookmark(0, GetEpisodeKey(episode));
            // Episode events carry the episode key and the episode's "id" field (null when absent)
            // in place of the podcast key.
            if (GetApplicationDatabase().getBookmarkDao().getBookmarked(0, GetEpisodeKey(episode))) { GetApplicationDatabase().getBookmarkDao().delete(bookmark); new EventModelAdapter(null).eventUserUnbookmark(null, GetEpisodeKey(episode), General.GetText(episode, "id", null), null); }
            else { GetApplicationDatabase().getBookmarkDao().insert(bookmark); new EventModelAdapter(null).eventUserBookmark(null, GetEpisodeKey(episode), General.GetText(episode, "id", null), null); }
        });
    }

    // Episodes history

    public static boolean GetEpisodePlayedLive(JSONObject episode) { return GetApplicationDatabase().getEpisodesDao().getArchived(GetEpisodeKey(episode)); }

    public static JSONArray GetEpisodesHistory()
    {
        JSONArray episodesArray = new JSONArray();
        List<JSONObject> episodesList = GetApplicationDatabase().getEpisodesDao().getArchived();
        for (JSONObject episode : episodesList) { episodesArray.put(episode); }

        return episodesArray;
    }

    /**
     * Sets the position to FINISHED_EPISODE (-2) rather than ARCHIVED_EPISODE on the passed
     * object, then re-caches it in the background; failures are ignored.
     */
    public static void RemoveEpisodeHistory(JSONObject episode) { try { episode.put(PodcastAdapter.EPISODE_CURRENT_POSITION, FINISHED_EPISODE); SetCachedEpisode(episode); } catch (Exception ex) { } }

    // Podcasts cache

    public static String GetPodcastKey(JSONObject podcast) { return General.GetText(podcast, "id"); }

    public static JSONObject GetCachedPodcast(String podcastKey) { return GetApplicationDatabase().getPodcastsDao().get(podcastKey); }
    public static void SetCachedPodcast(JSONObject podcast) { SetCachedPodcast(podcast, KEEP); }
    /**
     * KEEP inserts and REMOVE deletes; either way the write runs in the background, so the call
     * returns before the row changes.
     */
    private static void SetCachedPodcast(JSONObject podcast, boolean remove)
    {
        AsyncTask.execute(() ->
        {
            if (remove) { GetApplicationDatabase().getPodcastsDao().delete(new Podcast(podcast)); }
            else { GetApplicationDatabase().getPodcastsDao().insert(new Podcast(podcast)); }
        });
    }

    // Episodes cache

    public static String GetEpisodeKey(JSONObject episode) { return General.GetText(episode, PodcastAdapter.EPISODE_GUID); }
    public static String GetEpisodeSearchKey(JSONObject episode) { return General.GetText(episode, "guid"); }

    public static JSONObject GetCachedEpisode(String episodeKey) { return GetApplicationDatabase().getEpisodesDao().get(episodeKey); }
    public static void SetCachedEpisode(JSONObject episode) { SetCachedEpisode(episode, KEEP); }
    /**
     * Same KEEP/REMOVE switch as the podcast cache writer; public callers always insert.
     */
    private static void SetCachedEpisode(JSONObject episode, boolean remove)
    {
        AsyncTask.execute(() ->
        {
            if (remove) { GetApplicationDatabase().getEpisodesDao().delete(new Episode(episode)); }
            else { GetApplicationDatabase().getEpisodesDao().insert(new Episode(episode)); }
        });
    }

    /**
     * Checks on the calling thread whether the episode row exists, then inserts it when missing or
     * updates it in place, both in the background.
     */
    public static void UpdateEpisodeState(JSONObject episode) { if (GetApplicationDatabase().getEpisodesDao().getEpisode(GetEpisodeKey(episode)) == null) { SetCachedEpisode(episode); } else { UpdateCachedEpisode(episode); } }
    private static void UpdateCachedEpisode(JSONObject episode) { AsyncTask.execute(() -> GetApplicationDatabase().getEpisodesDao().update(new Episode(episode))); }

    // Cache clean

    private static final boolean KEEP = false;
    private static final boolean REMOVE = true;

    public static void CleanUp()
    {
        AsyncTask.execute(() ->
        {
            List<JSONObject> episodesList = GetApplicationDatabase().getEpisodesDao().get();
            for (JSONObject episode : episodesList)
            {
                if (CanRemoveEpisode(episode))
                {
                    GetApplicationDatabase().getEpisodesDao().delete(new Episode(episode));
                    // The episode row is deleted before the podcast check because CanRemovePodcast
                    // needs the podcast to have no cached episodes left. Removing a podcast also
                    // resets its episodes-reversed preference and deletes its subscription
                    // settings.
                    JSONObject podcast = GetEpisodePodcast(episode); if ((podcast != null) && CanRemovePodcast(podcast)) { AppPreferences.SetEpisodesReversed(GetPodcastKey(podcast), false); GetApplicationDatabase().getPodcastSubscriptionDao().deletePodcastSubscription(GetPodcastKey(podcast)); GetApplicationDatabase().getPodcastsDao().delete(new Podcast(podcast)); }
                }
            }

            // This second pass reads the podcast list after the episode loop. It catches podcasts
            // that meet the conditions without any of their episodes having been removed just now.
            List<JSONObject> podcastsList = GetApplicationDatabase().getPodcastsDao().get();
            for (JSONObject podcast : podcastsList)
            {
                if (CanRemovePodcast(podcast))
                { AppPreferences.SetEpisodesReversed(GetPodcastKey(podcast), false); GetApplicationDatabase().getPodcastSubscriptionDao().deletePodcastSubscription(GetPodcastKey(podcast)); GetApplicationDatabase().getPodcastsDao().delete(new Podcast(podcast)); }
            }
        });
    }

    private static boolean CanRemovePodcast(JSONObject podcast)
    {
        String podcastKey = GetPodcastKey(podcast);
        // A podcast is removable only when it is not bookmarked (type 1), not subscribed, has no
        // cached episodes and its podcastUpdated time is over a month old; the checks
        // short-circuit in that order.
        if (!GetApplicationDatabase().getBookmarkDao().getBookmarked(1, podcastKey) &&
            !GetApplicationDatabase().getPodcastSubscriptionDao().getPodcastSubscribed(podcastKey) &&
            (GetApplicationDatabase().getEpisodesDao().getPodcastEpisodes(GetPodcastKey(podcast)).size() == 0) &&
            IsExpired(GetApplicationDatabase().getPodcastsDao().getPodcast(podcastKey).podcastUpdated))
        {
            return true;
        }

        return false;
    }

    private static boolean CanRemoveEpisode(JSONObject episode)
    {
        String episodeKey = GetEpisodeKey(episode);
        // An episode is removable only when it is not bookmarked or queued, the downloader returns
        // -1 both for an active download and for an existing file of its URL, and its
        // episodeUpdated time is over a month old.
        if (!GetApplicationDatabase().getBookmarkDao().getBookmarked(0, episodeKey) &&
            !GetApplicationDatabase().getQueuesDao().getQueued(0, episodeKey) &&
            (FileDownloader.IsDownloading(PodcastAdapter.EPISODE_URL, General.GetText(episode, PodcastAdapter.EPISODE_URL)) == -1L) && // Should not remove if file is downloading
            (FileDownloader.IsDownloaded(PodcastAdapter.EPISODE_URL, General.GetText(episode, PodcastAdapter.EPISODE_URL)) == -1L) && // Should not remove if file exists
            IsExpired(GetApplicationDatabase().getEpisodesDao().getEpisode(episodeKey).episodeUpdated))
        {
            return true;
        }

        return false;
    }

    /**
     * True when the millisecond timestamp is earlier than one calendar month before now. Calendar
     * clamps the day of month, so from the 31st the cutoff lands on the last day of a shorter
     * previous month.
     */
    private static boolean IsExpired(long date) { Calendar cal = Calendar.getInstance(); cal.add(Calendar.MONTH, -1); return cal.getTimeInMillis() > date; }

    /**
     * Sentinel values stored in an episode's current position: 0, -1 set by
     * RemoveContinueListeningEpisode and -2 set by RemoveEpisodeHistory. None is positive, so
     * SetPodcastEpisodeState treats all three as no progress.
     */
    public static final int NEW_EPISODE = 0;
    public static final int ARCHIVED_EPISODE = -1; // current position
    public static final int FINISHED_EPISODE = -2; // current position
}
