/*
 * Room row of per-podcast settings keyed by podcast id: a subscribed flag, a playback speed, and
 * flags for auto-download, auto-queueing (optionally at the front) and download notifications.
 */
package com.landemex.vodacast.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(
        tableName = "podcast_subscriptions_settings"
)
public class PodcastSubscriptionSettings {

    @NonNull
    @ColumnInfo(name = "podcast_id")
    @PrimaryKey
    public String podcastId;

    @ColumnInfo(name = "subscribed")
    public boolean subscribed;

    @ColumnInfo(name = "playback_speed")
    public float playbackSpeed;

    @ColumnInfo(name = "auto_download")
    public boolean autoDownload;

    @ColumnInfo(name = "auto_queue")
    public boolean autoQueue;

    @ColumnInfo(name = "auto_queue_front")
    public boolean autoQueueFront;

    @ColumnInfo(name = "download_notifications")
    public boolean downloadNotifications;

    /**
     * Only the key is set; every other field keeps its Java default, false or 0.0.
     */
    public PodcastSubscriptionSettings(@NonNull String podcastId){
        this.podcastId = podcastId;
    }
}
