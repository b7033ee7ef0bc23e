/*
 * Fetches a podcast RSS feed over HTTP and turns its items into JSONObjects keyed by the EPISODE_*
 * constants. It also supplies static helpers that reformat dates and durations for display.
 * fetchPodcasts returns an open stream that the caller hands to parsePodcasts. FormatEpisode
 * handles episodes that arrive as JSON rather than RSS: it converts an ISO-style pub_date into the
 * RFC-style text that GetDate, FormatPubDateToLocal and IsExpired parse. GetDate throws when no
 * pattern matches, but most other methods catch their exceptions and fall back to null, false, an
 * empty string or a partial result.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastAdapter implements IPodcastAdapter {

    /**
     * Keys for the episode JSONObjects. parsePodcasts fills URL, TITLE, SUBTITLE and PUB_DATE,
     * while FormatEpisode maps incoming JSON fields onto these and other keys.
     */
    public static final String EPISODE_ENABLED = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_ENABLED";

    public static final String EPISODE_PODCAST_KEY = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_PODCAST_KEY";

    public static final String EPISODE_TITLE = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_TITLE";

    public static final String EPISODE_SUBTITLE = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_SUBTITLE";

    public static final String EPISODE_DESCRIPTION = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_DESCRIPTION";

    public static final String EPISODE_URL = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_URL";

    public static final String EPISODE_GUID = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_GUID";

    public static final String EPISODE_PUB_DATE = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_PUB_DATE";

    public static final String EPISODE_DURATION = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_DURATION";

    public static final String EPISODE_CURRENT_DURATION = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_CURRENT_DURATION";

    public static final String EPISODE_CURRENT_POSITION = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_CURRENT_POSITION";

    public static final String EPISODE_IMAGE = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_IMAGE";

    public static final String EPISODE_PODCAST_IMAGE = "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_PODCAST_IMAGE";

    /**
     * Opens a stream to the podcast RSS feed, following redirects.
     *
     * @return the feed stream, or null on failure
     */
    @Override
    public InputStream fetchPodcasts(Context context, String url, String userAgent) {
        HttpURLConnection connection;
        InputStream inputStream = null;
        try {
            int status;

            // Replaces the thread's StrictMode policy with one that flags nothing except what it
            // permits, so the blocking request below is allowed even on the main thread. The
            // policy stays installed after the method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);

            connection = Network.GetURLConnection(url);
            connection.setRequestProperty("User-Agent", userAgent);
            status = connection.getResponseCode();

            // A 200 or 204 hands back the body stream. The redirect codes 301, 302 and 303 recurse
            // on the Location header, and any other status leaves the result null.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT) {
                inputStream = connection.getInputStream();
            } else if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER)
                inputStream = fetchPodcasts(context, connection.getHeaderField("Location"), userAgent);
            // Only a connection whose body is handed back stays open.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT)
                connection.disconnect();
        } catch (Exception e) {
            // Any exception here is printed, and the method returns whatever stream was set before
            // it, usually null, so callers must handle a null stream.
            e.printStackTrace();
        }

        return inputStream;
    }

    @Override
    public List<JSONObject> parsePodcasts(InputStream inputStream) {
        // This list is returned even when the stream is null or parsing fails, so callers get a
        // list that may be empty or partial rather than null.
        List<JSONObject> episodeList = new ArrayList<>();

        if (inputStream != null) {
            XmlPullParserFactory pullParserFactory;
            try {
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();

                // If the parser rejects the input, the catch returns an empty list.
                parser.setInput(inputStream, "UTF-8");

                int eventType = parser.getEventType();
                // Non-null only between an item's start and end tags. Because of this, tags
                // outside an item, such as the channel's own title, are skipped.
                JSONObject episode = null;
                // At most 200 episodes are read from a feed
                while (eventType != XmlPullParser.END_DOCUMENT && episodeList.size() < 200) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("item")) {
                                episode = new JSONObject();
                                break;
                            } else if (episode == null) {
                                break;
                            }

                            // An item's title is stored as the subtitle, while the title is built
                            // from the date below.
                            if (parser.getName().equalsIgnoreCase("title")) {
                                episode.put(EPISODE_SUBTITLE, parser.nextText());
                            } else if (parser.getName().equalsIgnoreCase("pubDate")) {
                                String pubDate = parser.nextText();
                                if (pubDate != null) {
                                    episode.put(EPISODE_PUB_DATE, pubDate);

                                    // Keeps the first four space-separated tokens, so tokens a b c
                                    // d become "a b, c, d". A date with fewer tokens sets no
                                    // title.
                                    String[] split = pubDate.split(" ");
                                    if (split.length > 3) {
                                        episode.put(EPISODE_TITLE, String.format("%s %s, %s, %s", split[0], split[1], split[2], split[3]));
                                    }
                                }
                            } else if (parser.getName().equalsIgnoreCase("enclosure")) {
                                // The enclosure's url attribute is written unconditionally, so it
                                // replaces a URL taken from an earlier link or guid tag.
                                int count = parser.getAttributeCount();
                                if (count != -1) {
                                    for (int i = 0; i < count; i++) {
                                        if (parser.getAttributeName(i).equals("url")) {
                                            episode.put(EPISODE_URL, parser.getAttributeValue(i));
                                            break;
                                        }
                                    }
                                }
                            } else if (parser.getName().equalsIgnoreCase("link")) {
                                // episode.get throws JSONException when the key is missing, so the
                                // link text is used only if no URL was set yet. A later enclosure
                                // still overrides it; guid below follows the same rule.
                                try {
                                    episode.get(EPISODE_URL);
                                } catch (JSONException e) {
                                    episode.put(EPISODE_URL, parser.nextText());
                                }
                            } else if (parser.getName().equalsIgnoreCase("guid")) {
                                try {
                                    episode.get(EPISODE_URL);
                                } catch (JSONException e) {
                                    episode.put(EPISODE_URL, parser.nextText());
                                }
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            if (parser.getName().equalsIgnoreCase("item")) {
                                // Items that never got a URL from an enclosure, link or guid are
                                // dropped.
                                if(episode.has(EPISODE_URL)){
                                    episodeList.add(episode);
                                }
                                episode = null;
                            }

                            break;
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                // A parse error stops reading, but episodes completed before it stay in the
                // returned list.
                e.printStackTrace();
            }
        }

        return episodeList;
    }

    /**
     * Collects the current tag's attributes by name, and a duplicate name keeps its last value.
     * Returns null when the parser is not on a start tag, because getAttributeCount then gives -1.
     */
    Map<String, String> getAttributes(XmlPullParser parser) {
        Map<String, String> attrs = null;
        int count = parser.getAttributeCount();
        if (count != -1) {
            attrs = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                attrs.put(key, value);
            }
        }

        return attrs;
    }

    /**
     * Strings of two or more characters are returned unchanged. Shorter ones, such as "7" for an
     * hour, go through General.PadLeft with the arguments 1 and '0'.
     */
    private static String Pad(String value) {
        return value.length() < 2 ? General.PadLeft(value, 1, '0') : value;
    }

    /**
     * Parses a timestamp of the form yyyy-MM-dd'T'HH:mm:ss and rebuilds it as "Day, d Month yyyy
     * HH:mm:ss +0000", using General's day and month names. The fields are read in the device's
     * default time zone, and the offset text is a constant. Returns null when parsing fails.
     */
    private static String FormatISODateToPubDate(String date) {
        String RETURN_VALUE = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(dateFormat.parse(date));

            RETURN_VALUE = String.format("%s, %s %s %s %s:%s:%s +0000", General.DayNumberToDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK)),
                    calendar.get(Calendar.DAY_OF_MONTH), General.MonthNumberToMonthString(calendar.get(Calendar.MONTH)),
                    calendar.get(Calendar.YEAR), Pad(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))), Pad(String.valueOf(calendar.get(Calendar.MINUTE))),
                    Pad(String.valueOf(calendar.get(Calendar.SECOND))));
        } catch (Exception e) {
        }

        return RETURN_VALUE;
    }

    /**
     * Parses an RFC 822-style date such as an RSS pubDate, first with seconds and then, if that
     * fails, without them. Throws when neither pattern matches, so callers must catch it.
     */
    static Date GetDate(String pubDate) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat dateFormatWithoutSeconds = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);
        Date date;

        try {
            date = dateFormat.parse(pubDate);
        } catch (Exception e) {
            date = dateFormatWithoutSeconds.parse(pubDate);
        }

        return date;
    }

    /**
     * Formats a pub date in the device's time zone, either as month/day plus a 12-hour time or,
     * when includeTime is false, as month/day/two-digit year. If parsing fails, it falls back to
     * the raw text: the first four tokens joined by spaces, the whole string when it has one
     * token, and null for two or three tokens or a null input.
     */
    static String FormatPubDateToLocal(String pubDate, boolean includeTime) {
        String RETURN_VALUE = null;

        Calendar calendar = Calendar.getInstance();

        try {
            Date date = GetDate(pubDate);

            if (date != null) {
                calendar.setTime(date);
            }

            // Calendar.MONTH counts from 0, hence the +1; neither month nor day is zero-padded.
            String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

            if (includeTime) {
                // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, 00:05 becomes
                // 12:05 with AM_PM 0, and 12:30 becomes 12:30 with AM_PM 1.
                String hour = String.valueOf(calendar.get(Calendar.HOUR));
                if (hour.equals("0")) {
                    hour = "12";
                }

                String minute = String.valueOf(calendar.get(Calendar.MINUTE));

                // Only minutes get a leading zero, so 7 becomes 07.
                if (minute.length() == 1) {
                    minute = String.format("0%s", minute);
                }

                String period = General.PeriodNumberToPeriodString(calendar.get(Calendar.AM_PM));

                RETURN_VALUE = String.format("%s/%s %s:%s %s", month, day, hour, minute, period);
            } else {
                // %ty takes the two-digit year from the parsed Date.
                RETURN_VALUE = String.format("%s/%s/%ty", month, day, date);
            }
        } catch (Exception e) {
            String[] split = pubDate == null ? new String[0] : pubDate.split(" ");
            if (split.length > 3) {
                RETURN_VALUE = String.format("%s %s %s %s", split[0], split[1], split[2], split[3]);
            } else if (split.length == 1) {
                RETURN_VALUE = split[0];
            }
        }

        return RETURN_VALUE;
    }

    /**
     * NEVER makes IsExpired return false without reading the date.
     */
    public enum LifespanType {
        DAYS,
        HOURS,
        NEVER
    }

    /**
     * Returns true once the current time passes the publish time plus the lifespan; for example, 2
     * DAYS adds 172,800,000 ms. A date that GetDate cannot parse yields false.
     */
    public static boolean IsExpired(String pubDate, int lifespan, LifespanType type) {
        boolean RETURN_VALUE = false;

        if (type != LifespanType.NEVER) {
            try {
                RETURN_VALUE = (System.currentTimeMillis() > (GetDate(pubDate).getTime()
                        + (type == LifespanType.DAYS ? TimeUnit.DAYS.toMillis(lifespan) : 0L)
                        + (type == LifespanType.HOURS ? TimeUnit.HOURS.toMillis((lifespan)) : 0L)));
            } catch (Exception e) {
            }
        }

        return RETURN_VALUE;
    }

    /**
     * Copies each field of an episode into a new object, renaming known keys to EPISODE_*
     * constants and keeping unknown keys as they are. Values are read with getString, and
     * vodacast_enabled becomes a boolean through parseBoolean, which is true only for "true" in
     * any case. An exception stops the copy and returns the fields finished so far.
     */
    public static JSONObject FormatEpisode(JSONObject data) {
        JSONObject RETURN_VALUE = new JSONObject();

        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = data.getString(key);

                switch (key) {
                    case "guid":
                        RETURN_VALUE.put(EPISODE_GUID, value);
                        break;

                    case "title":
                        RETURN_VALUE.put(EPISODE_TITLE, value);
                        break;

                    case "url":
                        RETURN_VALUE.put(EPISODE_URL, value);
                        // The URL stands in as the GUID only if no guid key was copied earlier; a
                        // guid key met later in the iteration overwrites it.
                        if (!RETURN_VALUE.has(EPISODE_GUID)) {
                            RETURN_VALUE.put(EPISODE_GUID, value);
                        }
                        break;

                    case "description":
                        RETURN_VALUE.put(EPISODE_DESCRIPTION, value);
                        break;

                    case "pub_date":
                        // Converted to the RFC style first so FormatPubDateToLocal can parse it,
                        // which makes the subtitle month/day/yy.
                        value = FormatISODateToPubDate(value);
                        RETURN_VALUE.put(EPISODE_PUB_DATE, value);
                        RETURN_VALUE.put(EPISODE_SUBTITLE, FormatPubDateToLocal(value, false));
                        break;

                    case "duration":
                        RETURN_VALUE.put(EPISODE_DURATION, value);
                        break;

                    case "vodacast_enabled":
                        RETURN_VALUE.put(EPISODE_ENABLED, Boolean.parseBoolean(value));
                        break;

                    default:
                        RETURN_VALUE.put(key, value);
                }
            }
        } catch (Exception ignored) {
        }

        return RETURN_VALUE;
    }

    /**
     * Turns a duration of the form s, m:ss or h:mm:ss into compact text without zero leading
     * units; given a percent completed, it shows the minutes or seconds left instead. For example,
     * "1:02:03" gives "1:02:03", "0:45" gives "45" and "0:00" gives "". An unparsable duration or
     * percent returns "".
     */
    public static String FormatDuration(String duration, String percentCompleted) {
        String RETURN_VALUE = "";

        try {
            if (!TextUtils.isEmpty(duration)) {
                String format = "ss";
                String[] split = duration.split(":");

                if (split.length > 1) {
                    format = "mm:" + format;
                }

                if (split.length > 2) {
                    format = "HH:" + format;
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Objects.requireNonNull(dateFormat.parse(duration)));

                long minutes = 0;
                long seconds = 0;

                if (!TextUtils.isEmpty(percentCompleted)) {
                    // Total length in milliseconds: the last part is seconds, the first of three
                    // parts is hours, and the middle part (or the first of two) is minutes.
                    long result = TimeUnit.SECONDS.toMillis(Long.parseLong(split[split.length - 1]));

                    if (split.length > 2) {
                        result += TimeUnit.HOURS.toMillis(Long.parseLong(split[0]));
                    }

                    if (split.length > 1) {
                        result += TimeUnit.MINUTES.toMillis(Long.parseLong(split[split.length > 2 ? 1 : 0]));
                    }

                    // Time remaining after the completed percentage
                    long remaining = result - (int) (result / 100) * Integer.parseInt(percentCompleted);
                    // The total is cut to whole hundredths before multiplying. "10:00" at 25 gives
                    // 600000 - 6000*25 = 450000 ms, which is 7 minutes and "7m left". "0:40" at 50
                    // leaves 20000 ms, which is 0 minutes and "20s left".
                    minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
                    seconds = TimeUnit.MILLISECONDS.toSeconds(remaining);
                }

                // Calendar.HOUR is the 12-hour field, and a zero hour is dropped so the text
                // starts at minutes.
                String hour = String.valueOf(calendar.get(Calendar.HOUR));
                if (hour.equals("0")) {
                    hour = "";
                }

                RETURN_VALUE += hour;

                String minute = String.valueOf(calendar.get(Calendar.MINUTE));
                // With no hour, a zero minute is dropped too. Minutes are zero-padded only when an
                // hour precedes them, and seconds only when minutes precede them.
                if (minute.equals("0") && TextUtils.isEmpty(hour)) {
                    minute = "";
                }

                if (minute.length() == 1 && !TextUtils.isEmpty(hour)) {
                    minute = String.format("0%s", minute);
                }

                if (!TextUtils.isEmpty(hour)) {
                    RETURN_VALUE += String.format(":%s", minute);
                } else {
                    RETURN_VALUE += (minute);
                }

                String second = String.valueOf(calendar.get(Calendar.SECOND));

                if (second.length() == 1 && !TextUtils.isEmpty(minute))
                    second = String.format("0%s", second);

                if (!TextUtils.isEmpty(minute)) {
                    RETURN_VALUE += String.format(":%s", second);
                } else {
                    RETURN_VALUE += (second);
                }

                try {
                    // Output with no colon, such as "0", parses as a number and is cleared when it
                    // is not positive. Output with a colon throws here and is kept.
                    if (Integer.parseInt(RETURN_VALUE) <= 0) {
                        RETURN_VALUE = "";
                    }
                } catch (Exception ignored) {
                }

                // The left-time text replaces the duration only when the duration is non-empty and
                // the minutes or seconds remaining are positive.
                if (!TextUtils.isEmpty(RETURN_VALUE) && !TextUtils.isEmpty(percentCompleted)) {
                    if (minutes > 0) {
                        RETURN_VALUE = String.format("%sm left", minutes);
                    } else if (seconds > 0) {
                        RETURN_VALUE = String.format("%ss left", seconds);
                    }
                }
            }
        } catch (Exception e) {
        }

        return RETURN_VALUE;
    }
}
