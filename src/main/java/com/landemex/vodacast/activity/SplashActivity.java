/*
 * Shows a splash screen during startup, then hands off to MainActivity with a chosen tab id.
 * Registration through FireBaseAdapter comes first, and its onRegistered callback flushes the
 * event model and starts preloading. Preloading picks the library tab if the podcasts or episodes
 * state is non-empty, and the discover tab otherwise. One second after that choice the activity
 * either finishes, if onboarding is complete, or plays the onboarding animation. Finishing, from
 * that timer or from Back, makes onPause start MainActivity.
 */
package com.landemex.vodacast.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.landemex.vodacast.R;
import com.landemex.vodacast.adapter.FireBaseAdapter;
import com.landemex.vodacast.adapter.IFireBaseModelCallback;
import com.landemex.vodacast.utility.AppPreferences;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.landemex.vodacast.view.model.PodcastsStateViewModel;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;

import java.util.List;

import org.json.JSONObject;

public class SplashActivity extends FragmentActivity implements IFireBaseModelCallback {

    /**
     * Sent to MainActivity as selected_item_id; stays 0 if the activity finishes before preloading
     * picks a tab.
     */
    private int mSelectedItemId;
    private IEventModel mEventModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mEventModel = new EventModelAdapter(null);

        // Preloading waits for this registration to report back through onRegistered.
        new FireBaseAdapter(this).register();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the pause caused by finish() reuses this activity's own intent to start
        // MainActivity with the chosen tab; leaving for home or a call starts nothing.
        if (isFinishing()) {
            // Extras that launched the splash therefore reach MainActivity alongside
            // selected_item_id.
            Intent mainIntent = getIntent();
            mainIntent.putExtra("selected_item_id", mSelectedItemId);
            mainIntent.setClass(this, MainActivity.class);
            this.startActivity(mainIntent);
        }
    }

    @Override
    public void onBackPressed() {
        //exiting
        if (!AppPreferences.GetOnboardingComplete())
        {
            // Back during onboarding counts as finishing it, so later launches skip straight to
            // MainActivity after the timer.
            AppPreferences.SetOnboardingComplete();
            mEventModel.eventHomeView(); // fire home event on exit of onboarding
        }

        finish();
    }

    private void onboarding() {
        final ImageView onboardingWelcome = findViewById(R.id.onboarding_welcome_image);
        // The welcome image fades in at once and the learn-more image 100 ms later. The click
        // listener is attached only then, so earlier taps on learn-more do nothing.
        onboardingWelcome.animate().alpha(1);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                final ImageView onboardingLearnMore = findViewById(R.id.onboarding_learn_more);
                onboardingLearnMore.animate().alpha(1);
                onboardingLearnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View pagingFragmentLayout = findViewById(R.id.onboarding_paging_fragment_layout);
                        // The paging layout is made visible before it fades in. The splash,
                        // welcome and learn-more images fade to transparent but stay in the
                        // layout.
                        pagingFragmentLayout.setVisibility(View.VISIBLE);
                        pagingFragmentLayout.animate().alpha(1);

                        ImageView splashImage = findViewById(R.id.splash_image);
                        splashImage.animate().alpha(0);

                        onboardingWelcome.animate().alpha(0);
                        onboardingLearnMore.animate().alpha(0);
                    }
                });
            }
        }, 100);
    }

    private void delay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Finishing here triggers the hand-off in onPause; otherwise the splash stays and
                // shows onboarding.
                if (AppPreferences.GetOnboardingComplete())
                    finish();
                else
                    onboarding();
            }
        }, 1000);
    }

    private void preloadState() {
        preloadPodcastsState();
    }

    private void preloadPodcastsState() {
        final PodcastsStateViewModel model = ViewModelProviders.of(this).get(PodcastsStateViewModel.class);

        model.getItems().observe(this, new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> jsonObjects) {

                // Any podcast item selects the library tab directly; an empty list falls through
                // to the episodes check.
                if (jsonObjects.size() > 0)
                {
                    mSelectedItemId = R.id.navigation_library;
                    delay();
                }
                else
                {
                    preloadEpisodesState();
                }
            }
        });

        model.get();
    }

    private void preloadEpisodesState() {

        final EpisodesStateViewModel model = ViewModelProviders.of(this).get(EpisodesStateViewModel.class);

        model.getItems().observe(this, new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> jsonObjects) {
                // Episodes present mean library and none mean discover; either way the timer
                // starts.
                if (jsonObjects.size() > 0)
                {
                    mSelectedItemId = R.id.navigation_library;
                }
                else
                {
                    mSelectedItemId = R.id.navigation_discover;
                }

                delay();
            }
        });

        model.get();
    }

    @Override
    public void onRegistered(boolean isRegistered) {
        // isRegistered is not checked, so preloading follows both success and failure.
        mEventModel.flush(false);

        preloadState();
    }

}
