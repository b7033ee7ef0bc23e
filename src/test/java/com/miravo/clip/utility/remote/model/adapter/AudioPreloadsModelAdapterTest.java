/*
 * Checks AudioPreloadsModelAdapter against the local BackendServer for the key "radio". One
 * callback collects each answer, or "error: " and the exception, in arrival order. The test waits
 * for the list to reach one entry before making the second request, so index 0 is the whole set
 * and index 1 the set for the buckets "jazz,blues".
 */
package com.miravo.clip.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;

import com.landemex.vodacast.HostLoop;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPreloadsModelAdapterTest {

    @Test
    public void thePreloadsOfAKeyComeWholeOrForTheBuckets() throws Exception {
        BackendServer.start();
        List<String> results = new ArrayList<>();
        IAudioPreloadsModelCallback callback = new IAudioPreloadsModelCallback() {
            @Override public void onAudioPreloadsResult(String result) { results.add(result); }
            @Override public void onAudioPreloadsException(Exception e) { results.add("error: " + e); }
        };

        new AudioPreloadsModelAdapter(callback).get("radio");
        HostLoop.waitFor("the preloads", 10000, () -> results.size() == 1);
        new AudioPreloadsModelAdapter(callback).get("radio", "jazz,blues");
        HostLoop.waitFor("the jazz and blues preloads", 10000, () -> results.size() == 2);

        // The server's songs (data/radio.json), all of them or those of the buckets' genres.
        JSONArray preloads = new JSONObject(results.get(0)).getJSONArray("preloads");
        // An "error: " entry is not JSON, so a failed request shows up as a parse failure here
        // rather than as a wrong count.
        assertEquals(4, preloads.length());
        assertEquals("5001", preloads.getJSONObject(0).getString("audio_id"));
        assertEquals("pop", preloads.getJSONObject(0).getString("track_genre"));
        JSONArray jazz = new JSONObject(results.get(1)).getJSONArray("preloads");
        assertEquals(2, jazz.length());
        assertEquals("jazz", jazz.getJSONObject(0).getString("track_genre"));
    }
}
