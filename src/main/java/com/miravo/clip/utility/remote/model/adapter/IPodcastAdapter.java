/*
 * Fetches a podcast feed from a url, with a user agent, as a stream, then parses that stream into
 * a list of JSON objects.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public interface IPodcastAdapter {

    InputStream fetchPodcasts(Context context, String url, String userAgent);

    List<JSONObject> parsePodcasts(InputStream stream);
}
