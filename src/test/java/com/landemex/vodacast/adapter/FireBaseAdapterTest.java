/*
 * Checks that FireBaseAdapter.register reports success once, after the token reaches the local
 * server, and that a second register answers from the cached id.
 */
package com.landemex.vodacast.adapter;

import static org.junit.Assert.assertEquals;

import com.google.firebase.iid.FirebaseInstanceId;
import com.miravo.clip.utility.Preferences;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireBaseAdapterTest
{
    @Test
    public void registerSendsTheTokenOnceAndThenAnswersFromTheCache() throws Exception
    {
        BackendServer.start();
        final List<Boolean> results = new ArrayList<>();
        IFireBaseModelCallback listener = new IFireBaseModelCallback()
        {
            @Override public void onRegistered(boolean isRegistered) { results.add(isRegistered); }
        };

        new FireBaseAdapter(listener).register();
        // Polls for at most 600 × 50 ms = 30 s. The main looper is idled each time so the callback
        // posted by the registration work can run.
        for (int i = 0; i < 600 && results.isEmpty(); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(Collections.singletonList(true), results);
        // The server's record for this device id must hold the same token that the instance id
        // gave.
        assertEquals(token, BackendServer.device(Preferences.GetDeviceId()).getString("registration_token"));
        assertEquals(token, FireBaseAdapter.GetRegistrationId());

        // With the id cached the answer comes at once, before any task or server could reply.
        results.clear();
        new FireBaseAdapter(listener).register();
        assertEquals(Collections.singletonList(true), results);
    }
}
