package com.landemex.vodacast.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * The index on episode_podcast_id serves getPodcastEpisodes lookups by podcast.
 */
@Entity(
        tableName = "episodes",
        indices = {@Index("episode_podcast_id")}
)
public class Episode {

    @NonNull
    @ColumnInfo(name = "episode_id")
    @PrimaryKey
    public String episodeId;

    @ColumnInfo(name = "episode_podcast_id")
    public String episodePodcastId;

    @ColumnInfo(name = "episode_updated")
    public long episodeUpdated;

    @ColumnInfo(name = "episode_duration")
    public long episodeDuration;

    // Holds the playback position, or one of the PodcastStateManager sentinels: 0 new, -1 archived,
    // -2 finished.
    @ColumnInfo(name = "episode_position")
    public long episodePosition;

    @ColumnInfo(name = "episode_json")
    public String episodeJSONString;

    public Episode() {
    }

    public Episode(JSONObject obj){
        set(obj);
    }

    private void set(JSONObject obj){
        // The guid becomes the primary key, so two JSON objects with the same guid share one row.
        episodeId = General.GetText(obj, PodcastAdapter.EPISODE_GUID);
        episodePodcastId = General.GetText(obj, PodcastAdapter.EPISODE_PODCAST_KEY);
        // Timestamp of construction in epoch milliseconds, so every save moves the episode to the
        // front of the lists ordered by episode_updated.
        episodeUpdated = Calendar.getInstance().getTimeInMillis();
        // optLong yields 0 when the key is missing or not a number, so such an episode is stored
        // with position 0, the new sentinel.
        episodeDuration = obj.optLong(PodcastAdapter.EPISODE_CURRENT_DURATION);
        episodePosition = obj.optLong(PodcastAdapter.EPISODE_CURRENT_POSITION);
        // The whole JSON is kept; the columns above copy parts of it so they can be queried.
        episodeJSONString = obj.toString();
    }

}
