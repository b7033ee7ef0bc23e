/*
 * Static helpers used across the app. They include a logging facade that tags Logcat output with
 * the caller's class and method and writes only when Preferences enables it, and lookups from
 * calendar numbers to text. Others build email intents, clean up JSON and text, and run alpha
 * fades with an end callback. A genre label cache is filled lazily from a JSON preference,
 * playlists are parsed from an HTTP response, assets are loaded, and there are small array, string
 * and number utilities. Many helpers swallow their own exceptions and fall back to a value such as
 * the input, an empty string or null, so callers see failures only as those values.
 */
package com.miravo.clip.utility;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class General {
    /**
     * Each public entry point swallows exceptions so logging never throws into the caller; the
     * no-argument forms log "..." under the caller's tag, marking that a method was entered.
     */
    public static class Log {
        public static void v() { try { LogPri(android.util.Log.VERBOSE); } catch (Exception ex) { } }
        public static void v(String msg) { try { LogMsg(android.util.Log.VERBOSE, msg); } catch (Exception ex) { } }
        public static void d() { try { LogPri(android.util.Log.DEBUG); } catch (Exception ex) { } }
        public static void d(String msg) { try { LogMsg(android.util.Log.DEBUG, msg); } catch (Exception ex) { } }
        public static void i() { try { LogPri(android.util.Log.INFO); } catch (Exception ex) { } }
        public static void i(String msg) { try { LogMsg(android.util.Log.INFO, msg); } catch (Exception ex) { } }
        public static void w() { try { LogPri(android.util.Log.WARN); } catch (Exception ex) { } }
        public static void w(String msg) { try { LogMsg(android.util.Log.WARN, msg); } catch (Exception ex) { } }
        public static void e() { try { LogPri(android.util.Log.ERROR); } catch (Exception ex) { } }
        public static void e(String msg) { try { LogMsg(android.util.Log.ERROR, msg); } catch (Exception ex) { } }

        private static void LogPri(int priority) {
            try {
                LogMethod(priority, null);
            } catch (Exception ex) {
            }
        }

        private static void LogMsg(int priority, String msg) {
            try {
                LogMethod(priority, msg);
            } catch (Exception ex) {
            }
        }

        /**
         * The tag is the caller's simple class name and method name: class a.b.Player in method
         * play gives "Player.play".
         */
        private static void LogMethod(int priority, String message) {
            if (Preferences.GetAppLogcatLoggingEnabled()) {
                try {
                    // Frame 5 is the method that called the public Log.x() helper
                    StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
                    // A null class name gives an empty array, and indexing at length - 1 then
                    // throws; the exception is caught and printed, and nothing is logged.
                    String[] callerClass = caller.getClassName() == null ? new String[0] : caller.getClassName().split("\\.");
                    String tag = String.format("%s.%s", callerClass[callerClass.length - 1], caller.getMethodName());
                    if (message == null || message.length() == 0) {
                        message = "...";
                    }
                    switch (priority) {
                        case android.util.Log.VERBOSE:
                            android.util.Log.v(tag, message);
                            break;
                        case android.util.Log.DEBUG:
                            android.util.Log.d(tag, message);
                            break;
                        case android.util.Log.INFO:
                            android.util.Log.i(tag, message);
                            break;
                        case android.util.Log.WARN:
                            android.util.Log.w(tag, message);
                            break;
                        case android.util.Log.ERROR:
                            android.util.Log.e(tag, message);
                            break;
                        // A priority outside the five handled levels is logged through wtf.
                        default:
                            android.util.Log.wtf(tag, message);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Lazily created cache from genre topic to display label; GetGenreLabel fills it once and does
     * not refill it while it is non-empty.
     */
    private static Map<String, String> GenreMap;

    /**
     * Uses 1 = Sunday through 7 = Saturday, the same numbering as Calendar.DAY_OF_WEEK; any other
     * value returns an empty string.
     */
    public static String DayNumberToDayOfWeekString(int day) {
        try { Log.v(); } catch (Exception ex) {}
        String dow = new String();
        switch (day) {
            case 1:
                dow = "Sun";
                break;

            case 2:
                dow = "Mon";
                break;

            case 3:
                dow = "Tue";
                break;

            case 4:
                dow = "Wed";
                break;

            case 5:
                dow = "Thu";
                break;

            case 6:
                dow = "Fri";
                break;

            case 7:
                dow = "Sat";
                break;
        }
        return dow;
    }

    /**
     * Zero-based, January = 0 through December = 11, as in Calendar.MONTH; out-of-range values
     * give an empty string.
     */
    public static String MonthNumberToMonthString(int month) {
        try { Log.v(); } catch (Exception ex) {}
        String mon = new String();
        switch (month) {
            case 0:
                mon = "Jan";
                break;

            case 1:
                mon = "Feb";
                break;

            case 2:
                mon = "Mar";
                break;

            case 3:
                mon = "Apr";
                break;

            case 4:
                mon = "May";
                break;

            case 5:
                mon = "Jun";
                break;

            case 6:
                mon = "Jul";
                break;

            case 7:
                mon = "Aug";
                break;

            case 8:
                mon = "Sep";
                break;

            case 9:
                mon = "Oct";
                break;

            case 10:
                mon = "Nov";
                break;

            case 11:
                mon = "Dec";
                break;
        }
        return mon;
    }

    /**
     * 0 gives AM and 1 gives PM, as in Calendar.AM_PM; any other value, such as 13, returns an
     * empty string.
     */
    public static String PeriodNumberToPeriodString(int hour) {
        try { Log.v(); } catch (Exception ex) {}
        String per = new String();
        switch (hour) {
            case 0:
                per = "AM";
                break;

            case 1:
                per = "PM";
                break;
        }
        return per;
    }

    public static Intent GetEmailIntent(final String subject) {
        return GetEmailIntent(subject, null, null);
    }

    public static Intent GetEmailIntent(final String subject, final String body) {
        return GetEmailIntent(subject, body, null);
    }

    /**
     * A null or empty argument leaves its extra out. The body is parsed as HTML and sent as styled
     * text, the single recipient is wrapped in the array that EXTRA_EMAIL takes, and the rfc822
     * type marks the content as an email message.
     */
    public static Intent GetEmailIntent(final String subject, final String body, final String to) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        if (subject != null && subject.length() > 0) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null && body.length() > 0) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        if (to != null && to.length() > 0) {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.setType("message/rfc822");
        return intent;
    }

    public static String GetText(JSONObject jsObj, String name) {
        return GetText(jsObj, name, "");
    }

    /**
     * getString returns the text "null" for a JSON null, so that text is treated like a missing
     * key and gives defaultValue; a non-string value comes back in string form, e.g. 5 becomes
     * "5".
     */
    public static String GetText(JSONObject jsObj, String name, String defaultValue) {
        try {
            String text = jsObj.getString(name);
            if (text.equals("null")) {
                throw new Exception();
            }
            return text;
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static String CleanText(String input) {
        return CleanText(input, true);
    }

    /**
     * Steps run in order: decode HTML ("Tom &amp; Jerry" becomes "Tom & Jerry"), optionally drop
     * every non-ASCII character, remove control characters, remove everything in Unicode category
     * C, then collapse each run of whitespace to one space. Nothing is trimmed, so a leading or
     * trailing space can remain.
     */
    public static String CleanText(String input, boolean removeUnicode) {
        String output = Html.fromHtml(input).toString();
        if (removeUnicode) {
            output = output.replaceAll("[^\\x00-\\x7F]", "");
        }
        output = output.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
        output = output.replaceAll("\\p{C}", "");

        output = output.replaceAll("\\s+", " ");

        return output;
    }

    /**
     * Adds width copies of ch in front rather than padding up to a total width: PadLeft("7", 2,
     * '0') gives "007"; a zero or negative width returns the input unchanged.
     */
    public static String PadLeft(String input, Integer width, char ch) {
        return width > 0 ? String.format("%" + width + "s", "").replace(" ", String.valueOf(ch)) + input : input;
    }

    /**
     * Same rule on the right: PadRight("ab", 3, '.') gives "ab...".
     */
    public static String PadRight(String input, Integer width, char ch) {
        return width > 0 ? input + String.format("%" + width + "s", "").replace(" ", String.valueOf(ch)) : input;
    }

    /**
     * Splits on single spaces, lowercases each word and capitalises its first letter, dropping
     * empty pieces so runs of spaces collapse: "  hELLO   wORLD " becomes "Hello World"; null
     * stays null and a blank input becomes empty.
     */
    public static String GetTitleCaseText(final String input) {
        String output = input;
        if (output != null) {
            output = output.trim();
            if (!output.isEmpty()) {
                StringBuffer buffer = new StringBuffer();
                String[] split = output.split(" ");
                for (String s : split) {
                    String word = s.trim().toLowerCase();
                    if (!word.isEmpty()) {
                        if (buffer.length() > 0) {
                            buffer.append(" ");
                        }
                        buffer.append(word.substring(0, 1).toUpperCase());
                        if (word.length() > 1) {
                            buffer.append(word.substring(1, word.length()));
                        }
                    }
                }
                output = buffer.toString();
            }
        }
        return output;
    }

    /**
     * A null view returns before any animation, so the listener is never called; otherwise the
     * listener fires once alpha reaches 1, and fillAfter decides whether that end state is kept.
     */
    public static void FadeViewIn(final IFadeViewCallback listener, final View view, long duration, boolean fillAfter) {
        try { Log.v(); } catch (Exception ex) {}
        if (view == null)
            return;

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(duration);
        alpha.setFillAfter(fillAfter);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFadeViewInEnd(view);
                }
            }
        });
        view.startAnimation(alpha);
    }

    /**
     * Dimming is a fade from full opacity down to 0.2 with no callback.
     */
    public static void DimView(View view, long duration, boolean fillAfter) {
        try { Log.v(); } catch (Exception ex) {}
        FadeViewOut(null, view, 0.2f, duration, fillAfter);
    }

    public static void FadeViewOut(View view, long duration, boolean fillAfter) {
        try { Log.v(); } catch (Exception ex) {}
        FadeViewOut(null, view, 0.0f, duration, fillAfter);
    }

    /**
     * Animates from full opacity down to the given alpha, so 0.0 hides the view and 0.2 dims it; a
     * null view skips both the animation and the callback.
     */
    public static void FadeViewOut(final IFadeViewCallback listener, final View view, float transparency, long duration, boolean fillAfter) {
        try { Log.v(); } catch (Exception ex) {}
        if (view == null)
            return;

        AlphaAnimation alpha = new AlphaAnimation(1.0f, transparency);
        alpha.setDuration(duration);
        alpha.setFillAfter(fillAfter);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                try { Log.v(); } catch (Exception ex) {}
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                try { Log.v(); } catch (Exception ex) {}
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFadeViewOutEnd(view);
                }
            }
        });
        view.startAnimation(alpha);
    }

    public static String GetAvailableGenres() {
        return Preferences.GetSharedPreference(Preferences.AVAILABLE_GENRES, null);
    }

    public static void SetAvailableGenres(String json) {
        Preferences.SetSharedPreference(Preferences.AVAILABLE_GENRES, json);
    }

    /**
     * On failure, such as when no genres JSON is stored or it is not an array, the name itself is
     * returned and the map stays empty, so the next call tries again.
     */
    public static String GetGenreLabel(String name) {
        String label = name;
        try {
            if (GenreMap == null) {
                GenreMap = Collections.synchronizedMap(new HashMap<String, String>());
            }
            if (GenreMap.size() == 0) {
                JSONArray jsTopics = new JSONArray(GetAvailableGenres());
                for (int i = 0, il =  jsTopics.length(); i < il; i++) {
                    JSONObject jsTopic = jsTopics.getJSONObject(i);
                    // The test flag is read as text, so a JSON true or "true" marks the entry, and
                    // test-only labels get a "*" suffix: topic "jazz" with label "Jazz" and test
                    // true maps to "Jazz*".
                    boolean test_only = Boolean.valueOf(GetText(jsTopic, "test", String.valueOf(false)));
                    GenreMap.put(GetText(jsTopic, "topic"), String.format("%s%s", GetText(jsTopic, "label"), (test_only ? "*" : "")));
                }
            }
            // A name with no entry falls back to itself.
            if (GenreMap.containsKey(name)) {
                label = GenreMap.get(name);
            }
        } catch (Exception ex) {}
        return label;
    }

    /**
     * Matches by substring, so a type with parameters such as "; charset=..." still counts; a null
     * type throws.
     */
    public static boolean IsPlaylist(String contentType) {
        return contentType.contains("audio/x-scpls") || contentType.contains("application/pls+xml") || contentType.contains("audio/x-mpegurl");
    }

    /**
     * Reads the whole response line by line; IO errors reach the caller and the reader is closed
     * either way. A type that matches neither branch gives an empty array.
     */
    public static String[] ParsePlaylist(HttpURLConnection connection, String contentType) throws Exception {
        List<String> urls = new ArrayList<>();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (contentType.contains("audio/x-scpls") || contentType.contains("application/pls+xml")) {
                    // PLS: keeps the values of keys that begin with "file" in any case; the split
                    // limit of 2 keeps later "=" signs in the value, so "File1=a=b" gives "a=b".
                    if (!line.trim().equals("[playlist]") && !line.trim().equals("") && line.split("=", 2).length == 2) {
                        if (line.split("=", 2)[0].trim().toLowerCase().startsWith("file")) {
                            String url = line.split("=", 2)[1].trim();
                            // Duplicates are skipped, keeping first-seen order.
                            if (!urls.contains(url)) {
                                urls.add(url);
                            }
                        }
                    }
                } else if (contentType.contains("audio/x-mpegurl")) {
                    // M3U: each non-blank line that does not start with "#" is taken as a URL and
                    // kept untrimmed.
                    if (!line.trim().startsWith("#") && !line.trim().equals("")) {
                        if (!urls.contains(line)) {
                            urls.add(line);
                        }
                    }
                }
            }
        }
        return urls.toArray(new String[0]);
    }

    /**
     * Depth-first: children are removed before the directory itself, and the first failing child
     * stops the walk and returns false, leaving the rest in place. A plain file is simply deleted;
     * null returns false.
     */
    public static boolean DeleteDirectory(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = DeleteDirectory(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Reads the asset in one read sized by available() and decodes it with the platform default
     * charset; any failure returns null.
     */
    public static String LoadAsset(final String file) {
        String asset = null;
        try {
            InputStream input = Preferences.GetContext().getAssets().open(file);
            byte[] buffer = new byte[input.available()];
            if (input.read(buffer) > -1) {
                asset = new String(buffer);
            }
            input.close();
        } catch (Exception ex) {
        }
        return asset;
    }

    public static String LoadJSONAsset(final String file) {
        String asset = null;
        try {
            InputStream input = Preferences.GetContext().getAssets().open(file);
            byte[] buffer = new byte[input.available()];
            if (input.read(buffer) > -1) {
                asset = new String(buffer);
                // Strips every backslash, so an escape such as \/ becomes /.
                asset = asset.replaceAll("\\\\", "");
            }
            input.close();
        } catch (Exception ex) {
        }
        return asset;
    }

    /**
     * Writes one "index = value" entry per line, comma-separated: {5, 7} gives "0 = 5,\n1 = 7".
     */
    public static String IntArrayToString(int[] values) {
        StringBuilder str = new StringBuilder();
        for (int i = 0, il = values.length; i < il; i++) {
            if (i > 0) {
                str.append(",");
                str.append("\n");
            }
            str.append(String.format(Locale.US, "%d = %d", i, values[i]));
        }
        return str.toString();
    }

    public static String FloatArrayToString(float[] values) {
        StringBuilder str = new StringBuilder();
        for (int i = 0, il = values.length; i < il; i++) {
            if (i > 0) {
                str.append(",");
                str.append("\n");
            }
            // Locale.US keeps "." as the decimal separator, and values print with ten decimals:
            // 0.5 at index 0 gives "0 = 0.5000000000".
            str.append(String.format(Locale.US, "%d = %.10f", i, values[i]));
        }
        return str.toString();
    }

    /**
     * Joins the arrays in argument order, so {1, 2} and {3} give {1, 2, 3}; a null array among
     * them throws while the lengths are summed, which is caught, so null is returned.
     */
    public static float[] CombineFloatArrays(float[]... arrays) {
        float[] combined = null;
        try {
            int length = 0;
            for (float[] array : arrays) {
                length += array.length;
            }
            combined = new float[length];
            int index = 0;
            for (float[] array : arrays) {
                System.arraycopy(array, 0, combined, index, array.length);
                index += array.length;
            }
        } catch (Exception ex) { }
        return combined;
    }

    /**
     * Both bounds are inclusive: Random(1, 6) calls nextInt(6) and adds 1, giving 1 to 6; a min
     * greater than max makes nextInt throw. A new generator is made on each call.
     */
    public static int Random(int min, int max) {
        Random rnd = new Random();
        return rnd.nextInt(max - min + 1) + min;
    }

    /**
     * Receives the end of fades started by FadeViewIn or FadeViewOut, together with the animated
     * view.
     */
    public interface IFadeViewCallback {
        void onFadeViewInEnd(View view);

        void onFadeViewOutEnd(View view);
    }

    public static boolean LogAppsFlyerEvent(final String event) {
        return Preferences.LogAppsFlyerEvent(event);
    }

    /**
     * Tests the low bit, which also works for negatives: -3 gives true.
     */
    public static boolean IsOdd(int val) {
        return (val & 0x1) != 0;
    }
}
