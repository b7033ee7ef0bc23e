package com.miravo.clip.utility;

import android.os.CountDownTimer;
import android.os.Handler;

import com.miravo.clip.utility.remote.model.adapter.IStatusModelCallback;
import com.miravo.clip.utility.remote.model.adapter.StatusModelAdapter;

/**
 * Singleton that measures the round-trip time of a status request every 30 seconds and stores the
 * result as the network status.
 */
public class NetworkStatusMonitor implements IStatusModelCallback {
    private static final NetworkStatusMonitor Instance = new NetworkStatusMonitor();
    /**
     * Static fields shared across all callbacks; overlapping requests can overwrite StartTime
     * before the earlier result arrives.
     */
    private static long StartTime, EndTime;
    private static final long SAMPLE_SECONDS = 30;
    private static CountDownTimer SampleTimer;
    private static boolean Monitoring;

    public static NetworkStatusMonitor GetInstance() {
        return Instance;
    }

    private NetworkStatusMonitor() {}

    public void StartMonitoring() {
        Monitoring = true;
        cancelStatusCountdown();
        // The status is reset to UNKNOWN until the first response arrives.
        Network.SetNetworkStatus(Network.NetworkStatus.UNKNOWN.toString());
        getStatus();
    }

    public void StopMonitoring() {
        Monitoring = false;
        cancelStatusCountdown();
    }

    private void cancelStatusCountdown() {
        if (SampleTimer != null) {
            SampleTimer.cancel();
            SampleTimer = null;
        }
    }

    private void startStatusCountdown() {
        cancelStatusCountdown();

        // The next sample starts only after a result is received; a failed request also ends in a
        // (null) result, so the cycle goes on.
        SampleTimer = new CountDownTimer(SAMPLE_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                cancelStatusCountdown();
                getStatus();
            }
        };

        SampleTimer.start();
    }
    private void updateStatus() {
        // The Handler is bound to the calling thread's Looper; it throws if that thread has none.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long latencyInMilliSecond = EndTime - StartTime;

                // Thresholds in ms: 400 or less is EXCELLENT, under 1000 GOOD, under 1500 AVERAGE,
                // otherwise POOR; for example, 1200 ms is AVERAGE.
                if (latencyInMilliSecond <= 400) {
                    Network.SetNetworkStatus(Network.NetworkStatus.EXCELLENT.toString());
                } else if (latencyInMilliSecond < 1000) {
                    Network.SetNetworkStatus(Network.NetworkStatus.GOOD.toString());
                } else if (latencyInMilliSecond < 1500) {
                    Network.SetNetworkStatus(Network.NetworkStatus.AVERAGE.toString());
                } else {
                    Network.SetNetworkStatus(Network.NetworkStatus.POOR.toString());
                }
            }
        });
    }

    private void getStatus() {
        StartTime = System.currentTimeMillis();
        new StatusModelAdapter(this).get();
    }


    @Override
    public void onStatusResult(String status) {
        EndTime = System.currentTimeMillis();

        // A failed request gives a null status and leaves the network status as it was.
        if (status != null)
            updateStatus();
        // A request still in flight when monitoring stopped schedules no further sample.
        if (Monitoring)
            startStatusCountdown();
    }

    /**
     * The task follows an error with a null result, which keeps the status and schedules the next
     * sample.
     */
    @Override
    public void onStatusException(Exception e) {}
}
