/*
 * Stands in for the library's radio endpoints, from data/radio.json (songs, audio post handles, the preloads key)
 * and data/stations.json; BackendServer hands these hosts and paths here:
 *   https://api.backend.example  (every request but media needs the app's key=)
 *     GET stations/format_audio_ids?audios_key=..  {"formats":[{"id":<genre>,"audio_ids":[<its songs>]}]}
 *     GET stations/audio_ids?audios_key=..         {"stations":[{"id":<station code>,"audio_ids":[<songs it plays>]}]}
 *     GET cfr/secure_url?audio_id=..               the song with its secure_url
 *     GET cfr/audio?track_name=..&artist_name=..   the song's audio record
 *     GET media/<audio_id>.wav                     the song (a WAV tone)
 *   https://audio-posts.example  (every request but media needs a code=)
 *     POST api/AddUserHandle   {"handles":[{"handle"}]}: the known handles with their id and status "200"
 *     POST api/GetAudioTweets  {"handles":[{"handle","id"}]}: each known handle's posts, with their url
 *     GET media/<post id>.wav  the post (a WAV tone)
 * A station plays a song when a part of its program is titled "<artist> - <title>".
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioHandler implements HttpHandler
{
    private final Path mData = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/backend/hosts")).toAbsolutePath().getParent().resolve("data");

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            JSONObject radio = new JSONObject(new String(Files.readAllBytes(mData.resolve("radio.json")), StandardCharsets.UTF_8));
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase(Locale.US);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = BackendServer.parseQuery(exchange.getRequestURI().getRawQuery());
            boolean post = exchange.getRequestMethod().equals("POST");
            boolean clip = host.equals(BackendServer.CLIP_HOST);
            JSONObject found;

            if (path.matches("/media/\\w+\\.wav") && !post && (found = clip ? find(radio.getJSONArray("songs"), "audio_id", path.replaceAll("\\D", "")) : find(posts(radio), "id", path.replaceAll("\\D", ""))) != null)
                BackendServer.send(exchange, 200, "audio/wav", BackendServer.wav(found.getInt("tone"), found.getInt("seconds")));
            else if (!clip && post && path.matches("/api/(AddUserHandle|GetAudioTweets)") && !query.getOrDefault("code", "").isEmpty())
                BackendServer.send(exchange, 200, new JSONObject().put("handles", handles(radio, BackendServer.readBody(exchange).getJSONArray("handles"), path.equals("/api/GetAudioTweets"))));
            else if (clip && !post && query.getOrDefault("key", "").isEmpty())
                BackendServer.send(exchange, 401, new JSONObject().put("error", "missing key"));
            else if (clip && path.matches("/stations/(format_)?audio_ids") && radio.getString("preloads_key").equals(query.get("audios_key")))
                BackendServer.send(exchange, 200, path.equals("/stations/format_audio_ids") ? new JSONObject().put("formats", formats(radio)) : new JSONObject().put("stations", stations(radio)));
            else if (clip && path.equals("/cfr/secure_url") && (found = find(radio.getJSONArray("songs"), "audio_id", query.get("audio_id"))) != null)
                BackendServer.send(exchange, 200, record(found).put("secure_url", "https://" + BackendServer.CLIP_HOST + "/media/" + found.getString("audio_id") + ".wav"));
            else if (clip && path.equals("/cfr/audio") && (found = findSong(radio, query.get("artist_name") + " - " + query.get("track_name"))) != null)
                BackendServer.send(exchange, 200, record(found));
            else
                BackendServer.send(exchange, 404, new JSONObject().put("error", "not found"));
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * The genres of the songs, in the order they first appear, each with its songs.
     */
    private static JSONArray formats(JSONObject radio) throws Exception
    {
        JSONArray songs = radio.getJSONArray("songs");
        JSONArray formats = new JSONArray();
        JSONObject byGenre = new JSONObject();
        for (int i = 0; i < songs.length(); i++)
        {
            String genre = songs.getJSONObject(i).getString("genre");
            if (!byGenre.has(genre))
            {
                byGenre.put(genre, new JSONArray());
                formats.put(new JSONObject().put("id", genre).put("audio_ids", byGenre.getJSONArray(genre)));
            }
            byGenre.getJSONArray(genre).put(songs.getJSONObject(i).getString("audio_id"));
        }
        return formats;
    }

    private JSONArray stations(JSONObject radio) throws Exception
    {
        JSONArray stations = new JSONArray(new String(Files.readAllBytes(mData.resolve("stations.json")), StandardCharsets.UTF_8));
        JSONArray result = new JSONArray();
        for (int s = 0; s < stations.length(); s++)
        {
            JSONArray program = stations.getJSONObject(s).getJSONArray("program");
            Set<String> ids = new LinkedHashSet<>();
            for (int p = 0; p < program.length(); p++)
            {
                JSONObject song = findSong(radio, program.getJSONObject(p).optString("title"));
                if (song != null)
                    ids.add(song.getString("audio_id"));
            }
            result.put(new JSONObject().put("id", stations.getJSONObject(s).getString("code")).put("audio_ids", new JSONArray(ids)));
        }
        return result;
    }

    /**
     * The requested handles that are known, each with its id: with status "200" when added, or once for each of its
     * posts, with the post's url.
     */
    private static JSONArray handles(JSONObject radio, JSONArray requested, boolean posts) throws Exception
    {
        JSONArray result = new JSONArray();
        for (int r = 0; r < requested.length(); r++)
        {
            JSONArray known = radio.getJSONArray("handles");
            for (int k = 0; k < known.length(); k++)
            {
                JSONObject handle = known.getJSONObject(k);
                if (!handle.getString("handle").equalsIgnoreCase(requested.getJSONObject(r).optString("handle")))
                    continue;
                if (!posts)
                    result.put(new JSONObject().put("handle", handle.getString("handle")).put("id", handle.getString("id")).put("status", "200"));
                for (int p = 0; posts && p < handle.getJSONArray("posts").length(); p++)
                    result.put(new JSONObject().put("handle", handle.getString("handle")).put("id", handle.getString("id"))
                            .put("url", "https://" + BackendServer.AUDIO_POSTS_HOST + "/media/" + handle.getJSONArray("posts").getJSONObject(p).getString("id") + ".wav"));
            }
        }
        return result;
    }

    private static JSONArray posts(JSONObject radio) throws Exception
    {
        JSONArray posts = new JSONArray();
        for (int k = 0; k < radio.getJSONArray("handles").length(); k++)
            for (int p = 0; p < radio.getJSONArray("handles").getJSONObject(k).getJSONArray("posts").length(); p++)
                posts.put(radio.getJSONArray("handles").getJSONObject(k).getJSONArray("posts").getJSONObject(p));
        return posts;
    }

    /**
     * The audio record of a song, as the radio shows it.
     */
    private static JSONObject record(JSONObject song) throws Exception
    {
        return new JSONObject()
                .put("audio_id", song.getString("audio_id"))
                .put("title", song.getString("title"))
                .put("subtitle", song.getString("artist"))
                .put("song_detail_track_name", song.getString("title"))
                .put("song_detail_artist_name", song.getString("artist"))
                .put("track_genre", song.getString("genre"))
                .put("album_art_url", "https://" + BackendServer.MEDIA_HOST + "/images/" + song.getString("color") + "/600.png");
    }

    private static JSONObject find(JSONArray items, String key, String id) throws Exception
    {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString(key).equals(id))
                return items.getJSONObject(i);
        return null;
    }

    /**
     * The song titled "<artist> - <title>".
     */
    static JSONObject findSong(JSONObject radio, String title) throws Exception
    {
        JSONArray songs = radio.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++)
            if ((songs.getJSONObject(i).getString("artist") + " - " + songs.getJSONObject(i).getString("title")).equalsIgnoreCase(title))
                return songs.getJSONObject(i);
        return null;
    }
}
