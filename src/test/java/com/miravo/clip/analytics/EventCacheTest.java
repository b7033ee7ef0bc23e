package com.miravo.clip.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.task.EventTask;
import com.miravo.clip.utility.Preferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest
{
    @Test
    public void anEventIsCachedInThePreferencesUntilTheNextFlush() throws Exception
    {
        new EventModelAdapter(null).eventHomeView();

        String cached = null;
        for (int i = 0; i < 100 && cached == null; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            cached = Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, null);
        }

        assertNotNull(cached);
        JSONArray events = new JSONArray(cached);
        assertEquals(1, events.length());
        assertEquals("home_view", events.getJSONObject(0).getString("event_name"));
        assertNotNull(events.getJSONObject(0).getString("session_id"));
    }
}
