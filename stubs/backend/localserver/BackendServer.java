/*
 * Stands in for the app's servers, which no machine here reaches:
 *   https://api.vodacast.landemex.services        devices, devices/topics, content/catalogs/<id>, events
 *   https://discovery.vodacast.landemex.services  podcasts/search, episodes/search, episodes/enabled,
 *                                                 episodes/find, timelines
 *   https://media.podcasts.example                each podcast's RSS feed, thumbnails (solid PNGs) and
 *                                                 episode audio (a WAV tone), built from the same data;
 *                                                 live/<station code>: data/stations.json's live streams,
 *                                                 handed to LiveStream
 *   https://api.forecast-host.example             handed to ForecastHandler
 *   https://api.backend.example, audio-posts.example, cms.poller.example
 *                                                 the library's, handed to RadioHandler and LibraryHandler
 * Podcasts, episodes, timelines and the catalog tree come from data/*.json beside this folder; devices,
 * topics and posted event batches are kept in memory while the server runs.
 *
 * It listens on port 443 of the address the hosts file gives its names (127.0.0.1). The JVM finds it
 * through -Djdk.net.hosts.file=stubs/backend/hosts and
 * trusts its certificate through -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 (password
 * changeit); surefire's argLine sets both. Tests call start() (once per JVM is enough; a second call, or a
 * port already held by another JVM running this server, is not an error). Under Robolectric the JDK's own
 * TLS must stay first (conscryptMode=OFF): with Conscrypt inserted as first provider, SunJSSE fails to
 * initialise. main() runs it by hand:
 *   java -cp <build dir>/test-classes:<android-all jar> -Djdk.net.hosts.file=stubs/backend/hosts localserver.BackendServer
 *
 * keystore.p12 / truststore.p12 were made with (add a -ext dns: entry and remake both for a new host):
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Local backend stand-in"
 *     -ext "SAN=dns:api.vodacast.landemex.services,dns:discovery.vodacast.landemex.services,
 *     dns:api.forecast-host.example,dns:media.podcasts.example,dns:api.backend.example,
 *     dns:audio-posts.example,dns:cms.poller.example,dns:localhost,ip:127.0.0.1"
 *     -keystore keystore.p12 -storetype PKCS12 -storepass changeit
 *   keytool -exportcert -alias backend -keystore keystore.p12 -storepass changeit -file backend.crt
 *   keytool -importcert -noprompt -alias backend -file backend.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer implements HttpHandler
{
    public static final String API_HOST = "api.vodacast.landemex.services";
    public static final String DISCOVERY_HOST = "discovery.vodacast.landemex.services";
    public static final String MEDIA_HOST = "media.podcasts.example";
    public static final String FORECAST_HOST = "api.forecast-host.example";
    public static final String CLIP_HOST = "api.backend.example";
    public static final String AUDIO_POSTS_HOST = "audio-posts.example";
    public static final String POLLER_HOST = "cms.poller.example";

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int SAMPLE_RATE = 8000;

    private static boolean sStarted = false;

    private final JSONArray mPodcasts;
    private final JSONObject mCatalogs;
    private final JSONArray mStations;
    private final HttpHandler mForecastHandler = new ForecastHandler();
    private final HttpHandler mRadioHandler = new RadioHandler();
    private final HttpHandler mLibraryHandler = new LibraryHandler();
    private final Map<String, JSONObject> mDevices = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> mTopics = new ConcurrentHashMap<>();
    private final JSONArray mEvents = new JSONArray();

    private BackendServer(Path dir) throws Exception
    {
        mPodcasts = new JSONArray(new String(Files.readAllBytes(dir.resolve("data/podcasts.json")), StandardCharsets.UTF_8));
        mCatalogs = new JSONObject(new String(Files.readAllBytes(dir.resolve("data/catalogs.json")), StandardCharsets.UTF_8));
        mStations = new JSONArray(new String(Files.readAllBytes(dir.resolve("data/stations.json")), StandardCharsets.UTF_8));
    }

    /**
     * Starts the server once; later calls, also from another classloader or another JVM that already
     * holds the port, leave the running one in place.
     */
    public static synchronized void start()
    {
        if (sStarted)
            return;

        try
        {
            // The server's files sit beside the hosts file the JVM resolves names from.
            Path dir = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/backend/hosts")).toAbsolutePath().getParent();

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_HOST), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
            server.createContext("/", new BackendServer(dir));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "BackendServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.out.println("BackendServer: listening on " + server.getAddress());
        }
        catch (BindException e)
        {
            System.out.println("BackendServer: port 443 is taken, using the server already running there");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        sStarted = true;
    }

    /**
     * TLS with the server's certificate, keystore.p12 in the server's folder.
     */
    static SSLContext sslContext(Path dir) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12")))
        {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }

    public static void main(String[] args) throws Exception
    {
        start();
        Thread.currentThread().join();
    }

    /*
     * Reads of the kept state for tests. They go through the running server, which may belong to another
     * classloader or JVM.
     */
    public static JSONObject device(String deviceId) throws Exception
    {
        String body = read("https://" + API_HOST + "/devices?key=test", deviceId);
        return body == null ? null : new JSONObject(body);
    }

    public static JSONArray topics(String deviceId) throws Exception
    {
        return new JSONArray(read("https://" + API_HOST + "/devices/topics?key=test", deviceId));
    }

    public static JSONArray events() throws Exception
    {
        return new JSONArray(read("https://" + API_HOST + "/events?key=test", null));
    }

    private static String read(String url, String deviceId) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (deviceId != null)
            connection.setRequestProperty("device-id", deviceId);
        if (connection.getResponseCode() != 200)
            return null;
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            if (host.equals(FORECAST_HOST))
                mForecastHandler.handle(exchange);
            else if (host.equals(POLLER_HOST) || (host.equals(CLIP_HOST) && (path.startsWith("/purchases/") || path.equals("/cfr/audio_preloads") || query.containsKey("station_code"))))
                mLibraryHandler.handle(exchange);
            else if (host.equals(CLIP_HOST) || host.equals(AUDIO_POSTS_HOST))
                mRadioHandler.handle(exchange);
            else if (host.equals(MEDIA_HOST) && method.equals("GET"))
                handleMedia(exchange, path);
            else if (host.equals(API_HOST) || host.equals(DISCOVERY_HOST))
            {
                // Every app endpoint carries the app's API key.
                if (query.get("key") == null || query.get("key").isEmpty())
                    send(exchange, 401, new JSONObject().put("error", "missing key"));
                else if (host.equals(API_HOST))
                    handleApi(exchange, method, path, query);
                else
                    handleDiscovery(exchange, method, path, query);
            }
            else
                send(exchange, 404, new JSONObject().put("error", "unknown host " + host));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                send(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
            }
            catch (Exception ignored)
            {
            }
        }
        finally
        {
            exchange.close();
        }
    }

    ///////////////////////
    //
    // api.vodacast.landemex.services
    //
    ///////////////////////

    private void handleApi(HttpExchange exchange, String method, String path, Map<String, String> query) throws Exception
    {
        String deviceId = exchange.getRequestHeaders().getFirst("device-id");

        if (path.equals("/devices"))
        {
            if (method.equals("POST") || method.equals("PUT"))
            {
                JSONObject device = readBody(exchange).getJSONObject("device");
                // A registration names the device in its body; an update in the device-id header.
                if (method.equals("PUT") && deviceId != null)
                    device.put("device_id", deviceId);
                String id = device.optString("device_id");
                if (id.isEmpty() || device.optString("registration_token").isEmpty())
                {
                    send(exchange, 422, new JSONObject().put("error", "device_id and registration_token are required"));
                    return;
                }
                boolean known = mDevices.containsKey(id);
                mDevices.put(id, device);
                send(exchange, known ? 200 : 201, new JSONObject().put("device", device));
            }
            else if (method.equals("GET") && deviceId != null && mDevices.containsKey(deviceId))
                send(exchange, 200, mDevices.get(deviceId));
            else
                send(exchange, 404, new JSONObject().put("error", "no such device"));
        }
        else if (path.equals("/devices/topics"))
        {
            if (deviceId == null || deviceId.isEmpty())
            {
                send(exchange, 422, new JSONObject().put("error", "device-id header is required"));
                return;
            }
            JSONArray topics = mTopics.computeIfAbsent(deviceId, id -> new JSONArray());
            synchronized (topics)
            {
                if (method.equals("GET"))
                {
                    send(exchange, 200, topics);
                    return;
                }
                JSONObject topic = readBody(exchange).getJSONObject("topic");
                int index = indexOfTopic(topics, topic);
                if (method.equals("POST"))
                {
                    if (index < 0)
                        topics.put(topic);
                    send(exchange, index < 0 ? 201 : 200, new JSONObject().put("topics", topics));
                }
                else if (method.equals("DELETE") && index >= 0)
                {
                    topics.remove(index);
                    send(exchange, 200, new JSONObject().put("topics", topics));
                }
                else
                    send(exchange, 404, new JSONObject().put("error", "not subscribed"));
            }
        }
        else if (path.startsWith("/content/catalogs/") && method.equals("GET"))
        {
            String id = path.substring("/content/catalogs/".length());
            if (!mCatalogs.has(id))
            {
                send(exchange, 404, new JSONObject().put("error", "no such catalog"));
                return;
            }
            send(exchange, 200, catalog(id, Math.max(1, parseInt(query.get("depth"), 1))));
        }
        else if (path.equals("/events"))
        {
            synchronized (mEvents)
            {
                if (method.equals("POST"))
                {
                    JSONObject batch = readBody(exchange);
                    mEvents.put(batch);
                    send(exchange, 201, new JSONObject().put("received", batch.getJSONArray("events").length()));
                }
                else
                    send(exchange, 200, mEvents);
            }
        }
        else
            send(exchange, 404, new JSONObject().put("error", "not found"));
    }

    private static int indexOfTopic(JSONArray topics, JSONObject topic)
    {
        for (int i = 0; i < topics.length(); i++)
        {
            JSONObject t = topics.optJSONObject(i);
            if (t.optString("key").equals(topic.optString("key")) && t.optString("value").equals(topic.optString("value")))
                return i;
        }
        return -1;
    }

    /**
     * A catalog and its rows; each catalog named in a row carries its own rows while depth allows.
     */
    private JSONObject catalog(String id, int depth) throws Exception
    {
        JSONObject data = mCatalogs.getJSONObject(id);
        JSONObject catalog = new JSONObject()
                .put("id", Integer.parseInt(id))
                .put("title", data.getString("title"))
                .put("image_url", imageURL(data.getString("color"), 600))
                .put("url", "https://" + API_HOST + "/content/catalogs/" + id);
        if (depth < 1)
            return catalog;

        JSONArray rows = new JSONArray();
        JSONArray dataRows = data.getJSONArray("rows");
        for (int i = 0; i < dataRows.length(); i++)
        {
            JSONObject dataRow = dataRows.getJSONObject(i);
            String itemType = dataRow.getString("item_type");
            JSONArray ids = dataRow.getJSONArray("items");
            JSONArray items = new JSONArray();
            for (int n = 0; n < ids.length(); n++)
            {
                String itemId = ids.getString(n);
                if (itemType.equals("catalog"))
                    items.put(catalog(itemId, depth - 1));
                else if (itemType.equals("show"))
                    items.put(podcast(findPodcast(itemId)));
                else if (itemType.equals("episode"))
                    items.put(episode(findEpisode(itemId, null, null)));
            }
            rows.put(new JSONObject()
                    .put("title", dataRow.getString("title"))
                    .put("layout", dataRow.getString("layout"))
                    .put("item_type", itemType)
                    .put("items", items));
        }
        return catalog.put("items", rows);
    }

    ///////////////////////
    //
    // discovery.vodacast.landemex.services
    //
    ///////////////////////

    private void handleDiscovery(HttpExchange exchange, String method, String path, Map<String, String> query) throws Exception
    {
        if (!method.equals("GET"))
            send(exchange, 405, new JSONObject().put("error", "GET only"));
        else if (path.equals("/podcasts/search") || path.equals("/episodes/search"))
            send(exchange, 200, search(path.startsWith("/podcasts"), query));
        else if (path.equals("/episodes/enabled"))
        {
            JSONArray enabled = new JSONArray();
            JSONObject podcast = findPodcast(query.get("podcast_id"));
            JSONArray episodes = podcast == null ? new JSONArray() : podcast.getJSONArray("episodes");
            for (int i = 0; i < episodes.length(); i++)
            {
                JSONObject episode = episodes.getJSONObject(i);
                if (episode.has("timeline"))
                    enabled.put(new JSONObject().put("id", episode.getInt("id")).put("guid", episode.getString("guid")));
            }
            send(exchange, 200, enabled);
        }
        else if (path.equals("/episodes/find"))
        {
            JSONObject episode = findEpisode(query.get("id"), query.get("podcast_id"), query.get("guid"));
            if (episode == null)
                send(exchange, 404, new JSONObject().put("error", "no such episode"));
            else
                send(exchange, 200, episode(episode));
        }
        else if (path.equals("/timelines"))
        {
            // One timeline per enabled episode; none for the others.
            JSONArray timelines = new JSONArray();
            JSONObject episode = findEpisode(query.get("id"), null, null);
            if (episode != null && episode.has("timeline"))
            {
                JSONArray items = new JSONArray();
                JSONArray dataItems = episode.getJSONArray("timeline");
                for (int i = 0; i < dataItems.length(); i++)
                    items.put(new JSONObject(dataItems.getJSONObject(i).toString()).put("id", episode.getInt("id") * 100 + i));
                timelines.put(new JSONObject().put("id", episode.getInt("id")).put("episode_id", episode.getInt("id")).put("timeline_items", items));
            }
            send(exchange, 200, timelines);
        }
        else
            send(exchange, 404, new JSONObject().put("error", "not found"));
    }

    /**
     * Items whose title, description or author holds every word of "words", the most popular first when "popular" is true,
     * at most "limit" of them.
     */
    private JSONArray search(boolean podcasts, Map<String, String> query) throws Exception
    {
        String[] words = query.getOrDefault("words", "").toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
        List<JSONObject> found = new ArrayList<>();
        for (int p = 0; p < mPodcasts.length(); p++)
        {
            JSONObject podcast = mPodcasts.getJSONObject(p);
            List<JSONObject> candidates = new ArrayList<>();
            if (podcasts)
                candidates.add(podcast);
            else
                for (int e = 0; e < podcast.getJSONArray("episodes").length(); e++)
                    candidates.add(podcast.getJSONArray("episodes").getJSONObject(e));
            for (JSONObject candidate : candidates)
            {
                List<String> text = Arrays.asList((candidate.getString("title") + " " + candidate.getString("description") + " " + candidate.optString("author")).toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+"));
                // A word matches the start of a word in the text, so a search typed in part finds it too.
                if (Arrays.stream(words).allMatch(word -> text.stream().anyMatch(t -> t.startsWith(word))))
                    found.add(candidate);
            }
        }
        if (Boolean.parseBoolean(query.get("popular")))
            found.sort((a, b) -> b.optInt("popularity") - a.optInt("popularity"));

        JSONArray results = new JSONArray();
        int limit = parseInt(query.get("limit"), found.size());
        for (int i = 0; i < found.size() && i < limit; i++)
            results.put(podcasts ? podcast(found.get(i)) : episode(found.get(i)));
        return results;
    }

    ///////////////////////
    //
    // media.podcasts.example
    //
    ///////////////////////

    private void handleMedia(HttpExchange exchange, String path) throws Exception
    {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("feeds") && parts[2].endsWith(".rss") && findPodcast(parts[2].replace(".rss", "")) != null)
            send(exchange, 200, "application/rss+xml; charset=utf-8", feed(findPodcast(parts[2].replace(".rss", ""))).getBytes(StandardCharsets.UTF_8));
        else if (parts.length == 4 && parts[1].equals("images") && parts[2].matches("[0-9a-fA-F]{6}") && parts[3].matches("\\d{1,4}\\.png"))
            send(exchange, 200, "image/png", png(Integer.parseInt(parts[2], 16), Math.min(1024, Integer.parseInt(parts[3].replace(".png", "")))));
        else if (parts.length == 3 && parts[1].equals("live") && findStation(parts[2]) != null)
            LiveStream.send(exchange, findStation(parts[2]));
        else if (parts.length == 3 && parts[1].equals("audio") && parts[2].endsWith(".wav") && findEpisode(null, null, parts[2].replace(".wav", "")) != null)
        {
            JSONObject episode = findEpisode(null, null, parts[2].replace(".wav", ""));
            send(exchange, 200, "audio/wav", wav(episode.getInt("tone"), episode.getInt("seconds")));
        }
        else
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The podcast's RSS feed with the tags iTunesPodcastAdapter reads.
     */
    private String feed(JSONObject podcast) throws Exception
    {
        String image = imageURL(podcast.getString("color"), 600);
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
                .append("<title>").append(xml(podcast.getString("title"))).append("</title>\n")
                .append("<link>").append(feedURL(podcast)).append("</link>\n")
                .append("<description>").append(xml(podcast.getString("description"))).append("</description>\n")
                .append("<itunes:summary>").append(xml(podcast.getString("description"))).append("</itunes:summary>\n")
                .append("<itunes:author>").append(xml(podcast.getString("author"))).append("</itunes:author>\n")
                .append("<itunes:image href=\"").append(image).append("\"/>\n")
                .append("<image><url>").append(image).append("</url><title>").append(xml(podcast.getString("title"))).append("</title></image>\n");
        JSONArray episodes = podcast.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++)
        {
            JSONObject episode = episodes.getJSONObject(i);
            rss.append("<item>\n")
                    .append("<title>").append(xml(episode.getString("title"))).append("</title>\n")
                    .append("<description>").append(xml(episode.getString("description"))).append("</description>\n")
                    .append("<itunes:summary>").append(xml(episode.getString("description"))).append("</itunes:summary>\n")
                    .append("<pubDate>").append(rfc822(episode.getString("pub_date"))).append("</pubDate>\n")
                    .append("<itunes:duration>").append(duration(episode)).append("</itunes:duration>\n")
                    .append("<guid isPermaLink=\"false\">").append(xml(episode.getString("guid"))).append("</guid>\n")
                    .append("<enclosure url=\"").append(audioURL(episode)).append("\" length=\"").append(44 + 2 * SAMPLE_RATE * episode.getInt("seconds")).append("\" type=\"audio/wav\"/>\n")
                    .append("</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static byte[] png(int rgb, int size) throws IOException
    {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A tone of the given pitch, 16-bit PCM mono, with short fades so it starts and ends quietly.
     */
    static byte[] wav(int tone, int seconds)
    {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++)
        {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (SAMPLE_RATE * 0.05));
            wav.putShort((short) (Math.sin(2 * Math.PI * tone * i / SAMPLE_RATE) * 8000 * fade));
        }
        return wav.array();
    }

    ///////////////////////
    //
    // Data
    //
    ///////////////////////

    private JSONObject findStation(String code) throws Exception
    {
        for (int i = 0; i < mStations.length(); i++)
            if (mStations.getJSONObject(i).getString("code").equals(code))
                return mStations.getJSONObject(i);
        return null;
    }

    private JSONObject findPodcast(String id) throws Exception
    {
        for (int i = 0; id != null && i < mPodcasts.length(); i++)
            if (String.valueOf(mPodcasts.getJSONObject(i).getInt("id")).equals(id))
                return mPodcasts.getJSONObject(i);
        return null;
    }

    /**
     * By episode id, or by guid (within the podcast when one is named).
     */
    private JSONObject findEpisode(String id, String podcastId, String guid) throws Exception
    {
        for (int p = 0; p < mPodcasts.length(); p++)
        {
            JSONObject podcast = mPodcasts.getJSONObject(p);
            if (podcastId != null && !String.valueOf(podcast.getInt("id")).equals(podcastId))
                continue;
            JSONArray episodes = podcast.getJSONArray("episodes");
            for (int e = 0; e < episodes.length(); e++)
            {
                JSONObject episode = episodes.getJSONObject(e);
                if ((id != null && String.valueOf(episode.getInt("id")).equals(id)) || (id == null && guid != null && episode.getString("guid").equals(guid)))
                    return episode;
            }
        }
        return null;
    }

    private JSONObject podcastOf(JSONObject episode) throws Exception
    {
        for (int p = 0; p < mPodcasts.length(); p++)
        {
            JSONArray episodes = mPodcasts.getJSONObject(p).getJSONArray("episodes");
            for (int e = 0; e < episodes.length(); e++)
                if (episodes.getJSONObject(e) == episode)
                    return mPodcasts.getJSONObject(p);
        }
        return null;
    }

    /**
     * A podcast as the app reads it.
     */
    private static JSONObject podcast(JSONObject data) throws Exception
    {
        return new JSONObject()
                .put("id", data.getInt("id"))
                .put("title", data.getString("title"))
                .put("author", data.getString("author"))
                .put("description", data.getString("description"))
                .put("thumbnail_url", imageURL(data.getString("color"), 160))
                .put("image_url", imageURL(data.getString("color"), 600))
                .put("url", feedURL(data));
    }

    /**
     * An episode as the app reads it, with its podcast embedded.
     */
    private JSONObject episode(JSONObject data) throws Exception
    {
        return new JSONObject()
                .put("id", data.getInt("id"))
                .put("guid", data.getString("guid"))
                .put("title", data.getString("title"))
                .put("description", data.getString("description"))
                .put("url", audioURL(data))
                .put("pub_date", data.getString("pub_date"))
                .put("duration", duration(data))
                .put("vodacast_enabled", data.has("timeline"))
                .put("podcast", podcast(podcastOf(data)));
    }

    private static String feedURL(JSONObject podcast) throws Exception
    {
        return "https://" + MEDIA_HOST + "/feeds/" + podcast.getInt("id") + ".rss";
    }

    private static String imageURL(String color, int size)
    {
        return "https://" + MEDIA_HOST + "/images/" + color + "/" + size + ".png";
    }

    private static String audioURL(JSONObject episode) throws Exception
    {
        return "https://" + MEDIA_HOST + "/audio/" + episode.getString("guid") + ".wav";
    }

    private static String duration(JSONObject episode) throws Exception
    {
        int seconds = episode.getInt("seconds");
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String rfc822(String pubDate) throws Exception
    {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        return out.format(in.parse(pubDate));
    }

    private static String xml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    ///////////////////////
    //
    // HTTP
    //
    ///////////////////////

    static Map<String, String> parseQuery(String rawQuery) throws Exception
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        return query;
    }

    private static int parseInt(String value, int defaultValue)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    static JSONObject readBody(HttpExchange exchange) throws Exception
    {
        try (InputStream in = exchange.getRequestBody())
        {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, Object json) throws IOException
    {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
