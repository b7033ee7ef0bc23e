/*
 * Opens HTTP connections, copies response streams into text or files, and computes CRC32 checksums
 * of files and assets. It also splits custom-scheme URLs into a command and decoded arguments,
 * expands "<$name:value$>" templates and reports connectivity. The parsing, checksum and fetch
 * helpers catch their exceptions and return "", null or an empty map instead of throwing. The
 * network status is kept as an enum name in shared preferences, and the connectivity checks read
 * the context held by Preferences.
 */
package com.miravo.clip.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class Network {
    /**
     * Levels are stored and compared by their names, as produced by toString.
     */
    public enum NetworkStatus {
        POOR, AVERAGE, GOOD, EXCELLENT, UNKNOWN
    }

    public static HttpURLConnection GetURLConnection(String url) throws Exception {
        return GetURLConnection(url, "GET");
    }

    public static HttpURLConnection GetURLConnection(String url, String method) throws Exception {
        URL fetchURL = new URL(url);

        HttpURLConnection urlConnection = (HttpURLConnection) fetchURL.openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(15*1000);
        urlConnection.setRequestMethod(method);

        urlConnection.setInstanceFollowRedirects(true);
        // This static setter changes the default for every HttpURLConnection created later in the
        // process, not only this one.
        HttpURLConnection.setFollowRedirects(true);

        return urlConnection;
    }

    public static String BinaryAssetFileToCRC32(AssetManager manager, String filename) {
        try {
            try (AssetFileDescriptor descriptor = manager.openFd(filename);
                 InputStream stream = descriptor.createInputStream()) {
                return BinaryFileToCRC32(stream);
            }
        } catch (Exception e) {
            // A missing asset, or a compressed one that openFd cannot open, gives "" rather than
            // an exception.
            return "";
        }
    }

    public static String BinaryFileToCRC32(String filename) {
        try {
            try (InputStream stream = new FileInputStream(filename)) {
                return BinaryFileToCRC32(stream);
            }
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * The stream is read to the end; the callers close it.
     */
    private static String BinaryFileToCRC32(InputStream stream) throws Exception {

        CRC32 crc = new CRC32();

        byte[] buffer = new byte[4096];

        int read;
        while ((read = stream.read(buffer)) != -1){
            crc.update(buffer, 0, read);
        }

        // The hex form has no leading zeros, so a checksum of 0x0000abcd becomes "abcd"; compare
        // it only with values made the same way.
        return Long.toHexString(crc.getValue());
    }

    public static String Fetch(InputStream httpResponse) {
        String result = null;

        // Any read error returns null instead of partial text.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse))) {
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so "\r\n" comes back as "\n" and non-empty text
                // always ends with a newline.
                sb.append(line).append('\n');
            }
            result = sb.toString();
        } catch (Exception e) {}

        return result;
    }

    public static String Fetch(InputStream httpResponse, String filename) {
        String result = null;

        try (OutputStream outStream = new FileOutputStream(new File(filename))) {

            byte[] buffer = new byte[4096];

            int read;
            // The response stream is read to its end but not closed here; the caller owns it.
            while ((read = httpResponse.read(buffer)) != -1){
                outStream.write(buffer, 0, read);
            }
            outStream.flush();

            // The filename is returned only after the whole copy and the flush succeed; any
            // failure returns null.
            result = filename;
        } catch (Exception e) {
            General.Log.d(e.getMessage());
        }

        return result;
    }

    public static String ParseURLCommand(String url) {
        try {
            String[] commandParts = url.split("://");
            String[] urlParts = commandParts[1].split("\\?");
            return urlParts[0];
        }
        catch(Exception e) {
            return null;
        }
    }

    public static Map<String, String> ParseAndDecodeURLArguments(String urlString) {
        return ParseAndDecodeURLArguments(urlString, false);
    }

    public static Map<String, String> ParseDecodeAndSeparateURLArguments(String urlString) {
        return ParseAndDecodeURLArguments(urlString, true);
    }

    private static Map<String, String> ParseAndDecodeURLArguments(String urlString, boolean separate) {
        Map<String, String> result = new HashMap<>();

        try {
            String[] argsParts = null;

            if (separate) {
                ArrayList<String> args = new ArrayList<>();

                String decodedUrl = URLDecoder.decode(urlString);
                String[] urlParts = decodedUrl.split("\\?");
                for (int i = 1; i < urlParts.length; i++) {
                    args.addAll(Arrays.asList(urlParts[i].split("&")));
                }

                argsParts = args.toArray(new String[args.size()]);
            }
            else {
                String[] urlParts = urlString.split("\\?");

                // A URL without "?" throws here and the empty map is returned.
                argsParts = urlParts[1].split("&");
            }

            for (String arg : argsParts) {
                // "k=v=w" splits into three parts and keeps only "v"; "k=" gives one part and is
                // skipped; a repeated key keeps its last value.
                String[] keyValue = arg.split("=");

                if(keyValue.length >= 2) {
                    String key = keyValue[0];
                    String value = URLDecoder.decode(keyValue[1]);

                    result.put(key, value);
                }
            }
        }
        catch(Exception e) {}

        return result;
    }

    public static String SubstituteURLParameters(String urlSubstitutions) {
        String url = "";

        if (!TextUtils.isEmpty(urlSubstitutions)) {
            // Split so that each "<$name:value$>" placeholder becomes its own token
            String[] urlTokens = urlSubstitutions.split("(?=(<\\$))|(?<=(\\$>))" );

            for (String urlToken : urlTokens) {
                // Trimming applies to the literal text between placeholders as well.
                String token = urlToken.trim();
                if (token.startsWith("<$") && token.contains(":") && token.endsWith("$>")) {
                    token = token.substring(2, token.length() - 2).trim();

                    // "listenerid:ID" gives the name "listenerid" and the value "ID"; ":TS" gives
                    // an empty name and "TS".
                    String[] tokenParts = token.split(":");

                    token = ResolveURLParameterValue(tokenParts[0], tokenParts[1]);
                }

                url += token;
            }
        }

        return url;
    }

    /**
     * An empty name with "TS" gives the current Unix time in seconds. "listenerid" with "ID" gives
     * an identifier that is saved on first use and reused after that. Any other pair resolves to
     * "", so its placeholder disappears from the URL.
     */
    private static String ResolveURLParameterValue(String name, String value) {
        String resolved = "";

        if (name.equals("")) {
            if (value.equals("TS")) {
                long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                resolved = String.valueOf(seconds);
            }
        }
        else if(name.equals("listenerid") && value.equals("ID")) {
            // The preference key is the parameter name itself, so the same UUID persists across
            // calls and launches.
            resolved = Preferences.GetSharedPreference(name, null);

            if(resolved == null) {
                resolved = UUID.randomUUID().toString();

                Preferences.SetSharedPreference(name, resolved);
            }
        }

        return resolved;
    }

    public static String GetNetworkStatus() {
        // UNKNOWN is returned until a status has been stored.
        return Preferences.GetSharedPreference(Preferences.NETWORK_STATUS, NetworkStatus.UNKNOWN.toString());
    }

    public static void SetNetworkStatus(String status) {
        Preferences.SetSharedPreference(Preferences.NETWORK_STATUS, status);
    }

    public static boolean IsNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)Preferences.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        NetworkInfo mobileNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A connected mobile network counts even when the active network reports a different
        // state.
        return (activeNet != null && activeNet.getState() == NetworkInfo.State.CONNECTED) || (mobileNet != null && mobileNet.getState() == NetworkInfo.State.CONNECTED);
    }

    public static boolean IsAirplaneModeOn() {
        // A missing setting reads as 0, meaning airplane mode is off.
        return Settings.Global.getInt(Preferences.GetContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean IsNetworkAvailable() {
        return IsNetworkConnected();
    }
}
