/*
 * Reads an RSS podcast feed with an XmlPullParser and turns each <item> into a JSONObject of
 * episode fields, returning them in feed order. Title, dates, GUID and URL are put into the object
 * as their tags are met. Description, duration and image are held in local strings and only
 * written when </item> closes, so channel-level values seen outside any item can be used as
 * fallbacks. Items that end with no EPISODE_URL are dropped. Any exception stops parsing but keeps
 * the episodes already collected.
 */
package com.miravo.clip.utility.remote.model.adapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class iTunesPodcastAdapter extends PodcastAdapter implements IPodcastAdapter {
    @Override
    public List<JSONObject> parsePodcasts(InputStream content) {
        // Stays empty when content is null or no item carries a usable URL.
        List<JSONObject> podcasts = new ArrayList<>();
        if (content != null) {
            try {
                // Null means the parser is outside any <item>, which sends every other start tag
                // to the channel branch below.
                JSONObject currentEpisodeJSON = null;
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(content, "UTF-8");

                // Starts at START_DOCUMENT, so the loop's first pass matches no case and just
                // advances.
                int eventType = parser.getEventType();

                // These live across loop passes. Episode values are cleared when an item closes.
                // Podcast values are never cleared, so every later item can fall back on them.
                String currentEpisodeDescription = null;
                String currentPodcastDescription = null;
                String currentEpisodeDuration = null;
                String currentPodcastImageHref = null;
                String currentEpisodeImageHref = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // A second <item> start before </item> replaces the open object, and
                            // the first one is lost.
                            if (parser.getName().equalsIgnoreCase("item")) {
                                currentEpisodeJSON = new JSONObject();
                            } else if (currentEpisodeJSON != null) {
                                // Names such as "itunes:summary" match because the factory's
                                // parser is not namespace aware by default, so getName returns the
                                // prefixed raw name.
                                if (parser.getName().equalsIgnoreCase("title")) {
                                    // nextText leaves the parser on the matching END_TAG, so the
                                    // END_TAG case below never sees </title>.
                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_TITLE, parser.nextText());
                                } else if (parser.getName().equalsIgnoreCase("pubDate")) {
                                    String pubDate = parser.nextText();
                                    if (pubDate != null) {
                                        currentEpisodeJSON.put(PodcastAdapter.EPISODE_PUB_DATE, pubDate);
                                        // The subtitle holds whatever the inherited
                                        // FormatPubDateToLocal returns for the raw date with
                                        // false.
                                        currentEpisodeJSON.put(PodcastAdapter.EPISODE_SUBTITLE, FormatPubDateToLocal(pubDate, false));
                                    }
                                } else if (parser.getName().equalsIgnoreCase("itunes:summary")) {
                                    // A blank summary is skipped, so an earlier description stays
                                    // and a later one can still fill it.
                                    String summary = parser.nextText().trim();
                                    // A non-blank summary always wins. With
                                    // <description>A</description> then
                                    // <itunes:summary>B</itunes:summary>, the result is B in
                                    // either order.
                                    if (summary.length() > 0) {
                                        currentEpisodeDescription = summary;
                                    }
                                } else if (parser.getName().equalsIgnoreCase("description")) {
                                    //Use only if episode_itunes_description is empty
                                    if (currentEpisodeDescription == null) {
                                        // This runs only while no summary or earlier non-blank
                                        // description is held. Blank text is turned back to null
                                        // so a later tag can still fill it.
                                        currentEpisodeDescription = parser.nextText().trim();
                                        if (currentEpisodeDescription.length() == 0) {
                                            currentEpisodeDescription = null;
                                        }
                                    }
                                } else if (parser.getName().equalsIgnoreCase("itunes:duration")) {
                                    // The duration is kept as raw text, not parsed. The last tag
                                    // wins, and a blank one clears an earlier value.
                                    currentEpisodeDuration = parser.nextText().trim();
                                    if (currentEpisodeDuration.length() == 0) {
                                        currentEpisodeDuration = null;
                                    }
                                } else if (parser.getName().equalsIgnoreCase("itunes:image")) {
                                    // Attributes are read while the parser still sits on the start
                                    // tag.
                                    Map<String, String> map = getAttributes(parser);
                                    if (map != null && map.containsKey("href")) {
                                        String href = map.get("href");
                                        if (href != null && href.length() > 0) {
                                            // Only an href starting with "http" is kept.
                                            if (href.startsWith("http") && !href.equals("false")) {
                                                currentEpisodeImageHref = href.trim();
                                                if (currentEpisodeImageHref.length() == 0) {
                                                    currentEpisodeImageHref = null;
                                                }
                                            }
                                        }
                                    }
                                } else if (parser.getName().equalsIgnoreCase("image")) {
                                    // Runs only if no episode image is held yet, so an earlier
                                    // itunes:image wins. It reads events until a non-blank <url>
                                    // sets the href or </image> ends the block. After a url is
                                    // found, the rest of the block returns to the main loop.
                                    while ((currentEpisodeImageHref == null)) {
                                        int eventType2 = parser.next();

                                        if (eventType2 == XmlPullParser.START_TAG) {
                                            if (parser.getName().equalsIgnoreCase("url")) {
                                                currentEpisodeImageHref = parser.nextText().trim();
                                                if (currentEpisodeImageHref.length() == 0) {
                                                    currentEpisodeImageHref = null;
                                                }
                                            }
                                        } else if (eventType2 == XmlPullParser.END_TAG) {
                                            if (parser.getName().equalsIgnoreCase("image")) {
                                                break;
                                            }
                                        }
                                    }
                                } else if (parser.getName().equalsIgnoreCase("guid")) {
                                    // Attributes must be read before nextText, because nextText
                                    // moves the parser off the start tag.
                                    Map<String, String> map = getAttributes(parser);
                                    String guid = parser.nextText();
                                    if (guid != null && guid.length() > 0) {
                                        // The GUID doubles as the episode URL only when
                                        // isPermaLink parses as "true" (any letter case) and the
                                        // text starts with "http". A missing attribute counts as
                                        // false.
                                        if (map != null && map.containsKey("isPermaLink") && Boolean.parseBoolean(map.get("isPermaLink")) && guid.startsWith("http")) {
                                            currentEpisodeJSON.put(PodcastAdapter.EPISODE_URL, guid);
                                        }

                                        // The GUID is stored whether or not it became the URL, and
                                        // it replaces any GUID an earlier enclosure filled in.
                                        currentEpisodeJSON.put(PodcastAdapter.EPISODE_GUID, guid);
                                    }
                                } else if (parser.getName().equalsIgnoreCase("enclosure")) {
                                    Map<String, String> map = getAttributes(parser);
                                    if (map != null && map.containsKey("url")) {
                                        String href = map.get("url");
                                        if (href != null && href.length() > 0) {
                                            // An http enclosure URL always overwrites a URL taken
                                            // from a permalink GUID. For example, "a b.mp3" is
                                            // stored as "a+b.mp3".
                                            if (href.startsWith("http")) {
                                                /*Replace " " with "+" in URL*/
                                                String newHref = href.replaceAll(" ", "+");
                                                currentEpisodeJSON.put(PodcastAdapter.EPISODE_URL, newHref);
                                                // When no GUID has been seen yet, the enclosure URL
                                                // serves as the GUID.
                                                if (!currentEpisodeJSON.has(PodcastAdapter.EPISODE_GUID))
                                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_GUID, newHref);
                                            }
                                        }
                                    }
                                }
                            } /*Podcast tag data*/
                            else {
                                // This is the channel level. The values set here feed the
                                // fallbacks for every item that closes afterwards.
                                if (parser.getName().equalsIgnoreCase("itunes:summary")) {
                                    currentPodcastDescription = parser.nextText().trim();
                                    if (currentPodcastDescription.length() == 0) {
                                        currentPodcastDescription = null;
                                    }
                                } else if (parser.getName().equalsIgnoreCase("description")) {
                                    //Use only if the podcast itunes:summary is empty
                                    if (currentPodcastDescription == null) {
                                        // The channel description is used only while no summary is
                                        // held. A summary that comes later still overwrites it.
                                        currentPodcastDescription = parser.nextText().trim();
                                        if (currentPodcastDescription.length() == 0) {
                                            currentPodcastDescription = null;
                                        }
                                    }
                                } else if (parser.getName().equalsIgnoreCase("itunes:image")) {
                                    Map<String, String> map = getAttributes(parser);
                                    if (map != null && map.containsKey("href")) {
                                        String href = map.get("href");
                                        if (href != null && href.length() > 0) {
                                            if (href.startsWith("http") && !href.equals("false")) {
                                                currentPodcastImageHref = href.trim();
                                                if (currentPodcastImageHref.length() == 0) {
                                                    currentPodcastImageHref = null;
                                                }
                                            }
                                        }
                                    }
                                } else if (parser.getName().equalsIgnoreCase("image")) {
                                    // Same scan as the episode image block, but it fills the
                                    // channel image that items fall back on.
                                    while ((currentPodcastImageHref == null)) {
                                        int eventType2 = parser.next();

                                        if (eventType2 == XmlPullParser.START_TAG) {
                                            if (parser.getName().equalsIgnoreCase("url")) {
                                                currentPodcastImageHref = parser.nextText().trim();
                                                if (currentPodcastImageHref.length() == 0) {
                                                    currentPodcastImageHref = null;
                                                }
                                            }
                                        } else if (eventType2 == XmlPullParser.END_TAG) {
                                            if (parser.getName().equalsIgnoreCase("image")) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            // This is where the buffered values are applied to the closing item.
                            if (parser.getName().equalsIgnoreCase("item") && currentEpisodeJSON != null) {
                                //Order of priority -> episode description, podcast description, episode image, podcast image
                                if (currentEpisodeDescription != null) {
                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_DESCRIPTION, currentEpisodeDescription);
                                    // Cleared so the next item can't inherit this episode's
                                    // description. The podcast description is kept for later
                                    // items.
                                    currentEpisodeDescription = null;
                                } else if (currentPodcastDescription != null)
                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_DESCRIPTION, currentPodcastDescription);

                                if (currentEpisodeDuration != null) {
                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_DURATION, currentEpisodeDuration);
                                    currentEpisodeDuration = null;
                                }

                                if (currentEpisodeImageHref != null) {
                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_IMAGE, currentEpisodeImageHref);
                                    // Cleared so the image belongs to this item only. The channel
                                    // image keeps serving as the fallback.
                                    currentEpisodeImageHref = null;
                                } else if (currentPodcastImageHref != null)
                                    currentEpisodeJSON.put(PodcastAdapter.EPISODE_IMAGE, currentPodcastImageHref);

                                // An item with neither an http enclosure nor a permalink GUID has
                                // no URL and is discarded.
                                if (currentEpisodeJSON.has(PodcastAdapter.EPISODE_URL))
                                    podcasts.add(currentEpisodeJSON);

                                // Returns to the outside-item state, so channel tags that follow
                                // update the podcast values again.
                                currentEpisodeJSON = null;
                            }
                            break;
                    }

                    // After a nextText call the parser is on an END_TAG, and this step moves past
                    // it.
                    eventType = parser.next();
                }
            } catch (Exception ex) {
                // Errors are only printed, and the episodes finished before the failure are still
                // returned.
                ex.printStackTrace();
            }
        }

        return podcasts;
    }
}
