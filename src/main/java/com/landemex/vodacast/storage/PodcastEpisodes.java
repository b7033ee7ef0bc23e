/*
 * Room relation result pairing one podcast row with every episode whose episode_podcast_id equals
 * its podcast_id.
 */
package com.landemex.vodacast.storage;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class PodcastEpisodes {

    @Embedded
    public Podcast podcast;

    @Relation(parentColumn = "podcast_id", entityColumn = "episode_podcast_id")
    public List<Episode> episodes;

}
