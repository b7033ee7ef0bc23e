package com.landemex.vodacast.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.storage.LibrarySettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.EpisodeThumbnailView;
import com.miravo.clip.audio.AudioPlayerService;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import localserver.BackendServer;

import org.json.JSONObject;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The episode card, playback and the timelines, run from MainActivity as a new user does: an episode picked in
 * Discover's catalog from the local server. The host's part: AudioPlayerService runs only when started, so the service
 * intents the app starts are handed to one service instance, as the system would; the sound output plays in time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.ClockedAudioTrack.class)
public class PlaybackTest
{
    /**
     * The host's sound output: Robolectric's AudioTrack counts every frame written as played at once, so an episode
     * would end as soon as it is decoded. Here the written frames play out at the track's sample rate by the looper's
     * clock, from play() until pause(), and the track takes no more than its buffer holds, as a device's output does.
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

        /** Takes no more than the track's buffer holds beyond what has played (16-bit frames, as the player writes them). */
        @Implementation
        @Override
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking)
        {
            int waiting = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
            int room = Math.max(0, mTrack.getBufferSizeInFrames() - waiting) * 2 * mTrack.getChannelCount();
            return super.native_write_native_bytes(data, position, Math.min(size, room), format, blocking);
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
        BackendServer.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The database is kept in a static field; a previous test's instance belongs to its own application.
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
    public void theCardPlaysAnEpisodeThePanelSeeksItAndAtItsEndTheQueueGoesOn() throws Exception
    {
        // A queued episode of another podcast, as a push leaves it.
        JSONObject sky = new JSONObject().put("id", 102).put("title", "Night Sky Notes").put("thumbnail_url", "https://media.podcasts.example/images/283593/160.png");
        JSONObject north = new JSONObject().put(PodcastAdapter.EPISODE_GUID, "night-sky-1").put(PodcastAdapter.EPISODE_PODCAST_KEY, "102")
                .put(PodcastAdapter.EPISODE_TITLE, "Finding the north star").put(PodcastAdapter.EPISODE_URL, "https://media.podcasts.example/audio/night-sky-1.wav");
        PodcastStateManager.SetCachedPodcast(sky);
        PodcastStateManager.SetCachedEpisode(north);
        PodcastStateManager.SetEpisodeQueued(north, true);
        waitFor("the queue", 10000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 1);

        // The card shows the episode picked in the catalog.
        View card = openFirstCatalogEpisode();
        assertEquals("Night train", text(card, R.id.episode_title));
        assertEquals("Short Stories Aloud", text(card, R.id.podcast_title));
        assertEquals("Two strangers share a compartment on the last train north.", text(card, R.id.episode_description));
        assertEquals(string(R.string.icon_play), text(card, R.id.play));

        // Play: the card and the mini control show it playing, with its progress; the notification is posted.
        card.findViewById(R.id.play).performClick();
        View control = view(R.id.audio_fragment);
        ProgressBar progress = control.findViewById(R.id.playback_progress);
        waitFor("progress in the mini control", 10000, () -> progress.getProgress() > 0);
        assertEquals(8000, progress.getMax(), 100);
        assertEquals(string(R.string.icon_pause), text(card, R.id.play));
        assertEquals(View.VISIBLE, card.findViewById(R.id.timeline).getVisibility());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) control.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        Notification notification = shadowOf((NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Short Stories Aloud", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Night train", notification.extras.getString(Notification.EXTRA_TEXT));

        // The player panel: restart, the seek bar, -15 s and +30 s move the position.
        AudioPlayerFragment panel = (AudioPlayerFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.audio_player_fragment);
        SeekBar seekBar = panel.requireView().findViewById(R.id.duration_seek_bar);
        waitFor("two seconds played", 10000, () -> seekBar.getProgress() >= 2000);
        press(panel.requireView().findViewById(R.id.rewind));
        waitFor("the restart", 5000, () -> seekBar.getProgress() < 1500);
        seekBar.setProgress(5000);
        panel.onProgressChanged(seekBar, 5000, true);
        waitFor("the seek bar's position", 5000, () -> seekBar.getProgress() >= 5000);
        panel.requireView().findViewById(R.id.back_15_layout).performClick();
        waitFor("fifteen seconds back", 5000, () -> seekBar.getProgress() < 1500);
        panel.requireView().findViewById(R.id.forward_30_layout).performClick();
        waitFor("thirty seconds on", 5000, () -> seekBar.getProgress() >= 7900);

        // At its end the episode is archived and the queued one starts.
        TextView title = panel.requireView().findViewById(R.id.episode_title);
        waitFor("the queued episode", 10000, () -> title.getText().toString().equals("Finding the north star") && seekBar.getProgress() > 0);
        assertTrue(PodcastStateManager.GetEpisodePlayedLive(new JSONObject().put(PodcastAdapter.EPISODE_GUID, "short-stories-3")));
        assertEquals(string(R.string.icon_play), text(card, R.id.play));

        // The library's playback speed, set while it plays, is applied: the position runs at twice the clock.
        LibrarySettings settings = PodcastStateManager.GetLibrarySettings();
        settings.playbackSpeed = 2.0f;
        PodcastStateManager.SetLibrarySettings(settings);
        int from = seekBar.getProgress();
        long since = SystemClock.uptimeMillis();
        waitFor("a later position", 5000, () -> seekBar.getProgress() > from + 1500);
        System.out.println("PROBE speed " + from + " " + since + " " + seekBar.getProgress() + " " + SystemClock.uptimeMillis());
        assertTrue((seekBar.getProgress() - from) / (double) (SystemClock.uptimeMillis() - since) > 1.5);

        // The card's podcast link opens the podcast's page.
        card.findViewById(R.id.podcast_title).performClick();
        waitFor("the podcast page", 5000, () -> current() instanceof PodcastFragment);
        assertEquals(104, new JSONObject(current().requireArguments().getString("podcast")).getInt("id"));
    }

    /** Waits for Discover's catalog and taps the first episode in it ("New episodes": Night train), then waits for its card. */
    private View openFirstCatalogEpisode() throws Exception
    {
        RecyclerView catalog = mMain.findViewById(R.id.catalog_list);
        waitFor("the catalog", 30000, () -> catalog.getAdapter() != null && find(catalog, EpisodeThumbnailView.class) != null);
        find(catalog, EpisodeThumbnailView.class).performClick();
        View card = mMain.findViewById(R.id.episode_card);
        waitFor("the episode card", 5000, () -> Integer.valueOf(1).equals(card.getTag()));
        return card;
    }

    private static View find(View view, Class<?> type)
    {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View view(int fragmentId)
    {
        return mMain.getSupportFragmentManager().findFragmentById(fragmentId).requireView();
    }

    private Fragment current()
    {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String string(int id)
    {
        return mMain.getString(id);
    }

    /** A finger put down on the view and lifted: the panel's restart and to-end controls act on the touch. */
    private static void press(View view)
    {
        assertTrue(view.isEnabled());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Runs the looper and its clock, handing each service intent the app started to the service. */
    private void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        HostLoop.waitFor(what, timeoutMs, () -> {
            HostLoop.run(20);
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                System.out.println("PROBE service " + SystemClock.uptimeMillis() + " " + intent.getAction() + " " + intent.getStringExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM));
                if (mService == null)
                    mService = Robolectric.buildService(AudioPlayerService.class, intent).create();
                mService.get().onStartCommand(intent, 0, ++mStartId);
            }
            return condition.getAsBoolean();
        });
    }
}
