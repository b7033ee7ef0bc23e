/*
 * Two Robolectric tests of the analytics flush that MainActivity runs. Each test opens the screen,
 * moves the main looper's clock past the countdown, and watches requests through a replaced
 * default ProxySelector. While that selector hands out an HTTP proxy at a local address, the flush
 * does not reach the server, so the events kept in Preferences under EventTask.CACHED_EVENTS
 * remain. After the saved selector is put back, the next countdown posts them. The cache and the
 * server's received batches are read back as lists of event names (cached, names).
 */
package com.landemex.vodacast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.miravo.clip.analytics.utility.remote.model.task.EventTask;
import com.miravo.clip.utility.Preferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The analytics events MainActivity sends, flushed by its five-minute countdown to the events endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class EventFlushTest
{
    @Before
    public void setUp()
    {
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
    }

    @Test
    public void aFailedFlushKeepsTheEventsAndTheNextPostsThemAsOneBatch() throws Exception
    {
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("selected_item_id", R.id.navigation_library)).setup();
        // The events reach the cache from background work, so this is polled while the looper
        // idles, for up to 30 s. The snapshot taken next is what the later batch must contain.
        HostLoop.waitFor("the start and view events in the cache", 30000, () -> cached().containsAll(List.of("app_started", "app_focused", "library_view")));
        List<String> events = cached();

        // The host is offline when the first countdown ends: the flush cannot connect and the events stay cached.
        List<URI> attempts = Collections.synchronizedList(new ArrayList<>());
        // The current selector is saved so the finally block restores it even when an assertion
        // fails. Without that, later requests and later tests would stay cut off.
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector()
        {
            // Each URI is recorded before the proxy is returned. This shows that the flush tried
            // /events even though its connection fails.
            @Override public List<Proxy> select(URI uri) { attempts.add(uri); return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try
        {
            // 300 * 1000 ms is the five-minute countdown. The looper's clock jumps that far so its
            // delayed flush runs, but the request itself goes out on a real thread, hence the wait
            // below.
            HostLoop.run(300 * 1000);
            HostLoop.waitFor("the flush attempt", 30000, () -> attempts.stream().anyMatch(uri -> uri.getPath().equals("/events")));
            // This gives a real second for the failed request to finish on its thread. The short
            // idle then handles anything it posted back to the main looper before the cache is
            // read.
            Thread.sleep(1000);
            HostLoop.run(100);
            // This uses containsAll, not equals: more events may have arrived since the snapshot,
            // but none from the snapshot may be lost.
            assertTrue(cached().containsAll(events));
        }
        finally
        {
            ProxySelector.setDefault(online);
        }

        // Online again, the next countdown posts the kept events as one batch and clears the cache.
        HostLoop.run(300 * 1000);
        // With null as the default, a null answer means the key was removed, which is how a
        // cleared cache is detected.
        HostLoop.waitFor("the cache to be cleared", 30000, () -> Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, null) == null);
        JSONArray batch = null;
        // The server's list may hold batches from other sessions. Only batches whose first event
        // carries this session's id are taken, and the assertion inside fails on a second match,
        // so the kept events must come in one post.
        JSONArray batches = BackendServer.events();
        for (int i = 0; i < batches.length(); i++)
        {
            JSONArray sent = batches.getJSONObject(i).getJSONArray("events");
            if (Preferences.GetSessionId().equals(sent.getJSONObject(0).optString("session_id")))
            {
                assertEquals("one batch for this session", null, batch);
                batch = sent;
            }
        }
        assertNotNull(batch);
        assertTrue(names(batch).containsAll(events));
    }

    @Test
    public void aRecreatedScreenKeepsOneCountdown() throws Exception
    {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("selected_item_id", R.id.navigation_library)).setup();
        HostLoop.waitFor("the start events in the cache", 30000, () -> cached().contains("app_started"));
        // A rotation: the screen is destroyed, not finishing, and created again.
        screen.recreate();

        // Offline, so the events stay cached and every flush of the next five minutes is counted.
        List<URI> flushes = Collections.synchronizedList(new ArrayList<>());
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector()
        {
            // Only /events requests are counted, so other traffic through the same proxy does not
            // change the count.
            @Override public List<Proxy> select(URI uri) { if (uri.getPath().equals("/events")) flushes.add(uri); return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try
        {
            HostLoop.run(300 * 1000);
            HostLoop.waitFor("the flush attempt", 30000, () -> !flushes.isEmpty());
            // The extra real second and idle give a second flush, from a leftover countdown, time
            // to show up before counting.
            Thread.sleep(1000);
            HostLoop.run(100);
            // Exactly one flush is expected; two would mean the destroyed screen's countdown still
            // runs beside the new one's.
            assertEquals(1, flushes.size());
        }
        finally
        {
            ProxySelector.setDefault(online);
        }
    }

    /** The names of the events in the app's cache. */
    private static List<String> cached()
    {
        try
        {
            // When nothing is cached, the "[]" default gives an empty list. JSON errors are
            // rethrown unchecked so this can be called inside BooleanSupplier lambdas, which
            // cannot throw checked exceptions.
            return names(new JSONArray(Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, "[]")));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names are kept in array order. getString throws when an event has no event_name, which fails
     * the caller.
     */
    private static List<String> names(JSONArray events) throws Exception
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++)
            names.add(events.getJSONObject(i).getString("event_name"));
        return names;
    }
}
