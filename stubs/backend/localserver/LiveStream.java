/*
 * The local server's live radio streams, which BackendServer hands GET https://media.podcasts.example/live/<station code>
 * to. A stream is an endless 16-bit mono WAV sent in real time, from the start of the station's program in
 * data/stations.json, looped: each part is a song, talk or an ad of the given length. A request with
 * "Icy-MetaData: 1" gets "icy-metaint" and an ICY metadata block (StreamTitle='<title>';) every that many audio bytes.
 * Stations send the ICY headers in lower case, and players look them up as sent (ExoPlayer asks for "icy-metaint");
 * the JDK's HttpServer capitalises every header name, so /live/<code> redirects (302) to the same path on a port of
 * the streams' own, where a plain TLS socket sends them as stations do. That port is taken when the first listener
 * comes, on the address the hosts file gives the media host.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveStream
{
    static final int SAMPLE_RATE = 8000;
    private static final int META_INT = 8000;
    private static final int CHUNK_MS = 100;

    private static final Map<String, JSONObject> sStations = new ConcurrentHashMap<>();
    private static ServerSocket sServer;

    private LiveStream() { }

    /**
     * Redirects the listener to the station's stream.
     */
    static void send(HttpExchange exchange, JSONObject station) throws Exception
    {
        sStations.put(station.getString("code"), station);
        exchange.getResponseHeaders().set("Location", "https://" + BackendServer.MEDIA_HOST + ":" + server().getLocalPort() + exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(302, -1);
    }

    private static synchronized ServerSocket server() throws Exception
    {
        if (sServer == null)
        {
            Path dir = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/backend/hosts")).toAbsolutePath().getParent();
            ServerSocket server = BackendServer.sslContext(dir).getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(BackendServer.MEDIA_HOST));
            Thread accept = new Thread(() -> {
                while (true)
                {
                    try
                    {
                        Socket socket = server.accept();
                        Thread listener = new Thread(() -> stream(socket), "LiveStream");
                        listener.setDaemon(true);
                        listener.start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, "LiveStream");
            accept.setDaemon(true);
            accept.start();
            sServer = server;
        }
        return sServer;
    }

    /**
     * Answers GET /live/<code> on the stream's port: streams the station until the listener goes away.
     */
    private static void stream(Socket socket)
    {
        try (socket)
        {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = request.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                icy |= line.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            JSONObject station = sStations.get(path.replaceFirst("^/live/", ""));
            OutputStream out = socket.getOutputStream();
            if (station == null)
            {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + station.optString("name") + "\r\n"
                    + (icy ? "icy-metaint: " + META_INT + "\r\n" : "") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            send(out, icy, station.getJSONArray("program"));
        }
        catch (Exception e)
        {
            // The listener went away.
        }
    }

    private static void send(OutputStream out, boolean icy, JSONArray program) throws Exception
    {
        long start = System.currentTimeMillis();
        int untilMeta = write(out, wavHeader(), icy ? META_INT : -1, null);
        byte[] chunk = new byte[2 * SAMPLE_RATE * CHUNK_MS / 1000];
        for (long sample = 0; ; )
        {
            String title = partAt(program, sample).optString("title");
            for (int i = 0; i < chunk.length; i += 2, sample++)
            {
                short value = pcm(partAt(program, sample), sample);
                chunk[i] = (byte) value;
                chunk[i + 1] = (byte) (value >> 8);
            }
            untilMeta = write(out, chunk, untilMeta, title);
            // Real time: no more audio than the time since the start.
            long ahead = sample * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - start);
            if (ahead > 0)
                Thread.sleep(ahead);
        }
    }

    /**
     * Writes the audio bytes, with a metadata block after every META_INT of them when untilMeta (the bytes left
     * before the next block) is not negative; returns the bytes left after these.
     */
    private static int write(OutputStream out, byte[] bytes, int untilMeta, String title) throws Exception
    {
        for (int i = 0; i < bytes.length; )
        {
            int n = untilMeta < 0 ? bytes.length - i : Math.min(untilMeta, bytes.length - i);
            out.write(bytes, i, n);
            i += n;
            if (untilMeta >= 0 && (untilMeta -= n) == 0)
            {
                out.write(metadata(title));
                untilMeta = META_INT;
            }
        }
        out.flush();
        return untilMeta;
    }

    /**
     * The part of the looped program that the sample falls in.
     */
    static JSONObject partAt(JSONArray program, long sample) throws JSONException
    {
        long total = 0;
        for (int i = 0; i < program.length(); i++)
            total += program.getJSONObject(i).getInt("seconds") * (long) SAMPLE_RATE;
        long at = sample % total;
        for (int i = 0; i < program.length(); i++)
        {
            at -= program.getJSONObject(i).getInt("seconds") * (long) SAMPLE_RATE;
            if (at < 0)
                return program.getJSONObject(i);
        }
        return program.getJSONObject(program.length() - 1);
    }

    /**
     * A song is a steady chord, talk a voice-like tone that comes and goes, an ad a fast beeping tone.
     */
    static short pcm(JSONObject part, long sample) throws JSONException
    {
        double t = (double) sample / SAMPLE_RATE;
        double value;
        switch (part.getString("type"))
        {
            case "song":
                value = (Math.sin(2 * Math.PI * 440 * t) + Math.sin(2 * Math.PI * 554 * t) + Math.sin(2 * Math.PI * 659 * t)) / 3;
                break;
            case "ad":
                value = (t * 8) % 1 < 0.5 ? Math.sin(2 * Math.PI * 1800 * t) : 0;
                break;
            default:
                value = Math.sin(2 * Math.PI * (150 + 40 * Math.sin(2 * Math.PI * 3 * t)) * t) * Math.abs(Math.sin(2 * Math.PI * 2 * t));
        }
        return (short) (value * 8000);
    }

    private static byte[] metadata(String title)
    {
        byte[] text = title == null ? new byte[0] : ("StreamTitle='" + title.replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + 16 * blocks];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /**
     * A WAV header whose sizes are the largest there are: the stream has no end.
     */
    private static byte[] wavHeader()
    {
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return wav.array();
    }
}
