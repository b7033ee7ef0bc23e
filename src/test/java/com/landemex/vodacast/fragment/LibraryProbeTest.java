package com.landemex.vodacast.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryProbeTest {
    static void shot(MainActivity a, String name) throws Exception {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/library-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void settle() throws Exception { for (int i = 0; i < 30; i++) { Thread.sleep(50); HostLoop.run(100); } }
    @Test
    public void probe() throws Exception {
        localserver.BackendServer.start();
        JSONObject a = new JSONObject().put("id", 101).put("title", "Morning Garden").put("author", "Ana Ruiz").put("thumbnail_url", "https://media.podcasts.example/images/4caf50/160.png");
        JSONObject b = new JSONObject().put("id", 102).put("title", "Night Sky").put("author", "Tom Lee").put("thumbnail_url", "https://media.podcasts.example/images/3f51b5/160.png");
        PodcastStateManager.SetCachedPodcast(a); PodcastStateManager.SetCachedPodcast(b);
        PodcastSubscriptionSettings s = new PodcastSubscriptionSettings("101"); s.subscribed = true; PodcastStateManager.SetPodcastSubscription(s);
        PodcastStateManager.SetPodcastBookmarked(b);
        String img = "https://media.podcasts.example/images/4caf50/160.png";
        JSONObject e1 = new JSONObject().put(PodcastAdapter.EPISODE_GUID, "g1").put(PodcastAdapter.EPISODE_PODCAST_KEY, "101").put(PodcastAdapter.EPISODE_TITLE, "Watering in summer").put(PodcastAdapter.EPISODE_SUBTITLE, "Jun 14").put(PodcastAdapter.EPISODE_PODCAST_IMAGE, img).put(PodcastAdapter.EPISODE_DESCRIPTION, "When and how much to water").put(PodcastAdapter.EPISODE_DURATION, "00:10:00").put(PodcastAdapter.EPISODE_CURRENT_DURATION, 600000).put(PodcastAdapter.EPISODE_CURRENT_POSITION, 200000);
        PodcastStateManager.SetPodcastEpisodeState(a, e1);
        for (String g : new String[]{"s1", "s2", "s3"}) { JSONObject e = new JSONObject().put(PodcastAdapter.EPISODE_GUID, g).put(PodcastAdapter.EPISODE_PODCAST_KEY, "102").put(PodcastAdapter.EPISODE_TITLE, "Stars " + g).put(PodcastAdapter.EPISODE_SUBTITLE, "Jun 1" + g.charAt(1)).put(PodcastAdapter.EPISODE_DESCRIPTION, "About the stars").put(PodcastAdapter.EPISODE_DURATION, "00:20:00").put(PodcastAdapter.EPISODE_PODCAST_IMAGE, "https://media.podcasts.example/images/3f51b5/160.png"); PodcastStateManager.SetCachedEpisode(e); PodcastStateManager.SetEpisodeQueued(e, true); }
        HostLoop.waitFor("seed", 5000, () -> PodcastStateManager.GetQueuedEpisodes().length() == 3);
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_library);
        MainActivity act = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(); shot(act, "1-main");
        View v = ((LibraryFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).requireView();
        v.findViewById(R.id.podcasts_title_bar).performClick(); settle(); shot(act, "2-podcasts");
        ((androidx.recyclerview.widget.RecyclerView) v.findViewById(R.id.podcasts_state_list)).getChildAt(0).findViewById(R.id.title_bar).performClick(); settle(); shot(act, "3-podedit");
        act.onBackPressed(); settle(); act.onBackPressed(); settle();
        v.findViewById(R.id.episodes_title_bar).performClick(); settle(); shot(act, "4-episodes");
        ((androidx.recyclerview.widget.RecyclerView) v.findViewById(R.id.episodes_state_list)).getChildAt(1).findViewById(R.id.title_bar).performClick(); settle(); shot(act, "5-epedit");
        act.onBackPressed(); settle();
        act.getSupportActionBar().getCustomView().findViewById(R.id.settings).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0)); settle();
        LibrarySettingsFragment f = (LibrarySettingsFragment) act.getSupportFragmentManager().findFragmentByTag("library_settings_dialog");
        View dv = f.requireDialog().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888); dv.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream("/tmp/library-6-settings.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
