/*
 * Declares the Room queries for the podcasts table: JSON reads by id or for all rows, the full
 * Podcast row by id, an insert that replaces, and a delete by entity. PodcastsDao_Impl carries
 * them out.
 */
package com.landemex.vodacast.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.json.JSONObject;

@Dao
public interface PodcastsDao {

    @Query("SELECT podcast_json FROM podcasts WHERE podcast_id = :podcastId")
    JSONObject get(String podcastId);

    @Query("SELECT podcast_json FROM podcasts")
    List<JSONObject> get();

    @Query("SELECT * FROM podcasts WHERE podcast_id = :podcastId")
    Podcast getPodcast(String podcastId);

    /**
     * REPLACE overwrites the cached podcast with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Podcast podcast);

    @Delete
    int delete(Podcast podcast);

}
