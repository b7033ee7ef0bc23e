package com.miravo.clip.mfcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.utility.General;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PredictiveModelManagerTest {

    @Test
    public void theForecastersAreKeptWithTheirModelAndAskedForAgainOnlyIfChanged() throws Exception {
        BackendServer.start();
        List<Boolean> updates = new ArrayList<>();
        PredictiveModelManager manager = PredictiveModelManager.GetInstance("KSCI");
        // The manager is kept across tests, with the forecasters a previous one fetched; this app has none yet.
        ReflectionHelpers.setField(manager, "mForecasters", null);
        // Each refresh reports one boolean: true when the forecasters changed.
        manager.addListener(updates::add);

        manager.refresh();
        // Exactly one report is expected for the first refresh.
        HostLoop.waitFor("the forecasters", 10000, () -> updates.size() == 1);
        assertTrue(updates.get(0));
        String forecasters = manager.getPredictiveModelForecasters();
        JSONObject kept = new JSONObject(forecasters);
        // min_playable_nts comes from the server's forecasters.
        assertEquals(20, kept.getInt("min_playable_nts"));
        // The model file is stored along with the forecasters.
        assertTrue(PredictiveModelManager.GetModelFile().exists());
        // The server's ETag and Last-Modified are kept with them ...
        assertFalse(General.GetText(kept, "etag").isEmpty());
        assertFalse(General.GetText(kept, "last-modified").isEmpty());

        // ... so the next refresh sends If-None-Match, the server answers Not Modified and they stay.
        manager.refresh();
        HostLoop.waitFor("the second answer", 10000, () -> updates.size() == 2);
        // Not Modified reports false, and the stored string, etag included, is unchanged.
        assertFalse(updates.get(1));
        assertEquals(forecasters, manager.getPredictiveModelForecasters());
    }
}
