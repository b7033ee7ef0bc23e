package com.landemex.vodacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.activity.SplashActivity;
import com.landemex.vodacast.adapter.FireBaseAdapter;
import com.landemex.vodacast.fragment.DiscoverFragment;
import com.landemex.vodacast.fragment.LibraryControlFragment;
import com.landemex.vodacast.fragment.LibraryFragment;
import com.landemex.vodacast.fragment.OnboardingPagingFragment;
import com.landemex.vodacast.utility.AppPreferences;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as its host (README: mvn -q test -Dtest=AppStart): starts the local server,
 * launches SplashActivity as the launcher does, takes a new user through the welcome and onboarding to MainActivity,
 * then starts the app again with a podcast saved. Only the host's part is done here (launching, driving the lifecycle
 * the system drives, taps); the app's classes do the rest. Screenshots of each screen are written to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
    @Before
    public void setUp()
    {
        // Before each test, since the splash registers the device with it and MainActivity loads
        // the catalog from it.
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
    }

    @Test
    public void firstRunOnboardsThenALaterStartSkipsIt() throws Exception
    {
        // First run: the splash registers the device, then shows the welcome and "learn more".
        ActivityController<SplashActivity> splash = launch();
        View welcome = splash.get().findViewById(R.id.onboarding_welcome_image);
        View learnMore = splash.get().findViewById(R.id.onboarding_learn_more);
        // The fade-in only advances as the looper's clock moves, so the condition is wrapped in
        // ticking.
        HostLoop.waitFor("the welcome image", 30000, ticking(() -> learnMore.getAlpha() == 1f));
        assertEquals(1f, welcome.getAlpha(), 0f);
        // The token the app holds must be the same one the server stored for this device id.
        String token = FireBaseAdapter.GetRegistrationId();
        assertFalse(token.isEmpty());
        assertEquals(token, BackendServer.device(Preferences.GetDeviceId()).getString("registration_token"));
        screenshot(splash.get(), "start-1-welcome.png");

        // "learn more" opens the three-page pager; its last page says Done.
        learnMore.performClick();
        // Moves the clock 1000 ms so the pager is shown before it is looked up.
        HostLoop.run(1000);
        OnboardingPagingFragment pager = (OnboardingPagingFragment) splash.get().getSupportFragmentManager().findFragmentById(R.id.onboarding_paging_fragment);
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.onboarding_paging_fragment_layout).getVisibility());
        assertEquals(3, pager.getItemCount());
        screenshot(splash.get(), "start-2-onboarding-page1.png");
        ViewGroup dots = splash.get().findViewById(R.id.page_indicators);
        // Tapping a dot turns to that page. Indexes start at 0, so 2 is the last of the three
        // pages.
        dots.getChildAt(1).performClick();
        HostLoop.run(1000);
        screenshot(splash.get(), "start-3-onboarding-page2.png");
        dots.getChildAt(2).performClick();
        HostLoop.run(1000);
        screenshot(splash.get(), "start-4-onboarding-page3.png");
        // Looked up in the current page's view, so the text checked belongs to the last page.
        TextView done = ((Fragment) pager.getCurrentItem()).requireView().findViewById(R.id.skip_done_text);
        assertEquals(splash.get().getString(R.string.onboarding_done), done.getText().toString());
        done.performClick();
        // Checked right after the tap, before any lifecycle step runs, so the flag is set by the
        // click itself.
        assertTrue(AppPreferences.GetOnboardingComplete());

        // Nothing saved: MainActivity opens on Discover, with the catalog from the server.
        MainActivity main = next(splash).get();
        HostLoop.waitFor("the Discover page", 10000, () -> current(main) instanceof DiscoverFragment);
        RecyclerView catalog = main.findViewById(R.id.catalog_list);
        HostLoop.waitFor("the catalog", 30000, () -> catalog.getAdapter() != null && catalog.getAdapter().getItemCount() > 0);
        // 3 s more on the clock before the screenshot, so the screen has settled.
        HostLoop.run(3000);
        screenshot(main, "start-5-main-discover.png");

        // A later start, with a podcast saved: no onboarding, MainActivity opens on Library.
        JSONObject podcast = new JSONObject().put("id", 101).put("title", "Morning Garden");
        PodcastStateManager.SetCachedPodcast(podcast);
        // Each store is waited for, so the next start sees the cached and bookmarked podcast.
        HostLoop.waitFor("the cached podcast", 10000, () -> PodcastStateManager.GetCachedPodcast("101") != null);
        PodcastStateManager.SetPodcastBookmarked(podcast);
        HostLoop.waitFor("the bookmark", 10000, () -> PodcastStateManager.GetBookmarkedPodcasts().length() == 1);
        ActivityController<SplashActivity> again = launch();
        // With the onboarding done, the splash finishes on its own; ticking moves the clock past
        // its 1 s wait.
        HostLoop.waitFor("the splash to finish", 30000, ticking(() -> again.get().isFinishing()));
        // Alpha 0 shows the welcome was never faded in on this start.
        assertEquals(0f, again.get().findViewById(R.id.onboarding_welcome_image).getAlpha(), 0f);
        MainActivity library = next(again).get();
        HostLoop.waitFor("the Library page", 10000, () -> current(library) instanceof LibraryFragment);
        // The Library tab must also show as selected in the control fragment.
        assertTrue(((LibraryControlFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_control_fragment)).isSelected());
        HostLoop.run(3000);
        screenshot(library, "start-6-main-library.png");
    }

    @Test
    public void backDuringOnboardingCompletesIt() throws Exception
    {
        ActivityController<SplashActivity> splash = launch();
        HostLoop.waitFor("the welcome image", 30000, ticking(() -> splash.get().findViewById(R.id.onboarding_welcome_image).getAlpha() == 1f));
        // Back from the welcome counts as finishing the onboarding.
        splash.get().onBackPressed();
        assertTrue(AppPreferences.GetOnboardingComplete());
        MainActivity main = next(splash).get();
        HostLoop.waitFor("the Discover page", 10000, () -> current(main) instanceof DiscoverFragment);
    }

    @Test
    public void leavingTheOnboardingForHomeOpensNothingUntilItIsDone() throws Exception
    {
        ActivityController<SplashActivity> splash = launch();
        HostLoop.waitFor("the welcome image", 30000, ticking(() -> splash.get().findViewById(R.id.onboarding_welcome_image).getAlpha() == 1f));
        // Home pressed: the splash is paused and stopped, not finished, and nothing is opened over it.
        splash.pause().stop();
        assertFalse(splash.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Back in the app, the onboarding is still shown; leaving it opens MainActivity.
        splash.restart().start().resume();
        splash.get().onBackPressed();
        MainActivity main = next(splash).get();
        HostLoop.waitFor("the Discover page", 10000, () -> current(main) instanceof DiscoverFragment);
    }

    /** Starts SplashActivity as the launcher does: the MAIN / LAUNCHER intent. */
    private static ActivityController<SplashActivity> launch()
    {
        // FLAG_ACTIVITY_NEW_TASK, as for a start from outside an activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /**
     * Takes a finishing activity through pause, stop and destroy, as the system does, and starts the activity it
     * started (the splash starts MainActivity from onPause).
     */
    private static ActivityController<MainActivity> next(ActivityController<? extends Activity> finishing)
    {
        assertTrue(finishing.get().isFinishing());
        // MainActivity is started from the splash's onPause, so pause must run before
        // getNextStartedActivity is read.
        finishing.pause().stop().destroy();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the activity ends with a
        // window that can be drawn.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The condition, checked after the looper's clock has moved on a little (the splash waits 1 s, views fade in). */
    private static BooleanSupplier ticking(BooleanSupplier condition)
    {
        return () -> {
            // Without this, the main looper's clock stands still and a waited-on animation or
            // delay would never complete.
            HostLoop.run(100);
            return condition.getAsBoolean();
        };
    }

    private static Fragment current(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Draws what the activity's window shows into target/name. */
    static void screenshot(Activity activity, String name) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        // target/ may not exist yet when the test runs on its own.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: screenshot " + file.getAbsolutePath());
    }
}
