/*
 * Keeps two app flags in shared preferences as "true"/"false" strings. One is an onboarding flag
 * that can only be set. The other is a per-podcast flag whose key is the prefix, an underscore,
 * then the podcast key.
 */
package com.landemex.vodacast.utility;

import com.miravo.clip.utility.Preferences;

public class AppPreferences
{
    private static final String ONBOARDING_COMPLETE = "onboarding_complete";
    public static boolean GetOnboardingComplete() { return Boolean.parseBoolean(Preferences.GetSharedPreference(ONBOARDING_COMPLETE, String.valueOf(false))); }
    public static void SetOnboardingComplete() { Preferences.SetSharedPreference(ONBOARDING_COMPLETE, String.valueOf(true)); }

    private static final String EPISODES_REVERSED = "episodes_reversed";
    public static boolean GetEpisodesReversed(String podcastKey) { return Boolean.parseBoolean(Preferences.GetSharedPreference(String.format("%s_%s", EPISODES_REVERSED, podcastKey), String.valueOf(false))); }
    /**
     * Passes null instead of "false" when the flag is off; the getter still reads false because
     * Boolean.parseBoolean returns false for null.
     */
    public static void SetEpisodesReversed(String podcastKey, boolean reversed) { Preferences.SetSharedPreference(String.format("%s_%s", EPISODES_REVERSED, podcastKey), reversed ? String.valueOf(reversed) : null); }
}
