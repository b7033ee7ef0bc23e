package com.landemex.vodacast.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import org.json.JSONObject;

@Dao
public interface EpisodesDao {

    /**
     * Null when no row has this id or when its stored JSON does not parse.
     */
    @Query("SELECT episode_json FROM episodes WHERE episode_id = :episodeId")
    JSONObject get(String episodeId);

    @Query("SELECT episode_json FROM episodes")
    List<JSONObject> get();

    /**
     * Episodes with a playback position; the sentinels 0, -1 and -2 are left out. Most recently
     * saved first.
     */
    @Query("SELECT episode_json FROM episodes WHERE episode_position > 0 ORDER BY episode_updated DESC")
    List<JSONObject> getContinueListening();

    /**
     * The history: episodes whose position is the archived sentinel -1, most recently saved first.
     */
    @Query("SELECT episode_json FROM episodes WHERE episode_position = -1 ORDER BY episode_updated DESC")
    List<JSONObject> getArchived();

    /**
     * When no archived row matches, the query returns nothing and the method yields false.
     */
    @Query("SELECT CASE WHEN e.episode_id IS NULL THEN 0 ELSE 1 END FROM episodes AS e WHERE e.episode_id = :episodeId AND e.episode_position = -1")
    boolean getArchived(String episodeId);

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM episodes WHERE episode_id = :episodeId")
    Episode getEpisode(String episodeId);

    /**
     * Returns an empty list when the podcast has no cached episodes.
     */
    @Query("SELECT * FROM episodes WHERE episode_podcast_id = :podcastId")
    List<Episode> getPodcastEpisodes(String podcastId);

    /**
     * REPLACE overwrites the cached episode with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Episode episode);

    /**
     * Changes nothing and returns 0 when no row has this episodeId.
     */
    @Update
    int update(Episode episode);

    /**
     * Matches on the primary key episode_id only and returns the number of rows removed.
     */
    @Delete
    int delete(Episode episode);

}
