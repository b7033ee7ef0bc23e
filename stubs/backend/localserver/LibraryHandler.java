/*
 * Stands in for the library's other endpoints: https://cms.poller.example, and on https://api.backend.example
 * the paths purchases/*, cfr/audio_preloads and cfr/audio?station_code=.. (BackendServer hands them here).
 * Built from the radio's data: data/stations.json (each station's program, looped, as its live stream plays it
 * from the start; a part titled "<artist> - <title>" is that song) and data/radio.json (the songs, with their
 * genre and lyrics, and the preloads key).
 *   GET  api.backend.example/cfr/audio?station_code=..&audio_id=..&key=..  the song's audio record, its
 *        feed.stream_url the station's live stream (media.podcasts.example/live/<code>)
 *   GET  api.backend.example/cfr/audio_preloads?preloads_key=..[&buckets=<genres>]&key=..  {"preloads":[records]}
 *   GET  api.backend.example/purchases/subscriptions/status?key=..  the device's (device-id header) status;
 *        no device here is paid: status -1, status_code EXPIRED
 *   POST api.backend.example/purchases/subscriptions/playstore_verify?key=..  the posted receipt, not verified
 *        (no store account here), the status unchanged
 *   POST api.backend.example/purchases/development/{clear,end_trial,reset}?key=..  the action done for the
 *        device, the status unchanged
 *   GET  cms.poller.example/mobile/stream/poll?topics=<genres>&..  a page whose script opens one clip-api://
 *        command per frame, for each topic (genre), from the programs as if the stations started now:
 *        topic-updated for its song's next airing, topic-preset for the one after, topic-soft-reset
 *        for talk and topic-reset for an ad on its station, topic-unset for a genre no station plays
 *   GET  cms.poller.example/mobile/lyrics?audio_id=..  the song's lyrics, plain text
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryHandler implements HttpHandler
{
    private final Path mData = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/backend/hosts")).toAbsolutePath().getParent().resolve("data");

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            JSONObject radio = new JSONObject(new String(Files.readAllBytes(mData.resolve("radio.json")), StandardCharsets.UTF_8));
            JSONArray stations = new JSONArray(new String(Files.readAllBytes(mData.resolve("stations.json")), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String deviceId = exchange.getRequestHeaders().getFirst("device-id");
            Map<String, String> query = BackendServer.parseQuery(exchange.getRequestURI().getRawQuery());

            if (exchange.getRequestHeaders().getFirst("Host").startsWith(BackendServer.POLLER_HOST))
            {
                JSONObject song = song(radio, stations, query.get("audio_id"));
                if (path.equals("/mobile/stream/poll") && query.containsKey("topics"))
                    send(exchange, 200, "text/html; charset=utf-8", poll(radio, stations, query.get("topics").split(",")));
                else if (path.equals("/mobile/lyrics") && song != null && song.has("lyrics"))
                {
                    StringBuilder lyrics = new StringBuilder();
                    for (int i = 0; i < song.getJSONArray("lyrics").length(); i++)
                        lyrics.append(song.getJSONArray("lyrics").getString(i)).append('\n');
                    send(exchange, 200, "text/plain; charset=utf-8", lyrics.toString());
                }
                else
                    send(exchange, 404, "text/plain", "not found");
            }
            else if (query.getOrDefault("key", "").isEmpty())
                send(exchange, 401, "{\"error\":\"missing key\"}");
            else if (path.equals("/cfr/audio") && method.equals("GET"))
            {
                JSONObject song = song(radio, stations, query.get("audio_id"));
                if (song == null || !song.optString("station_code").equals(query.get("station_code")))
                    send(exchange, 404, "{\"error\":\"no such audio on this station\"}");
                else
                    send(exchange, 200, record(song).toString());
            }
            else if (path.equals("/cfr/audio_preloads") && method.equals("GET") && radio.getString("preloads_key").equals(query.get("preloads_key")))
            {
                JSONArray songs = radio.getJSONArray("songs");
                List<String> buckets = query.containsKey("buckets") ? Arrays.asList(query.get("buckets").split(",")) : null;
                JSONArray preloads = new JSONArray();
                for (int i = 0; i < songs.length(); i++)
                {
                    JSONObject song = song(radio, stations, songs.getJSONObject(i).getString("audio_id"));
                    if (buckets == null || buckets.contains(song.getString("genre")))
                        preloads.put(record(song));
                }
                send(exchange, 200, new JSONObject().put("preloads", preloads).toString());
            }
            else if (path.startsWith("/purchases/") && (deviceId == null || deviceId.isEmpty()))
                send(exchange, 422, "{\"error\":\"device-id header is required\"}");
            else if (path.equals("/purchases/subscriptions/status") && method.equals("GET"))
                send(exchange, 200, status(deviceId, "No subscription on this device").toString());
            else if (path.equals("/purchases/subscriptions/playstore_verify") && method.equals("POST"))
            {
                JSONObject receipt = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, status(deviceId, "Receipt not verified: no store account here")
                        .put("verified", false).put("order_id", receipt.optString("orderId")).put("product_id", receipt.optString("productId")).toString());
            }
            else if (path.matches("/purchases/development/(clear|end_trial|reset)") && method.equals("POST"))
            {
                JSONObject posted = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, status(deviceId, "Nothing to " + path.substring(path.lastIndexOf('/') + 1).replace('_', ' ') + " on this device")
                        .put("action", path.substring(path.lastIndexOf('/') + 1)).put("device", posted.optJSONObject("device")).toString());
            }
            else
                send(exchange, 404, "{\"error\":\"not found\"}");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    private static JSONObject status(String deviceId, String description) throws Exception
    {
        return new JSONObject().put("id", deviceId).put("subscription", JSONObject.NULL).put("status", -1)
                .put("status_code", "EXPIRED").put("expires_at", JSONObject.NULL).put("description", description);
    }

    /**
     * The song with the audio id, with the code of the first station that plays it.
     */
    private static JSONObject song(JSONObject radio, JSONArray stations, String audioId) throws Exception
    {
        JSONArray songs = radio.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++)
        {
            JSONObject song = new JSONObject(songs.getJSONObject(i).toString());
            if (!song.getString("audio_id").equals(audioId))
                continue;
            for (int s = 0; s < stations.length() && !song.has("station_code"); s++)
            {
                JSONArray program = stations.getJSONObject(s).getJSONArray("program");
                for (int p = 0; p < program.length(); p++)
                    if (program.getJSONObject(p).optString("title").equalsIgnoreCase(song.getString("artist") + " - " + song.getString("title")))
                        song.put("station_code", stations.getJSONObject(s).getString("code"));
            }
            return song;
        }
        return null;
    }

    private static JSONObject record(JSONObject song) throws Exception
    {
        return new JSONObject()
                .put("audio_id", song.getString("audio_id"))
                .put("track_genre", song.getString("genre"))
                .put("song_detail_track_name", song.getString("title"))
                .put("song_detail_artist_name", song.getString("artist"))
                .put("album_art_url", "https://" + BackendServer.MEDIA_HOST + "/images/" + song.getString("color") + "/600.png")
                .put("feed", new JSONObject().put("stream_url", "https://" + BackendServer.MEDIA_HOST + "/live/" + song.optString("station_code")));
    }

    /**
     * The commands for the topics: each station that plays one, over one loop of its program and
     * the topic's songs in the next.
     */
    private static String poll(JSONObject radio, JSONArray stations, String[] topics) throws Exception
    {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder commands = new StringBuilder();
        for (String topic : topics)
        {
            boolean played = false;
            for (int s = 0; s < stations.length(); s++)
            {
                String code = stations.getJSONObject(s).getString("code");
                JSONArray parts = stations.getJSONObject(s).getJSONArray("program");
                StringBuilder station = new StringBuilder();
                boolean plays = false;
                long start = now;
                for (int p = 0; p < 2 * parts.length(); p++)
                {
                    JSONObject part = parts.getJSONObject(p % parts.length());
                    JSONObject song = part.getString("type").equals("song") ? RadioHandler.findSong(radio, part.getString("title")) : null;
                    String window = String.format("code=%s&start_time=%d&end_time=%d&key=genre&value=%s", code,
                            start, start + part.getInt("seconds"), URLEncoder.encode(topic, "UTF-8"));
                    start += part.getInt("seconds");
                    if (song != null && song.getString("genre").equals(topic))
                    {
                        plays = true;
                        station.append(command(p < parts.length() ? "topic-updated" : "topic-preset", String.format("domain=Clipstream&level=%s&commercial_free=%b&%s&audio_id=%s&playlist_id=%s",
                                p < parts.length() ? "confirmation" : "forecast", stations.getJSONObject(s).optBoolean("commercial_free"), window,
                                song.getString("audio_id"), code.toLowerCase(Locale.US) + "-" + topic)));
                    }
                    else if (p < parts.length() && !part.getString("type").equals("song"))
                        station.append(command(part.getString("type").equals("talk") ? "topic-soft-reset" : "topic-reset", window));
                }
                if (plays)
                    commands.append(station);
                played |= plays;
            }
            if (!played)
                commands.append(command("topic-unset", "key=genre&value=" + URLEncoder.encode(topic, "UTF-8")));
        }
        return "<!DOCTYPE html>\n<html><head><script>\nvar commands = [\n" + commands + "];\n"
                + "// Each command opens in a frame of its own, so this page stays and sends the next.\n"
                + "commands.forEach(function (command) {\n  var frame = document.createElement('iframe');\n  frame.style.display = 'none';\n"
                + "  frame.src = command;\n  document.documentElement.appendChild(frame);\n});\n</script></head><body></body></html>\n";
    }

    private static String command(String name, String parameters)
    {
        return "  \"clip-api://" + name + "?" + parameters + "\",\n";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException
    {
        BackendServer.send(exchange, status, json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        BackendServer.send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
