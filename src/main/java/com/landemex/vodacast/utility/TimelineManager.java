/*
 * Builds the HTML timeline for one episode in two remote steps. fetch looks the episode up by
 * podcast id and GUID. onEpisode asks for the timeline only if that episode is enabled. onTimeline
 * turns the timeline's link and image items into HTML inside an asset template and hands the
 * result to the listener. The podcast, episode and listener saved by fetch are the state shared
 * across these callbacks, so a later fetch on the same instance replaces them and replies still in
 * flight are reported with the newer pair. Failed lookups, disabled episodes and empty timelines
 * end the chain without any listener call.
 */
package com.landemex.vodacast.utility;

import android.text.TextUtils;

import com.landemex.vodacast.utility.remote.model.adapter.EpisodeModelAdapter;
import com.landemex.vodacast.utility.remote.model.adapter.IEpisodeModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.ITimelineModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.TimelineModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback for both adapters it creates, so each reply is routed back into this same
 * instance.
 */
public class TimelineManager implements IEpisodeModelCallback, ITimelineModelCallback {
    /*
     * Constants
     */
    public static final String MEDIA_TYPE_LINK = "link";
    public static final String MEDIA_TYPE_IMAGE = "image";

    /*
     * Instance Members
     */
    private JSONObject mPodcast = null;
    /**
     * Together with mPodcast, this holds the objects the caller passed to fetch, and both go back
     * to the listener unchanged. The server's copy of the episode is read only for its enabled
     * flag and id.
     */
    private JSONObject mEpisode = null;
    private ITimelineManagerListener mListener = null;

    /*
     * Public Methods
     */
    public void fetch (JSONObject podcast, JSONObject episode, ITimelineManagerListener listener) {
        // These are saved for onTimeline, which runs later after two callbacks and reports these
        // caller objects, not the server copies.
        mPodcast = podcast;
        mEpisode = episode;

        // The podcast id and episode GUID key the lookup; findByGuid URL-encodes the GUID but not
        // the id.
        String podcastID = General.GetText (mPodcast, "id");
        String episodeGUID = General.GetText (mEpisode, PodcastAdapter.EPISODE_GUID);

        mListener = listener;

        // The adapter replies through onEpisode or onEpisodeException on this instance. fetch
        // returns as soon as the task is queued on the thread pool.
        EpisodeModelAdapter episodeAdapter = new EpisodeModelAdapter (this);
        episodeAdapter.findByGuid (podcastID, episodeGUID);
    }

    /*
     * Overridden Methods
     */
    @Override
    public void onEpisode (JSONObject episode) {
        // Fields are read from the object FormatEpisode returns, not from the raw reply.
        episode = PodcastAdapter.FormatEpisode (episode);

        // A missing enabled field defaults to the string false. parseBoolean gives true only for
        // true in any letter case, so values such as 1 or yes count as disabled.
        String enabled = General.GetText (episode, PodcastAdapter.EPISODE_ENABLED, String.valueOf (false));
        boolean isEnabled = Boolean.parseBoolean (enabled);

        // A disabled episode stops here, so the listener is never called for it.
        if (isEnabled) {
            String episodeID = General.GetText (episode, "id");

            TimelineModelAdapter timelineAdapter = new TimelineModelAdapter (this);
            timelineAdapter.findById (episodeID);
        }
    }

    @Override
    public void onEpisodeException (Exception e) {
    }

    /**
     * Renders one link item as an anchor around a card that holds the link's host in capitals, its
     * image and its description. A spacer paragraph comes first unless isFirst is set. It throws
     * if URL cannot parse content_url, and that aborts the whole rendering in
     * transformItemsToHTML.
     */
    private StringBuilder transformLinkItemToHTML (JSONObject timelineItem, boolean isFirst) throws Exception {
        StringBuilder itemHTML = new StringBuilder ();

        if (!isFirst) {
            itemHTML.append ("\n<p>\n\t<br>\n</p>\n");
        }

        String startTime = htmlEncode (General.GetText (timelineItem, "start_seconds"));
        String url = General.GetText (timelineItem, "content_url");

        // The URL is parsed only to show its host, upper-cased and HTML-encoded in the heading. A
        // malformed content_url throws MalformedURLException here.
        URL contentUrl = new URL (url);

        itemHTML.append (String.format ("\n\t<a href=\"timeline://id=%s\" class=\"timeline\" id=\"timelineItem%s\"><br>", startTime, startTime))
                .append ("<div style=\"border-radius:25px; background-color: var(--timeline-foreground);\">")
                .append ("\n\t<h4 style=\"color:#789BAE; margin-left: 20px; margin-right: 20px;\">")
                .append ("\n\t\t").append (htmlEncode (contentUrl.getHost ().toUpperCase ())).append ("\n\t</h4><br>");

        // The image and description are HTML-encoded before insertion, so their text cannot break
        // the surrounding markup.
        String image = htmlEncode (General.GetText (timelineItem, "image_url"));

        itemHTML.append ("\n\t<img src=\"").append (image)
            .append ("\" alt=\"Timeline link Image\" style=\"width:100%; padding-top: 0px; padding-bottom: 0px; margin-top: 0px; margin-bottom: 0px;\" class=\"fadeImage\"><br>");

        String text = htmlEncode (General.GetText (timelineItem, "description"));

        itemHTML.append ("\n\t<p style=\"margin-left: 20px; margin-right: 20px;\">")
                .append ("\n\t\t").append (text).append ("\n\t</p><br></a>")
                .append ("\n</div>");


        return itemHTML;
    }

