/*
 * Checks that BundledAudio hands out songs that ship inside the app for the genres last set.
 * Genres are static state, so SetGenres must come before GetNext. Each pick is a TopicUpdate that
 * points at its own raw resource and whose window lasts as long as the song. Two picks must give
 * two different ids. With no genre set, GetNext returns null.
 */
package com.miravo.clip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BundledAudioTest {

    @Test
    public void eachBundledSongOfTheGenresPlaysOnceBeforeAnyRepeats() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BundledAudio.SetGenres("pop");

        Set<String> played = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            TopicUpdate next = BundledAudio.GetNext(activity);
            assertEquals("pop", next.mValue);
            // Its raw resource, and its window as long as the song.
            int resource = activity.getResources().getIdentifier("a" + next.mAudioId, "raw", activity.getPackageName());
            assertNotEquals(0, resource);
            assertEquals("res:" + resource, next.mAudio.getJSONObject("feed").getString("file_url"));
            // Start and end are strings of whole seconds, so a start of "100" needs an end of
            // "102".
            assertEquals(2, Long.parseLong(next.mEndTime) - Long.parseLong(next.mStartTime));
            played.add(next.mAudioId);
        }
        assertEquals(2, played.size());

        // An empty genre string leaves nothing to pick from.
        BundledAudio.SetGenres("");
        assertNull(BundledAudio.GetNext(activity));
    }
}
