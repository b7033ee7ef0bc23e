/*
 * Stands in for https://api.forecast-host.example, which BackendServer hands every request for that
 * host to:
 *   GET /predictive/forecasters/current?key=..[&feed_code=..]  the forecasters PredictiveModelManager
 *       keeps: data/forecasters.json with tflite_url and tflite_crc32 (CRC-32 in hex) of data/model.tflite
 *       added, computed from the file at each request; its ETag is the CRC-32 of that answer, and a request
 *       whose If-None-Match holds it gets 304 Not Modified
 *   GET /predictive/models/<name>.tflite                         that model file (the format the
 *       Interpreter stand-in in stubs/tflite reads)
 *   GET /cfr/status?key=..                                       {"status":"ok"}, the status NetworkStatusMonitor
 *       times
 * Anything else on the host answers 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class ForecastHandler implements HttpHandler
{
    private static final String MODEL_FILE = "model.tflite";

    private final Path mData = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/backend/hosts")).toAbsolutePath().getParent().resolve("data");

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();

            if (!exchange.getRequestMethod().equals("GET"))
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/predictive/forecasters/current"))
            {
                // Like the app's other endpoints, it needs the app's API key.
                if (!hasKey(query))
                {
                    send(exchange, 401, "application/json; charset=utf-8", "{\"error\":\"missing key\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Path model = mData.resolve(MODEL_FILE);
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(model));
                JSONObject forecasters = new JSONObject(new String(Files.readAllBytes(mData.resolve("forecasters.json")), StandardCharsets.UTF_8))
                        .put("tflite_url", "https://" + BackendServer.FORECAST_HOST + "/predictive/models/" + MODEL_FILE)
                        .put("tflite_crc32", String.format("%08x", crc.getValue()));
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(Files.getLastModifiedTime(model).toMillis())));
                byte[] body = forecasters.toString().getBytes(StandardCharsets.UTF_8);
                crc.reset();
                crc.update(body);
                String etag = String.format("\"%08x\"", crc.getValue());
                exchange.getResponseHeaders().set("ETag", etag);
                // Only an If-None-Match that equals this one quoted tag exactly gets 304. A list
                // of tags, a weak W/ tag or * gets the full answer here, where HTTP would answer
                // 304 for any of them.
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
                    exchange.sendResponseHeaders(304, -1);
                else
                    send(exchange, 200, "application/json; charset=utf-8", body);
            }
            else if (path.equals("/cfr/status"))
            {
                if (hasKey(query))
                    send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 401, "application/json; charset=utf-8", "{\"error\":\"missing key\"}".getBytes(StandardCharsets.UTF_8));
            }
            else if (path.matches("/predictive/models/[\\w.-]+\\.tflite") && Files.isRegularFile(mData.resolve(path.substring("/predictive/models/".length()))))
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(mData.resolve(path.substring("/predictive/models/".length()))));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    private static boolean hasKey(String query)
    {
        return query != null && query.matches("(.*&)?key=[^&]+.*");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
