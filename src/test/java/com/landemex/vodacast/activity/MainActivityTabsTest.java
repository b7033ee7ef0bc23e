/*
 * Robolectric tests of MainActivity's bottom bar and its audio player view. Each test builds the
 * activity with selected_item_id set to Discover. The first test clicks the Library and Discover
 * tab fragments in turn and checks which page fills fragment_container, which tab is selected and
 * colored, and the back stack depth. The second test checks the player's visibility before and
 * after showAudioPlayer.
 */
package com.landemex.vodacast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.fragment.DiscoverControlFragment;
import com.landemex.vodacast.fragment.DiscoverFragment;
import com.landemex.vodacast.fragment.LibraryControlFragment;
import com.landemex.vodacast.fragment.LibraryFragment;

import localserver.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest
{
    @Before
    public void setUp()
    {
        BackendServer.start();
        // The database is kept in a static field; a previous test's instance belongs to its own application.
        ReflectionHelpers.setStaticField(MainActivity.class, "applicationDatabase", null);
    }

    @Test
    public void theBottomBarSwitchesTheRootPageAndMarksItsTab() throws Exception
    {
        // Opened as SplashActivity opens it when nothing is saved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        // setup() runs create, start and resume, so the two tab fragments found by id are attached
        // and requireView has views to return.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        LibraryControlFragment library = (LibraryControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_control_fragment);
        DiscoverControlFragment discover = (DiscoverControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.discover_control_fragment);
        // The marked tab's text takes this color. Comparing each tab text's current color with it
        // tells which tab is marked.
        int selected = ContextCompat.getColor(main, R.color.colorDarkBlue);
        TextView libraryText = library.requireView().findViewById(R.id.tab_control_text);
        TextView discoverText = discover.requireView().findViewById(R.id.tab_control_text);
        // The page enters fragment_container through a transaction that the main looper runs, so
        // it is polled rather than checked at once.
        HostLoop.waitFor("the Discover page", 10000, () -> current(main) instanceof DiscoverFragment);
        assertEquals(selected, discoverText.getCurrentTextColor());

        library.requireView().performClick();
        HostLoop.waitFor("the Library page", 10000, () -> current(main) instanceof LibraryFragment);
        assertTrue(library.isSelected());
        assertFalse(discover.isSelected());
        assertEquals(selected, libraryText.getCurrentTextColor());
        assertFalse(selected == discoverText.getCurrentTextColor());
        // There is one back stack entry here, and again one after switching back. Switching tabs
        // does not add an entry per click.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        discover.requireView().performClick();
        HostLoop.waitFor("the Discover page again", 10000, () -> current(main) instanceof DiscoverFragment);
        assertTrue(discover.isSelected());
        assertFalse(library.isSelected());
        assertEquals(selected, discoverText.getCurrentTextColor());
        assertFalse(selected == libraryText.getCurrentTextColor());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void thePlayerHiddenForWantOfAPlayedEpisodeShowsWhenAskedTo() throws Exception
    {
        // Nothing played yet: the player starts hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View player = main.findViewById(R.id.audio_player);
        assertEquals(View.INVISIBLE, player.getVisibility());

        // As when an episode starts playing.
        main.showAudioPlayer();
        // 600 ms of looper time lets any delayed step in showing the player run before its
        // visibility is read.
        HostLoop.run(600);
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    /**
     * The page now in fragment_container, or null when none has been added.
     */
    private static Fragment current(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
