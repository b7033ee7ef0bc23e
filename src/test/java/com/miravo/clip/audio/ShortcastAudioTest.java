package com.miravo.clip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landemex.vodacast.HostLoop;

import java.util.concurrent.atomic.AtomicInteger;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortcastAudioTest
{
    @Test
    public void aShowEnabledElsewhereIsFetchedAndItsEpisodesAnnounced() throws Exception
    {
        BackendServer.start();
        // The broadcast manager is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Counts every onShortcastHasContent; a second fetch would raise it again.
        AtomicInteger announced = new AtomicInteger();
        ShortcastAudio shortcasts = new ShortcastAudio();
        shortcasts.initialize(new IShortcastAudioCallback()
        {
            @Override public void onShortcastHasContent() { announced.incrementAndGet(); }
            @Override public void onShortcastLostContent() { }
        });

        // A show enabled through another instance, as a settings screen does: this one fetches its feed and says so,
        // and its own saves of the list start no further fetch.
        new ShortcastAudio().updateShortcastEnabled("https://media.podcasts.example/feeds/102.rss", true);
        HostLoop.waitFor("the show's episodes", 10000, () -> announced.get() > 0);
        // Once content is announced, the instance has an episode to give.
        assertTrue(shortcasts.hasNext());
        int fetched = announced.get();
        // The loop runs 1.5 s past the first announcement; the 5 s timeout is only a bound. An
        // unchanged count then shows that the saves started no second fetch.
        long later = System.currentTimeMillis() + 1500;
        HostLoop.waitFor("a while", 5000, () -> System.currentTimeMillis() > later);
        assertEquals(fetched, announced.get());
        // Closed at the end so it stops reacting to changes of the list.
        shortcasts.close();
    }
}
