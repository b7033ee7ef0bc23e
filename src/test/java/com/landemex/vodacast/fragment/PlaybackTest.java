package com.landemex.vodacast.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.miravo.clip.audio.AudioPlayerService;

import java.util.function.BooleanSupplier;

import localserver.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The episode card, playback and the timelines, run from MainActivity as a new user does: Discover's catalog from the
 * local server, an episode picked there. The host's part: AudioPlayerService runs only when started, so the service
 * intents the app starts are handed to one service instance, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.ClockedAudioTrack.class)
public class PlaybackTest
{
    /**
     * The host's sound output: Robolectric's AudioTrack counts every frame written as played at once, so an episode
     * would end as soon as it is decoded. Here the written frames play out at the track's sample rate by the looper's
     * clock, from play() until pause(), as a device's output does.
     */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack
    {
        @RealObject
        private AudioTrack mTrack;
        private long mPlayedMs;
        private long mStartedAt = -1;

        @Implementation
        protected void native_start()
        {
            if (mStartedAt < 0)
                mStartedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause()
        {
            if (mStartedAt >= 0)
                mPlayedMs += SystemClock.uptimeMillis() - mStartedAt;
            mStartedAt = -1;
        }

        @Implementation
        @Override
        protected void flush()
        {
            super.flush();
            mPlayedMs = 0;
            if (mStartedAt >= 0)
                mStartedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition()
        {
            long playedMs = mPlayedMs + (mStartedAt < 0 ? 0 : SystemClock.uptimeMillis() - mStartedAt);
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * mTrack.getSampleRate() / 1000);
        }
    }

    private MainActivity mMain;
    private ServiceController<AudioPlayerService> mService;
    private int mStartId;

    @Before
    public void setUp()
    {
        System.out.println("PROBE T setup " + System.currentTimeMillis());
        BackendServer.start();
        ShadowLog.stream = System.out;
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        mMain = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @After
    public void tearDown()
    {
        if (mService != null)
            mService.destroy();
    }

    @Test
    public void probe() throws Exception
    {
        System.out.println("PROBE T started " + System.currentTimeMillis());
        openEpisode("Night train");
        System.out.println("PROBE T opened " + System.currentTimeMillis());
        waitFor("the card", 5000, () -> Integer.valueOf(1).equals(mMain.findViewById(R.id.episode_card).getTag()));
        View card = mMain.findViewById(R.id.episode_card);
        System.out.println("PROBE title " + ((TextView) card.findViewById(R.id.episode_title)).getText());
        System.out.println("PROBE podcast " + ((TextView) card.findViewById(R.id.podcast_title)).getText());
        System.out.println("PROBE desc " + ((TextView) card.findViewById(R.id.episode_description)).getText());
        System.out.println("PROBE play " + ((TextView) card.findViewById(R.id.play)).getText());
        android.content.IntentFilter f = new android.content.IntentFilter();
        f.addAction(AudioPlayerService.NOTIFICATION_ACTION_PLAYING);
        f.addAction(AudioPlayerService.NOTIFICATION_ACTION_STOPPED);
        f.addAction(AudioPlayerService.NOTIFICATION_ACTION_POSITION);
        f.addAction(AudioPlayerService.NOTIFICATION_ACTION_ERROR);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, Intent i) { System.out.println("PROBE bc " + android.os.SystemClock.uptimeMillis() + " " + i.getAction() + " " + i.getLongExtra(AudioPlayerService.DURATION, -5) + " " + i.getLongExtra(AudioPlayerService.POSITION, -5)+ " " + i.getStringExtra(AudioPlayerService.ERROR_MESSAGE)); }
        }, f);
        long t0 = System.currentTimeMillis();
        card.findViewById(R.id.play).performClick();
        waitFor("playing", 30000, () -> false);
    }

    /** Scrolls Discover's catalog until a view shows the text, and taps it. */
    private void openEpisode(String title) throws Exception
    {
        RecyclerView catalog = mMain.findViewById(R.id.catalog_list);
        waitFor("the catalog", 30000, () -> catalog.getAdapter() != null && catalog.getAdapter().getItemCount() > 1);
        for (int position = 0; position < catalog.getAdapter().getItemCount(); position++)
        {
            catalog.scrollToPosition(position);
            HostLoop.run(100);
            View view = find(catalog, title);
            if (view != null)
            {
                while (!view.isClickable())
                    view = (View) view.getParent();
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the catalog");
    }

    private static View find(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the looper and its clock, handing each service intent the app started to the service. */
    private void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        HostLoop.waitFor(what, timeoutMs, () -> {
            HostLoop.run(20);
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                System.out.println("PROBE service " + android.os.SystemClock.uptimeMillis() + " " + intent.getAction());
                if (mService == null)
                    mService = Robolectric.buildService(AudioPlayerService.class, intent).create();
                mService.get().onStartCommand(intent, 0, ++mStartId);
            }
            return condition.getAsBoolean();
        });
    }
}
