/*
 * NetworkStatusMonitor is a singleton whose static SampleTimer drives status samples against the
 * local BackendServer. Each successful sample stores a rating that Network.GetNetworkStatus
 * returns. Until then the status reads "UNKNOWN". The tests start and stop monitoring in different
 * orders and check both the status and whether SampleTimer is still set.
 */
package com.miravo.clip.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.landemex.vodacast.HostLoop;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusMonitorTest {

    @Test
    public void aStatusSampleSetsTheNetworkStatusAndStoppingKeepsIt() throws Exception {
        BackendServer.start();
        // A first request, so the sample times the status endpoint and not the JVM's first TLS set-up.
        BackendServer.events();
        NetworkStatusMonitor.GetInstance().StartMonitoring();
        HostLoop.waitFor("a status sample", 10000, () -> !Network.GetNetworkStatus().equals("UNKNOWN"));
        String status = Network.GetNetworkStatus();
        // Under 1.5 s: the local status endpoint answers at once.
        assertTrue(status, Arrays.asList("EXCELLENT", "GOOD", "AVERAGE").contains(status));

        NetworkStatusMonitor.GetInstance().StopMonitoring();
        // Lets queued host-loop work run, so the stop has fully taken effect before the checks.
        HostLoop.run(0);
        // Stopping keeps the last rating rather than resetting it.
        assertTrue(Network.GetNetworkStatus().equals(status));
        assertNull(ReflectionHelpers.getStaticField(NetworkStatusMonitor.class, "SampleTimer"));
    }

    @Test
    public void stoppingWhileASampleIsUnderwaySchedulesNoFurtherSample() throws Exception {
        BackendServer.start();
        NetworkStatusMonitor.GetInstance().StartMonitoring();
        // Stopping at once while the first sample is still under way.
        NetworkStatusMonitor.GetInstance().StopMonitoring();
        // That sample still finishes and sets the status. Yet SampleTimer stays null, so nothing
        // further is scheduled.
        HostLoop.waitFor("the sample under way", 10000, () -> !Network.GetNetworkStatus().equals("UNKNOWN"));
        assertNull(ReflectionHelpers.getStaticField(NetworkStatusMonitor.class, "SampleTimer"));
    }

    @Test
    public void aSampleThatFailsLeavesTheStatusUnknown() throws Exception {
        BackendServer.start();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no mobile network, the sample cannot succeed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        try {
            NetworkStatusMonitor.GetInstance().StartMonitoring();
            // The wait ends once SampleTimer is set for a following sample. The failed one is then
            // taken as done.
            HostLoop.waitFor("the sample", 10000, () -> ReflectionHelpers.getStaticField(NetworkStatusMonitor.class, "SampleTimer") != null);
            HostLoop.run(0);
            assertEquals("UNKNOWN", Network.GetNetworkStatus());
        } finally {
            // The monitor is static, so it is stopped even when an assertion fails, to keep its
            // timer out of later tests.
            NetworkStatusMonitor.GetInstance().StopMonitoring();
        }
    }
}