    /**
     * Renders one image item. With no description it emits just the rounded image inside the
     * timeline anchor. With a description it builds a card whose image has only its top corners
     * rounded, with the text below it. In both cases a spacer paragraph comes first unless isFirst
     * is set.
     */
    private StringBuilder transformImageItemToHTML (JSONObject timelineItem, boolean isFirst) {
        StringBuilder itemHTML = new StringBuilder ();

        if (!isFirst) {
            itemHTML.append ("\n<p>\n\t<br>\n</p>\n");
        }

        String startTime = htmlEncode (General.GetText (timelineItem, "start_seconds"));
        String imageURL = htmlEncode (General.GetText (timelineItem, "image_url"));
        String text = htmlEncode (General.GetText (timelineItem, "description"));

        // isEmpty treats null and the empty string alike, so a missing or empty description takes
        // the image-only branch.
        if (TextUtils.isEmpty (text)) {
            itemHTML.append ("<h4 style=\"color:#789BAE; margin-left: 0px; margin-right: 0px;\">");

            itemHTML.append (String.format("\n<a href=\"timeline://id=%s\" class=\"timeline\" id=\"timelineItem%s\">", startTime, startTime));
            String css = "width:100%;border-radius:25px; padding-top: 0px; padding-bottom: 0px; margin-top: 0px; margin-bottom: 0px;";
            itemHTML.append (String.format ("<img src=\"%s\" ", imageURL));
            itemHTML.append ("alt=\"Timeline Image\" style=\"").append (css).append ("\" id=\"timelineItem61\" class=\"fadeImage\"></a>");
        } else {
            itemHTML.append (String.format ("\n\t<a href=\"timeline://id=%s\" class=\"timeline\" id=\"timelineItem%s\">", startTime, startTime));
            itemHTML.append ("<h4 style=\"color:#789BAE; margin-left: 0px; margin-right: 0px;\">");
            itemHTML.append ("<div style=\"border-radius:25px; background-color: var(--timeline-foreground);\">");
            itemHTML.append (String.format ("<img src=\"%s\" ", imageURL));
            String css = "width:100%;border-radius: 25px 25px 0px 0px; padding-top: 0px; padding-bottom: 0px; margin-top: 0px; margin-bottom: 0px;";
            itemHTML.append ("alt=\"Timeline Image\" style=\"").append (css).append ("\" id=\"timelineItem86\" class=\"fadeImage\"><br>");
            itemHTML.append ("\n\t<p style=\"margin-left: 20px; margin-right: 20px;\">")
                    .append ("\n\t\t").append (text).append ("\n\t</p><br></a>")
                    .append ("\n</div>");

        }

        return itemHTML;
    }

    /**
     * Escapes HTML special characters but passes null through instead of handing it to
     * TextUtils.htmlEncode, so a missing field stays null for the caller to check.
     */
    private static String htmlEncode (String value) {
        return (value == null) ? null : TextUtils.htmlEncode (value);
    }

    /**
     * Joins the HTML of every link and image item in array order. Other media types add nothing,
     * so an array with none of these types yields an empty string.
     */
    private String transformItemsToHTML (JSONArray timelineItems) throws Exception {
        StringBuilder itemsHTML = new StringBuilder ();

        for (int i = 0; i < timelineItems.length (); i++) {
            JSONObject timelineItem = timelineItems.getJSONObject (i);
            String mediaType = General.GetText (timelineItem, "media_type");
            // isFirst depends only on the index: the item at index 0 gets no leading spacer, and
            // every later rendered item gets one, whatever was skipped before it.
            boolean isFirst = false;

            if (mediaType.equals (MEDIA_TYPE_LINK)) {
                isFirst = (i == 0);

                itemsHTML.append (transformLinkItemToHTML (timelineItem, isFirst));
            } else if (mediaType.equals (MEDIA_TYPE_IMAGE)) {
                isFirst = (i == 0);

                itemsHTML.append (transformImageItemToHTML (timelineItem, isFirst));
            }
        }

        return itemsHTML.toString ();
    }

    @Override
    public void onTimeline (JSONArray results) {
        try {
            // Only a reply holding exactly one timeline is rendered; zero or several results leave
            // the listener uncalled.
            if (results.length () == 1) {
                JSONObject result = results.getJSONObject (0);
                // getJSONArray throws if timeline_items is absent, and the catch below then ends
                // the call with no callback.
                JSONArray timelineItems = result.getJSONArray ("timeline_items");
                String bodyContent = transformItemsToHTML (timelineItems);

                // An empty body, such as a timeline made only of unknown media types, is not
                // delivered.
                if (!TextUtils.isEmpty (bodyContent)) {
                    String templateContent = General.LoadAsset ("HTMLContentTemplate.html");
                    // The template's ${BODY_STYLE} and ${HTML_CONTENT} placeholders are filled by
                    // plain text replacement, which replaces every occurrence of each.
                    String timelineHTML = templateContent.replace ("${BODY_STYLE}", "background-color: var(--timeline-background);").replace ("${HTML_CONTENT}", bodyContent);

                    if (mListener != null) {
                        // The listener receives the podcast and episode the caller gave to fetch,
                        // the finished page, and the raw item array alongside it.
                        mListener.onTimeline (mPodcast, mEpisode, timelineHTML, timelineItems);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onTimelineException (Exception e) {
    }
}
