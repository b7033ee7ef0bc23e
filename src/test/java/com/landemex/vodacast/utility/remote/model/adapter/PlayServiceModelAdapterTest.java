/*
 * Checks what PlayServiceModelAdapter and EpisodeModelAdapter send to the local BackendServer. The
 * two registration tests pass a token to register, wait for a callback, then read the device
 * record the backend stored under Preferences.GetDeviceId. The lookup test swaps the JVM's default
 * ProxySelector to catch the URI the connection asks for, then splits that URI's raw query and
 * compares the decoded parameters.
 */
package com.landemex.vodacast.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.utility.Preferences;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceModelAdapterTest
{
    @Test
    public void registerSendsTheTokenToDevicesAndCallsBackWithIt() throws Exception
    {
        BackendServer.start();
        // One-element arrays let the anonymous callback store results that the test thread reads
        // afterwards.
        final String[] registered = new String[1];
        final Exception[] failed = new Exception[1];

        new PlayServiceModelAdapter(new IPlayServicesModelCallback()
        {
            @Override public void onRegistered(String device) { registered[0] = device; }
            @Override public void onUpdated(String device) { }
            @Override public void onSessionExpired() { failed[0] = new Exception("session expired"); }
            @Override public void onSessionException(Exception e) { failed[0] = e; }
        }).register("token-of-this-test");

        // Polls at most 300 times at 50 ms, about 15 s, idling the main looper each round so
        // callbacks posted to it run.
        for (int i = 0; i < 300 && registered[0] == null && failed[0] == null; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // failed is checked first, so a session error shows up as itself instead of as a missing
        // token.
        assertNull(failed[0]);
        assertEquals("token-of-this-test", registered[0]);
        assertEquals("token-of-this-test", BackendServer.device(Preferences.GetDeviceId()).getString("registration_token"));
    }

    @Test
    public void theCarrierNameIsSentAsItIs() throws Exception
    {
        BackendServer.start();
        // The carrier name has accented letters and a double space; the backend must store it
        // exactly as set.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Telefónica  Móviles");
        final String[] registered = new String[1];

        new PlayServiceModelAdapter(new IPlayServicesModelCallback()
        {
            @Override public void onRegistered(String device) { registered[0] = device; }
            @Override public void onUpdated(String device) { }
            @Override public void onSessionExpired() { registered[0] = "session expired"; }
            // Failures are written into the same slot, so the wait also ends on an error and the
            // assertion below then shows it.
            @Override public void onSessionException(Exception e) { registered[0] = e.toString(); }
        }).register("token-of-this-test");
        HostLoop.waitFor("the registration", 15000, () -> registered[0] != null);

        assertEquals("token-of-this-test", registered[0]);
        assertEquals("Telefónica  Móviles", BackendServer.device(Preferences.GetDeviceId()).getString("carrier"));
    }

    @Test
    public void anEpisodeIsLookedUpByItsWholeGuidEvenWhenItIsAUrl() throws Exception
    {
        BackendServer.start();
        // The guid holds ?, =, & and #, and all of them must reach the server as part of one query
        // value.
        String guid = "https://feeds.example/episode?id=7&part=2#t";
        // The lookup's address as the connection asks for it.
        List<URI> lookups = Collections.synchronizedList(new ArrayList<>());
        ProxySelector online = ProxySelector.getDefault();
        // The selector only records; it still returns the default's answer, so the request
        // connects as usual.
        ProxySelector.setDefault(new ProxySelector()
        {
            // Only the find path is recorded, so other requests made during the test are ignored.
            @Override public List<Proxy> select(URI uri) { if (uri.getPath().equals("/episodes/find")) lookups.add(uri); return online.select(uri); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { online.connectFailed(uri, address, e); }
        });
        try
        {
            new EpisodeModelAdapter(new IEpisodeModelCallback()
            {
                @Override public void onEpisode(JSONObject episode) { }
                @Override public void onEpisodeException(Exception e) { }
            }).findByGuid("102", guid);
            // Up to 300 waits of 50 ms for the lookup to be requested; the callbacks are empty
            // because only the request itself is checked.
            for (int i = 0; i < 300 && lookups.isEmpty(); i++)
                Thread.sleep(50);
        }
        finally
        {
            // Restored in finally, so later tests get the default selector even if the wait
            // throws.
            ProxySelector.setDefault(online);
        }

        Map<String, String> query = new HashMap<>();
        // Each pair is split at its first =, so a value that contains = stays whole; keys and
        // values are URL-decoded as UTF-8.
        for (String pair : lookups.get(0).getRawQuery().split("&"))
            query.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        assertEquals("102", query.get("podcast_id"));
        // Equality with the raw guid shows it was sent as one encoded parameter, neither split at
        // its & nor cut at its #.
        assertEquals(guid, query.get("guid"));
    }
}
