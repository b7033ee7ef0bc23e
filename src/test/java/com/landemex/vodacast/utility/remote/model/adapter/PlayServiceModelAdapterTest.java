package com.landemex.vodacast.utility.remote.model.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.utility.Preferences;

import localserver.BackendServer;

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
        final String[] registered = new String[1];
        final Exception[] failed = new Exception[1];

        new PlayServiceModelAdapter(new IPlayServicesModelCallback()
        {
            @Override public void onRegistered(String device) { registered[0] = device; }
            @Override public void onUpdated(String device) { }
            @Override public void onSessionExpired() { failed[0] = new Exception("session expired"); }
            @Override public void onSessionException(Exception e) { failed[0] = e; }
        }).register("token-of-this-test");

        for (int i = 0; i < 300 && registered[0] == null && failed[0] == null; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertNull(failed[0]);
        assertEquals("token-of-this-test", registered[0]);
        assertEquals("token-of-this-test", BackendServer.device(Preferences.GetDeviceId()).getString("registration_token"));
    }

    @Test
    public void theCarrierNameIsSentAsItIs() throws Exception
    {
        BackendServer.start();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Telefónica  Móviles");
        final String[] registered = new String[1];

        new PlayServiceModelAdapter(new IPlayServicesModelCallback()
        {
            @Override public void onRegistered(String device) { registered[0] = device; }
            @Override public void onUpdated(String device) { }
            @Override public void onSessionExpired() { registered[0] = "session expired"; }
            @Override public void onSessionException(Exception e) { registered[0] = e.toString(); }
        }).register("token-of-this-test");
        HostLoop.waitFor("the registration", 15000, () -> registered[0] != null);

        assertEquals("token-of-this-test", registered[0]);
        assertEquals("Telefónica  Móviles", BackendServer.device(Preferences.GetDeviceId()).getString("carrier"));
    }
}
