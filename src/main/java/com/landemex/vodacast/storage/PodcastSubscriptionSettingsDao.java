/*
 * Room access contract for podcast_subscriptions_settings: write, update and delete settings rows,
 * read one podcast's settings or subscription state, and list the JSON of subscribed podcasts by
 * joining with the podcasts table.
 */
package com.landemex.vodacast.storage;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import org.json.JSONObject;

@Dao
public interface PodcastSubscriptionSettingsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(PodcastSubscriptionSettings podcastSubscriptionSettings);

    @Delete
    int delete(PodcastSubscriptionSettings podcastSubscriptionSettings);

    /**
     * Finds the existing row by podcast_id; if no row matches, nothing changes.
     */
    @Update
    int update(PodcastSubscriptionSettings podcastSubscriptionSettings);

    @Query("DELETE FROM podcast_subscriptions_settings WHERE podcast_id = :podcastId")
    int deletePodcastSubscription(String podcastId);

    @Query("SELECT * FROM podcast_subscriptions_settings AS ps WHERE ps.podcast_id = :podcastId")
    PodcastSubscriptionSettings getPodcastSubscription(String podcastId);

    /**
     * A row is returned only when a settings row with this id has subscribed = 1, so a match means
     * true and no row means false.
     */
    @Query("SELECT CASE WHEN ps.podcast_id IS NULL THEN 0 ELSE 1 END FROM podcast_subscriptions_settings AS ps WHERE ps.subscribed = 1 AND ps.podcast_id = :podcastId")
    boolean getPodcastSubscribed(String podcastId);

    @Query("SELECT CASE WHEN ps.podcast_id IS NULL THEN 0 ELSE 1 END FROM podcast_subscriptions_settings AS ps WHERE ps.subscribed = 1 AND ps.podcast_id = :podcastId")
    LiveData<Boolean> getPodcastSubscribedLive(String podcastId);

    /**
     * Rows come back by descending settings rowid, and the join drops subscribed ids that have no
     * row in podcasts.
     */
    @Query("SELECT podcast_json FROM podcasts AS p, podcast_subscriptions_settings AS ps WHERE ps.subscribed = 1 AND ps.podcast_id = p.podcast_id ORDER BY ps.rowid DESC")
    List<JSONObject> getSubscribedPodcasts();

    @Query("SELECT playback_speed FROM podcast_subscriptions_settings WHERE podcast_id = :podcastId")
    LiveData<Float> getPlaybackSpeedLive(String podcastId);

}
