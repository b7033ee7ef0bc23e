/*
 * Shared base for the app's activities: lazily created static typefaces loaded from the assets of
 * the context that Preferences.GetContext() returns, plus helpers that subclasses call. The
 * helpers cover WebView dark mode, hiding the keyboard, and fragments in R.id.fragment_container.
 * Each font getter builds its Typeface on the first call and returns the same cached object
 * afterwards, so every activity shares the fields for the life of the process.
 * addToFragmentBackStack stacks fragments and clearFragmentBackStack pops all back stack entries.
 */
package com.landemex.vodacast.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.landemex.vodacast.R;
import com.miravo.clip.utility.Preferences;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * One cached typeface per font asset; null until the matching getter first runs.
     */
    private static Typeface gothamRndBook;
    private static Typeface gothamRndItalic;
    private static Typeface gothamRndBold;
    private static Typeface openSansCondLight;
    private static Typeface openSansCondBold;
    private static Typeface aqua;
    private static Typeface vodacastApp;

    /* Font Methods */
    public static Typeface GetTypeface()
    {
        // Preferences.GetContext() must already return a context whose assets hold the font, since
        // createFromAsset reads from it; the other getters follow the same pattern.
        if (BaseActivity.gothamRndBook == null) {
            BaseActivity.gothamRndBook = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/GothamRnd-Book.otf");
        }
        return BaseActivity.gothamRndBook;
    }

    public static Typeface GetTypefaceItalic()
    {
        if (BaseActivity.gothamRndItalic == null) {
            BaseActivity.gothamRndItalic = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/GothamRnd-Italic.otf");
        }
        return BaseActivity.gothamRndItalic;
    }

    public static Typeface GetTypefaceBold()
    {
        if (BaseActivity.gothamRndBold == null) {
            BaseActivity.gothamRndBold = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/GothamRnd-Bold.otf");
        }
        return BaseActivity.gothamRndBold;
    }

    public static Typeface GetArtistTypeface()
    {
        if (BaseActivity.openSansCondLight == null) {
            BaseActivity.openSansCondLight = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/OpenSans-CondLight.ttf");
        }
        return BaseActivity.openSansCondLight;
    }

    public static Typeface GetArtistTypefaceBold()
    {
        if (BaseActivity.openSansCondBold == null) {
            BaseActivity.openSansCondBold = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/OpenSans-CondBold.ttf");
        }
        return BaseActivity.openSansCondBold;
    }

    public static Typeface GetAquaTypeface()
    {
        if (BaseActivity.aqua == null) {
            BaseActivity.aqua = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/aqua.ttf");
        }
        return BaseActivity.aqua;
    }

    public static Typeface GetVodacastAppTypeface()
    {
        if (BaseActivity.vodacastApp == null) {
            BaseActivity.vodacastApp = Typeface.createFromAsset(Preferences.GetContext().getAssets(), "fonts/vodacast-app.ttf");
        }
        return BaseActivity.vodacastApp;
    }

    public void setWebViewDarkMode(WebView webView) {
        // Without FORCE_DARK support the WebView settings are left unchanged.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (Preferences.DarkModeEnabled()) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            else
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }
    }


    // Hide the soft keyboard
    public void hideSoftKeyboard() {
        try {
            // getCurrentFocus() is null when no view has focus, so the call throws there and the
            // catch turns the method into a no-op.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {}
    }

    protected void clearFragmentBackStack() {
        try {
            // Popping the entry at index 0 inclusively also removes every entry above it: with
            // entries A, B, C the first pass pops all three, the count drops to 0 and the loop
            // ends.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
                getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception ignored) {}
    }

    public void addToFragmentBackStack(Fragment fragment, Bundle args, boolean customAnimation) {
        try {
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (customAnimation) {
                transaction.setCustomAnimations(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim, R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim);
            }

            // The fragment is added rather than replaced, so the one beneath stays attached. The
            // class name is both the tag and the back stack name.
            transaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
            transaction.addToBackStack(fragment.getClass().getName());

            // The transaction runs after the activity saved its state instead of throwing, but may
            // be lost on restore; other failures are swallowed.
            transaction.commitAllowingStateLoss();
        }
        catch (Exception ignored) {

        }
    }
}
