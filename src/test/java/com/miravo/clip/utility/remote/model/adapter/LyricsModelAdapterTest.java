/*
 * Checks that LyricsModelAdapter gets lyrics from the local BackendServer the first time and from
 * its cache the second, though a new adapter makes the second request, so the cache outlives one
 * adapter. Each entry joins the cached flag and the text, so one list comparison checks both
 * answers and their order.
 */
package com.miravo.clip.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;

import com.landemex.vodacast.HostLoop;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricsModelAdapterTest {

    @Test
    public void lyricsComeLineByLineFromTheServerThenFromTheCache() throws Exception {
        BackendServer.start();
        List<String> results = new ArrayList<>();
        ILyricsModelCallback callback = new ILyricsModelCallback() {
            @Override public void onLyricsResult(String lyrics, boolean cached) { results.add(cached + ": " + lyrics); }
            @Override public void onLyricsException(Exception e) { results.add("error: " + e); }
        };
        String url = "https://cms.poller.example/mobile/lyrics?audio_id=5001";
        // Every line ends in a newline, the last one too, so the adapter must pass the final
        // newline through unchanged.
        String lyrics = "Round and round the blue orbit\nEvery turn a little closer\nRound and round until we land\n";

        new LyricsModelAdapter(callback).get(url);
        HostLoop.waitFor("the lyrics", 10000, () -> results.size() == 1);
        new LyricsModelAdapter(callback).get(url);
        HostLoop.waitFor("the cached lyrics", 10000, () -> results.size() == 2);

        assertEquals(List.of("false: " + lyrics, "true: " + lyrics), results);
    }
}
