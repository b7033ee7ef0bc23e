package com.landemex.vodacast.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.HostLoop;
import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.view.PodcastThumbnailView;

import java.util.ArrayList;
import java.util.List;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DiscoverProbeTest {
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
    static void dump(View root, String indent) {
        String extra = root instanceof TextView ? " '" + ((TextView) root).getText() + "'" : "";
        System.out.println(indent + root.getClass().getSimpleName() + " vis=" + root.getVisibility() + extra);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) dump(((ViewGroup) root).getChildAt(i), indent + "  ");
    }

    public static class Plain extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
        @Override public View onCreateView(android.view.LayoutInflater i, ViewGroup c, android.os.Bundle b) { return new TextView(getContext()); }
    }
    public static class Plain2 extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
        @Override public View onCreateView(android.view.LayoutInflater i, ViewGroup c, android.os.Bundle b) { return i.inflate(R.layout.fragment_podcast_subscription_settings, c, false); }
    }

    public static class Traced extends PodcastSubscriptionSettingsFragment {
        @Override public void dismiss() { System.out.println("PROBE dismiss"); new Exception().printStackTrace(System.out); super.dismiss(); }
        @Override public void dismissAllowingStateLoss() { System.out.println("PROBE dismissASL"); new Exception().printStackTrace(System.out); super.dismissAllowingStateLoss(); }
        @Override public void onDismiss(android.content.DialogInterface d) { System.out.println("PROBE onDismiss"); new Exception().printStackTrace(System.out); super.onDismiss(d); }
    }

    @Test
    public void plain() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        HostLoop.run(100);
        new Plain().show(a.getSupportFragmentManager(), "plain");
        HostLoop.run(100);
        System.out.println("PROBE plain " + a.getSupportFragmentManager().findFragmentByTag("plain"));
        new Plain2().show(a.getSupportFragmentManager(), "plain2");
        HostLoop.run(100);
        System.out.println("PROBE plain2 " + a.getSupportFragmentManager().findFragmentByTag("plain2"));
    }

    @Test
    public void probe() throws Exception {
        BackendServer.start();
        ShadowLog.stream = System.out;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_item_id", R.id.navigation_discover);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = c.get();
        HostLoop.run(1000);
        DiscoverFragment f = (DiscoverFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = f.getView().findViewById(R.id.catalog_list);
        HostLoop.waitFor("catalog", 10000, () -> list.getAdapter().getItemCount() > 1);
        HostLoop.run(100);
        System.out.println("PROBE items " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        dump(list, "");
        PodcastThumbnailView tile = find(list, PodcastThumbnailView.class).get(0);
        System.out.println("PROBE tile " + tile.getPodcast());
        tile.performClick();
        HostLoop.run(500);
        Fragment top = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("PROBE top " + top);
        RecyclerView episodes = top.getView().findViewById(R.id.episodes_state_list);
        HostLoop.waitFor("episodes", 10000, () -> episodes.getAdapter().getItemCount() > 0);
        HostLoop.run(1000);
        // subscribe
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, Fragment f, View v, android.os.Bundle b) { System.out.println("PROBE created " + f);
                if (f instanceof PodcastSubscriptionSettingsFragment) {
                    android.widget.Spinner sp = v.findViewById(R.id.custom_playback_speed_spinner);
                    android.widget.AdapterView.OnItemSelectedListener l = sp.getOnItemSelectedListener();
                    sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(android.widget.AdapterView<?> p, View vv, int pos, long id) { System.out.println("PROBE selected view=" + vv + " pos=" + pos); new Exception().printStackTrace(System.out); l.onItemSelected(p, vv, pos, id); }
                        public void onNothingSelected(android.widget.AdapterView<?> p) { }
                    });
                } }
            @Override public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, Fragment f) {
                if (f instanceof PodcastSubscriptionSettingsFragment) {
                    com.google.android.material.bottomsheet.BottomSheetDialog d = (com.google.android.material.bottomsheet.BottomSheetDialog) ((androidx.fragment.app.DialogFragment) f).getDialog();
                    System.out.println("PROBE resumed state=" + d.getBehavior().getState() + " showing=" + d.isShowing());
                    d.getBehavior().addBottomSheetCallback(new com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback() {
                        public void onStateChanged(View b, int st) { System.out.println("PROBE state " + st); new Exception().printStackTrace(System.out); }
                        public void onSlide(View b, float o) { }
                    });
                    d.setOnCancelListener(x -> { System.out.println("PROBE cancel"); new Exception().printStackTrace(System.out); });
                }
            }
            @Override public void onFragmentDestroyed(androidx.fragment.app.FragmentManager fm, Fragment f) { System.out.println("PROBE destroyed " + f); new Exception().printStackTrace(System.out); }
        }, true);
        View sub = top.getView().findViewById(R.id.subscribe);
        sub.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 200; i++) {
            android.os.MessageQueue q = android.os.Looper.getMainLooper().getQueue();
            java.lang.reflect.Field fm = android.os.MessageQueue.class.getDeclaredField("mMessages"); fm.setAccessible(true);
            Object m = fm.get(q);
            Fragment sh = a.getSupportFragmentManager().findFragmentByTag("podcast_subscription_settings_dialog");
            System.out.println("PROBE step " + i + " sheet=" + (sh != null) + " showing=" + (sh != null && ((androidx.fragment.app.DialogFragment) sh).getDialog() != null && ((androidx.fragment.app.DialogFragment) sh).getDialog().isShowing()) + " next=" + m);
            if (m == null) break;
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            Fragment sh = a.getSupportFragmentManager().findFragmentByTag("podcast_subscription_settings_dialog");
            System.out.println("PROBE sheet@" + i + " " + sh + " " + (sh != null ? sh.getView() : null) + " topics " + BackendServer.topics(com.miravo.clip.utility.Preferences.GetDeviceId()) + " t=" + (System.currentTimeMillis() - t0));
            if (sh != null && sh.getView() != null) dump(sh.getView(), "   ");
            HostLoop.run(100);
        }
        {
            PodcastSubscriptionSettingsFragment d = new Traced();
            android.os.Bundle b = new android.os.Bundle(); b.putString("podcast", tile.getPodcast().toString()); d.setArguments(b);
            System.out.println("PROBE manual show");
            d.show(a.getSupportFragmentManager(), "manual");
            HostLoop.run(100);
            System.out.println("PROBE manual after " + a.getSupportFragmentManager().findFragmentByTag("manual"));
        }
        String dev = com.miravo.clip.utility.Preferences.GetDeviceId();
        HostLoop.waitFor("topic", 10000, () -> { try { return BackendServer.topics(dev).length() > 0; } catch (Exception e) { e.printStackTrace(System.out); return false; } });
        System.out.println("PROBE topics " + BackendServer.topics(dev) + " subscribed " + com.landemex.vodacast.utility.PodcastStateManager.GetPodcastSubscribed(new org.json.JSONObject().put("id", 102)));
        Fragment sheet = a.getSupportFragmentManager().findFragmentByTag("podcast_subscription_settings_dialog");
        System.out.println("PROBE sheet " + sheet);
        dump(sheet.getView(), "");
        // back to discover and search
        a.onBackPressed();
        HostLoop.run(1000);
        a.onBackPressed();
        HostLoop.run(1000);
        top = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("PROBE top " + top);
        SearchView sv = top.getView().findViewById(R.id.discover_search);
        sv.setQuery("garden", false);
        RecyclerView results = top.getView().findViewById(R.id.search_list);
        HostLoop.waitFor("results", 10000, () -> results.getAdapter().getItemCount() > 0);
        HostLoop.run(1500);
        dump(top.getView().findViewById(R.id.search_card), "");
        sv.setQuery("zzzqqq", false);
        HostLoop.run(3000);
        dump(top.getView().findViewById(R.id.search_card), "");
    }
}
