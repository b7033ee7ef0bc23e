/*
 * Checks AudioIdsModelAdapter against the local BackendServer for the key "radio". Each test
 * starts the server and builds the adapter with an anonymous IAudioIdsModelCallback that stores
 * the answer it needs in a slot. It starts a request and passes HostLoop.waitFor the condition
 * that the slot is filled, then parses and compares the JSON. The exception callbacks store
 * e.toString(), which is not JSON, so a failed request makes the parse throw and the test fail.
 */
package com.miravo.clip.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;

import com.landemex.vodacast.HostLoop;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioIdsModelAdapterTest
{
    @Test
    public void allAudioIdsForAKeyAreItsGenresSongsThenItsStationsSongs() throws Exception
    {
        BackendServer.start();
        // A one-element array gives the anonymous callback a slot it can write, since a captured
        // local must stay effectively final.
        String[] result = new String[1];

        new AudioIdsModelAdapter(new IAudioIdsModelCallback()
        {
            @Override public void onAllAudioIdsResult(String all) { result[0] = all; }
            @Override public void onAllAudioIdsException(Exception e) { result[0] = e.toString(); }
            @Override public void onFormatsAudioIdsResult(String formats) { }
            @Override public void onFormatsAudioIdsException(Exception e) { }
            @Override public void onStationsAudioIdsResult(String stations) { }
            @Override public void onStationsAudioIdsException(Exception e) { }
        }).getAllAudioIds("radio");
        // Once the slot is set, the answer is parsed and re-serialised before the string
        // comparison, so spacing in the server's text does not matter, while array order still
        // does: pop before jazz, and 5001 before 5003 under KSCI.
        HostLoop.waitFor("the ids", 10000, () -> result[0] != null);

        // The server's songs (data/radio.json) by genre, and those station KSCI plays (data/stations.json).
        assertEquals("{\"formats\":[{\"id\":\"pop\",\"audio_ids\":[\"5001\",\"5002\"]},{\"id\":\"jazz\",\"audio_ids\":[\"5003\",\"5004\"]}],"
                + "\"stations\":[{\"id\":\"KSCI\",\"audio_ids\":[\"5001\",\"5003\"]}]}", new JSONObject(result[0]).toString());
    }

    @Test
    public void aStationsRequestAfterAFormatsRequestGetsTheStations() throws Exception
    {
        BackendServer.start();
        String[] result = new String[2];
        AudioIdsModelAdapter adapter = new AudioIdsModelAdapter(new IAudioIdsModelCallback()
        {
            @Override public void onAllAudioIdsResult(String all) { }
            @Override public void onAllAudioIdsException(Exception e) { }
            @Override public void onFormatsAudioIdsResult(String formats) { result[0] = formats; }
            @Override public void onFormatsAudioIdsException(Exception e) { result[0] = e.toString(); }
            @Override public void onStationsAudioIdsResult(String stations) { result[1] = stations; }
            @Override public void onStationsAudioIdsException(Exception e) { result[1] = e.toString(); }
        });
        adapter.getFormatsAudioIds("radio");
        HostLoop.waitFor("the formats", 10000, () -> result[0] != null);
        // The stations request starts only after the formats answer has arrived, so one adapter
        // serves two requests in turn; the expected stations answer holds no formats list.
        adapter.getStationsAudioIds("radio");
        HostLoop.waitFor("the stations", 10000, () -> result[1] != null);

        assertEquals("{\"stations\":[{\"id\":\"KSCI\",\"audio_ids\":[\"5001\",\"5003\"]}]}", new JSONObject(result[1]).toString());
    }
}
