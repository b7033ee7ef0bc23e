/*
 * Checks the endpoint tasks against a small HttpServer built for each test, which answers every
 * request with one fixed status, Location and body. This sets up a redirect, an incomplete answer
 * or a body that is not JSON directly. Each task runs on AsyncTask's thread pool, and
 * HostLoop.waitFor is given the condition that its callback has been recorded. The server is
 * stopped in a finally block, so a failed assertion does not leave its port open.
 */
package com.miravo.clip.utility.remote.model.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.landemex.vodacast.HostLoop;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IAudioModelCallback;
import com.miravo.clip.utility.remote.model.adapter.IPredictiveModelCallback;
import com.miravo.clip.utility.remote.model.adapter.IStatusModelCallback;
import com.sun.net.httpserver.HttpServer;

import localserver.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndpointTaskTest {

    /** A plain http server on this host that answers every request with the given status, Location and body. */
    private static HttpServer serve(int status, String location, String body) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null)
                exchange.getResponseHeaders().set("Location", location);
            // A length of -1 tells HttpServer there is no body, as for the empty redirect; 0 would
            // mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aRedirectIsFollowedWithoutTheAuthToken() throws Exception {
        BackendServer.start();
        // The task runs with an authentication token stored in shared preferences.
        Preferences.SetSharedPreference("authentication_token", "token-of-this-test");
        // http to https, which HttpURLConnection leaves to the task.
        String target = "https://" + BackendServer.FORECAST_HOST + "/cfr/status?key=test";
        // HttpURLConnection does not follow a redirect from http to https, so the task itself must
        // follow this 302 to the forecast host, which BackendServer serves over TLS.
        HttpServer server = serve(302, target, "");
        try {
            String[] result = new String[1];
            StatusTask task = new StatusTask(new IStatusModelCallback() {
                @Override public void onStatusResult(String status) { result[0] = String.valueOf(status); }
                @Override public void onStatusException(Exception e) { }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0", url(server, "/cfr/status?key=%s"));
            HostLoop.waitFor("the status", 10000, () -> result[0] != null);

            assertEquals("{\"status\":\"ok\"}", result[0].trim());
            // getURL() must give the redirect target, not the local http URL the task was started
            // with.
            assertEquals(target, task.getURL());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPreloadWithoutItsSecureUrlIsReportedAsAnException() throws Exception {
        // The answer has an audio_id and nothing else; the task must report it through
        // onAudioException with the id 5001 and never call onAudioResult.
        HttpServer server = serve(200, null, "{\"audio_id\":\"5001\"}");
        try {
            List<String> calls = new ArrayList<>();
            new AudioTask(new IAudioModelCallback() {
                @Override public void onAudioResult(String result) { calls.add("result " + result); }
                @Override public void onAudioException(Exception e, String id) { calls.add("exception " + id); }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0", url(server, "/cfr/secure_url?audio_id=%s&key=%s"), "false", "PRELOAD", "5001");
            HostLoop.waitFor("the answer", 10000, () -> !calls.isEmpty());

            assertEquals(List.of("exception 5001"), calls);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFeedThatIsNotJsonIsReportedThenGivesANullResult() throws Exception {
        HttpServer server = serve(200, null, "<html>busy</html>");
        try {
            List<String> calls = new ArrayList<>();
            new PredictiveTask(new IPredictiveModelCallback() {
                @Override public void onPredictiveResult(JSONObject result, String id) { calls.add("result " + result); }
                @Override public void onPredictiveException(Exception e, String id) { calls.add("exception " + id); }
                @Override public void onPredictiveFileResult(String result, String id) { }
                @Override public void onPredictiveFileException(Exception e, String id) { }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0", url(server, "/predictive/forecasters/current"), "", "", "KSCI");
            HostLoop.waitFor("the answer", 10000, () -> calls.size() == 2);

            // Exactly two calls, in this order: the parse failure reaches onPredictiveException
            // with the id KSCI, and onPredictiveResult still follows, with null.
            assertEquals(List.of("exception KSCI", "result null"), calls);
        } finally {
            server.stop(0);
        }
    }
}
