/*
 * Checks that EventModelAdapter caches events in the shared preference EventTask.CACHED_EVENTS and
 * that a flush removes only the events it sent. cached reads that preference as a JSON array and
 * falls back to an empty one.
 */
package com.miravo.clip.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.task.EventTask;
import com.miravo.clip.utility.Preferences;

import localserver.BackendServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest
{
    @Test
    public void anEventIsCachedUntilAFlushSendsItAndOneCachedDuringTheFlushIsKept() throws Exception
    {
        BackendServer.start();
        // The callback is null; the test reads the cache directly instead.
        EventModelAdapter adapter = new EventModelAdapter(null);
        adapter.eventHomeView();
        HostLoop.waitFor("the event in the cache", 5000, () -> cached().length() == 1);
        JSONArray events = cached();
        assertEquals("home_view", events.getJSONObject(0).getString("event_name"));
        assertNotNull(events.getJSONObject(0).getString("session_id"));

        // The flush's result comes back on the main looper, which does not run until the next event is cached.
        adapter.flush(false);
        adapter.eventLibraryView();
        // Plain sleeps instead of HostLoop keep the main looper still while library_view is
        // cached; at most 100 sleeps of 50 ms.
        for (int i = 0; i < 100 && cached().length() < 2; i++)
            Thread.sleep(50);
        // HostLoop now lets the flush's result run; exactly one event left means only the sent
        // home_view was removed.
        HostLoop.waitFor("the flush to remove what it sent", 30000, () -> cached().length() == 1);
        assertEquals("library_view", cached().getJSONObject(0).getString("event_name"));
    }

    private static JSONArray cached()
    {
        try
        {
            return new JSONArray(Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, "[]"));
        }
        catch (Exception e)
        {
            // Wrapped so that cached can be called inside lambdas, which cannot throw checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
