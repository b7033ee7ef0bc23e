/*
 * Calls PodcastAdapter.FormatEpisode directly, with no server, on an episode whose pub_date "May
 * 1, 2024" is not ISO. It checks that the title and duration still come through and that no
 * subtitle key is added.
 */
package com.miravo.clip.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastAdapterTest {

    @Test
    public void anEpisodeWhosePubDateIsNotIsoKeepsItsOtherFields() throws Exception {
        JSONObject episode = PodcastAdapter.FormatEpisode(new JSONObject()
                .put("pub_date", "May 1, 2024")
                .put("title", "Pilot")
                .put("duration", "1800"));

        assertEquals("Pilot", episode.getString(PodcastAdapter.EPISODE_TITLE));
        assertEquals("1800", episode.getString(PodcastAdapter.EPISODE_DURATION));
        assertFalse(episode.has(PodcastAdapter.EPISODE_SUBTITLE));
    }
}
