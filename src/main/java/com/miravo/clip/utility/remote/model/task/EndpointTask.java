/*
 * Base for background HTTP tasks. A subclass's doInBackground calls super to read the retry count
 * from params[0], opens a connection with a prepareHttpURLConnection overload, sends it with
 * getRequest or one of the POST methods, reads getResponse and finally calls closeConnection. The
 * connection, request URL, cached body, ETag and Last-Modified are instance state shared by these
 * steps, so they must run in that order on one task. Failures call the subclass's retry; the
 * subclasses shown ask isRetryable and start a fresh task, passing the count on as the first
 * string parameter.
 */
package com.miravo.clip.utility.remote.model.task;

import android.os.AsyncTask;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.R;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EndpointTask<Result> extends AsyncTask<String, Object, Result>
{
    /**
     * The URL actually requested. The authenticating overloads extend it with query parameters,
     * and a redirect replaces it with the Location target.
     */
    private String _requestURL = null;
    /**
     * Body cache for getResponse. Each request method resets it to null so a previous request's
     * body is never returned.
     */
    private String _response = null;
    /**
     * ETag and Last-Modified are captured only from successful GET responses. A later response
     * lacking them leaves the earlier values in place.
     */
    private String _etag = null;
    private String _lastModified = null;
    private HttpURLConnection _httpURLConnection = null;

    private static final String API_VERSION = "api-version";
    private static final String HTTP_ACCEPT_LANGUAGE = "http-accept-language";
    private static final String MULTIPART_FORM_BOUNDARY = "0xClIpInTeRaCtIvE";
    private static final String MULTIPART_TWO_HYPHENS = "--";
    private static final String MULTIPART_END = "\r\n";

    protected static final int HTTP_NOT_FOUND = 404;
    protected static final int HTTP_CONFLICT = 409;
    protected static final int HTTP_UNPROCESSABLE_ENTITY = 422;
    protected static final int HTTP_BAD_REQUEST = 400;

    /**
     * With RETRY_COUNT 1, isRetryable lets the first failure through after sleeping RETRY_DELAY
     * milliseconds (5000) and throws on the next one.
     */
    private static final int RETRY_COUNT = 1;
    private static final int RETRY_DELAY = 5000;

    /**
     * Read from params[0] in doInBackground and incremented by isRetryable. A task started by
     * retry receives it again as a string.
     */
    private int _currentRetryCount = 0;

    @Override
    protected Result doInBackground(String... params)
    {
        // params[0] must be a decimal integer string, or this throws NumberFormatException before
        // any subclass work. The null return leaves the real result to subclasses.
        _currentRetryCount = Integer.valueOf(params[0]);

        return null;
    }

    /**
     * Called on unexpected status codes and IOExceptions. Anything it throws, for example from
     * isRetryable, leaves getRequest or getPostResult and reaches the caller.
     */
    protected abstract void retry() throws Exception;

    /**
     * Goes through the four-argument overload with a null method and checkLocation true, so an
     * authorized request needs stored coordinates.
     */
    protected boolean prepareHttpURLConnection(String requestURL, boolean isAuthorized) throws Exception
    {
        return prepareHttpURLConnection(requestURL, null, isAuthorized);
    }

    protected boolean prepareHttpURLConnection(String requestURL, boolean isAuthorized, boolean checkLocation) throws Exception
    {
        return prepareHttpURLConnection(requestURL, null, isAuthorized, checkLocation);
    }

    /**
     * Unlike the other overloads, this uses the URL exactly as given. It adds no language,
     * location or auth_token parameters, only the api-version header. It returns false when
     * Network gives no connection.
     */
    protected boolean prepareHttpURLConnection(String requestURL, String requestMethod) throws Exception
    {
        _requestURL = requestURL;
        if (requestMethod == null)
            _httpURLConnection = Network.GetURLConnection(_requestURL);
        else
            _httpURLConnection = Network.GetURLConnection(_requestURL, requestMethod);
        if (_httpURLConnection != null)
        {
            _httpURLConnection.setRequestProperty(API_VERSION, Preferences.GetContext().getResources().getString(R.string.app_api_version));
        }
        else
            return false;

        return true;
    }

    protected boolean prepareHttpURLConnection(String requestURL, String requestMethod, boolean isAuthorized) throws Exception
    {
        return prepareHttpURLConnection(requestURL, requestMethod, isAuthorized, true);
    }

    protected boolean prepareHttpURLConnection(String requestURL, String requestMethod, boolean isAuthorized, boolean checkLocation) throws Exception
    {
        // When both stored coordinates equal the "0" default, no location is known. An authorized,
        // location-checked request is then refused before any connection is made. If only one
        // coordinate is "0", the request goes ahead, but locationCoordinizeURL adds no
        // coordinates.
        if (isAuthorized && checkLocation)
        {
            String lat = getLatitude("0");
            String lon = getLongitude("0");
            if (lat.equals("0") && lon.equals("0"))
                return false;
        }
        _requestURL = requestURL;
        if (requestMethod == null)
            _httpURLConnection = Network.GetURLConnection(authenticateURL(isAuthorized));
        else
            _httpURLConnection = Network.GetURLConnection(authenticateURL(isAuthorized), requestMethod);
        if (_httpURLConnection != null)
        {
            _httpURLConnection.setRequestProperty(API_VERSION, Preferences.GetContext().getResources().getString(R.string.app_api_version));
        }
        else
            return false;

        return true;
    }

    /**
     * localizeURL runs first so that, unless the URL already names the language key, it has a
     * query string before auth_token is joined with "&". The token is appended whenever one is
     * stored and is not the guest token, regardless of isAuthorized. For example, "/x" becomes
     * "/x?http-accept-language=<locale>&latitude=..&longitude=..&auth_token=..". Encoding failures
     * are swallowed and leave that parameter out.
     */
    private String authenticateURL(boolean isAuthorized)
    {
        localizeURL();
        if (isAuthorized)
            locationCoordinizeURL();
        String authenticationToken = Preferences.GetSharedPreference(Preferences.AUTHENTICATION_TOKEN_PREFERENCE, null);
        if (authenticationToken != null)
        {
            if (!authenticationToken.equals(Preferences.AUTHENTICATION_TOKEN_GUEST))
            {
                try
                {
                    _requestURL = String.format("%s&auth_token=%s", _requestURL, URLEncoder.encode(Preferences.GetSharedPreference(Preferences.AUTHENTICATION_TOKEN_PREFERENCE, ""), "UTF-8"));
                }
                catch (Exception e)
                {
                }
            }
        }
        return _requestURL;
    }

    private void localizeURL()
    {
        // A URL that already carries the language key is left unchanged, so the parameter is not
        // duplicated.
        if (!_requestURL.contains(EndpointTask.HTTP_ACCEPT_LANGUAGE))
        {
            try
            {
                _requestURL = String.format("%s%s%s=%s", _requestURL, _requestURL.contains("?") ? "&" : "?", EndpointTask.HTTP_ACCEPT_LANGUAGE, URLEncoder.encode(Preferences.GetLocale(), "UTF-8"));
            }
            catch (Exception e)
            {
            }
        }
    }

    private void locationCoordinizeURL()
    {
        String latitude = getLatitude("0");
        String longitude = getLongitude("0");
        // Both coordinates must differ from "0"; for example, latitude "51.5" with longitude "0"
        // adds nothing.
        if (!latitude.equals("0") && !longitude.equals("0"))
        {
            try
            {
                _requestURL = String.format("%s%slatitude=%s&longitude=%s", _requestURL, _requestURL.contains("?") ? "&" : "?", URLEncoder.encode(latitude, "UTF-8"), URLEncoder.encode(longitude, "UTF-8"));
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reads the automatic or the manual latitude depending on the selected-location preference,
     * which defaults to automatic. defaultValue is returned when the chosen key is unset.
     */
    public static String getLatitude(String defaultValue)
    {
        String location = Preferences.GetSharedPreference(Preferences.SELECTED_LOCATION_PREFERENCE, Preferences.LOCATION_AUTOMATIC);
        if (location.equals(Preferences.LOCATION_AUTOMATIC))
            return Preferences.GetSharedPreference(Preferences.AUTOMATIC_LATITUDE, defaultValue);
        else
            return Preferences.GetSharedPreference(Preferences.MANUAL_LATITUDE, defaultValue);
    }

    /**
     * Makes the same automatic-or-manual choice as getLatitude, for longitude.
     */
    public static String getLongitude(String defaultValue)
    {
        String location = Preferences.GetSharedPreference(Preferences.SELECTED_LOCATION_PREFERENCE, Preferences.LOCATION_AUTOMATIC);
        if (location.equals(Preferences.LOCATION_AUTOMATIC))
            return Preferences.GetSharedPreference(Preferences.AUTOMATIC_LONGITUDE, defaultValue);
        else
            return Preferences.GetSharedPreference(Preferences.MANUAL_LONGITUDE, defaultValue);
    }

    /**
     * Any exception, including one from a connection not yet prepared, yields null instead of
     * propagating.
     */
    protected String getHeaderField(String field)
    {
        try
        {
            return _httpURLConnection.getHeaderField(field);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void logError(int responseCode)
    {
        // The authentication token is masked so it never reaches the log
        String loggedURL = _requestURL == null ? null : _requestURL.replaceAll("auth_token=[^&]*", "auth_token=***");
        General.Log.d(String.format(Locale.US, "Response Code: %d URL: %s", responseCode, loggedURL));
    }

    /**
     * Must follow a successful prepareHttpURLConnection, because headers have to be set before the
     * request is sent.
     */
    protected void setRequestProperty(String field, String newValue)
    {
        _httpURLConnection.setRequestProperty(field, newValue);
    }

    /**
     * getResponseCode sends the request. Returns true only for 200, 204 or 304, and only while
     * Network reports the network as available, so false does not always mean the server failed.
     */
    protected boolean getRequest() throws Exception
    {
        try
        {
            _response = null;
            int responseCode = _httpURLConnection.getResponseCode();

            switch (responseCode)
            {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                // Walks header indexes until both key and value are null, which is how
                // HttpURLConnection marks the end.
                int i = 0;
                try
                {
                    while (true)
                    {
                        String key = _httpURLConnection.getHeaderFieldKey(i);
                        String value = _httpURLConnection.getHeaderField(i);
                        if (key == null && value == null)
                        {
                            break;
                        }
                        if ("etag".equalsIgnoreCase(key))
                        {
                            _etag = value;
                        }
                        else if ("last-modified".equalsIgnoreCase(key))
                        {
                            _lastModified = value;
                        }
                        ++i;
                    }

                }
                catch (Exception e)
                {

                }
                // A successful response marks the user as authorized in Preferences.
                Preferences.SetAuthorized(true);
                return Network.IsNetworkAvailable();
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_SEE_OTHER:
                // The redirect target is opened through the plain two-argument overload, so it
                // gains no language, location or token parameters. The method then recurses on the
                // new connection, which follows chains of redirects.
                prepareHttpURLConnection(_httpURLConnection.getHeaderField("Location"), null);
                return getRequest();
            default:
                logError(responseCode);
                // A 400 response is logged and returns false without a retry; every other
                // unexpected code is retried.
                if (responseCode != HTTP_BAD_REQUEST)
                    retry();
                return false;
            }
        }
        catch (IOException e)
        {
            // Network errors are retried, but this call still returns false, so the caller gets no
            // result from the retried task here.
            retry();
        }
        return false;
    }

    protected boolean getPostRequest() throws Exception
    {
        return getPostRequest(null);
    }

    protected boolean getPostRequest(String variableContent) throws Exception
    {
        return getJSONPostRequest(getJSONPostBody(variableContent));
    }

    /**
     * array must be JSON array text. It is put under key in the standard post body and is skipped
     * if either argument is null.
     */
    protected boolean getPostRequest(String key, String array) throws Exception
    {
        JSONObject body = getJSONPostBody(null);
        if (key != null && array != null)
            body.put(key, new JSONArray(array));

        return getJSONPostRequest(body);
    }

    protected boolean getRegistrationPostRequest(String token) throws Exception
    {
        return getJSONPostRequest(getJSONRegistrationPostBody(token));
    }

    /**
     * Builds the body for getPostRequest from the caller's JSON object text (or an empty object),
     * adding app_version and a device object. put overwrites any caller keys with those names; for
     * example, {"id":3} becomes {"id":3,"app_version":..,"device":{..}}.
     */
    private JSONObject getJSONPostBody(String variableContent) throws JSONException
    {
        JSONObject device = new JSONObject()
                .put("operating_system", "Android")
                .put("brand", Preferences.GetHardwareBrand())
                .put("carrier", Preferences.GetCarrier())
                .put("device_model", Preferences.GetHardwareDevice())
                .put("model", Preferences.GetHardwareModel())
                .put("os_version", Preferences.GetOSVersion());
        JSONObject content = (variableContent == null) ? new JSONObject() : new JSONObject(variableContent);
        return content
                .put("app_version", Preferences.GetAppVersion())
                .put("device", device);
    }

    /**
     * The registration body nests everything, including the token and device_id, under "device".
     * It uses the key "os" where getJSONPostBody uses "operating_system".
     */
    private JSONObject getJSONRegistrationPostBody(String token) throws JSONException
    {
        JSONObject device = new JSONObject()
                .put("brand", Preferences.GetHardwareBrand())
                .put("carrier", Preferences.GetCarrier())
                .put("device_id", Preferences.GetDeviceId())
                .put("device_model", Preferences.GetHardwareDevice())
                .put("model", Preferences.GetHardwareModel())
                .put("os", "Android")
                .put("os_version", Preferences.GetOSVersion())
                .put("registration_token", token);
        return new JSONObject().put("device", device);
    }

    /**
     * setDoOutput and the headers must come before getOutputStream opens the request body. Closing
     * the stream completes the body before getPostResult reads the status.
     */
    protected boolean getJSONPostRequest(JSONObject content) throws Exception
    {
        _response = null;
        _httpURLConnection.setDoOutput(true);
        _httpURLConnection.setRequestProperty("Date", Preferences.GetRequestTime());
        _httpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, Preferences.GetLocale());
        _httpURLConnection.setRequestProperty("Content-Type", "application/json");
        _httpURLConnection.setRequestProperty(API_VERSION, Preferences.GetContext().getResources().getString(R.string.app_api_version));

        DataOutputStream dataOutputStream = new DataOutputStream(_httpURLConnection.getOutputStream());
        // The JSON text is sent as UTF-8, unchanged.
        dataOutputStream.write(content.toString().getBytes("UTF-8"));
        dataOutputStream.flush();
        dataOutputStream.close();

        return getPostResult();
    }

    /**
     * Writes a multipart/form-data body with one part named "audio" read from the file. When the
     * filename is null or empty, the body holds only the closing boundary. Every line ends with
     * CRLF, as multipart requires.
     */
    protected boolean getAudioPostRequest(String audioFilename) throws Exception
    {
        _response = null;
        _httpURLConnection.setDoOutput(true);
        _httpURLConnection.setRequestProperty("Date", Preferences.GetRequestTime());
        _httpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, Preferences.GetLocale());
        _httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        _httpURLConnection.setRequestProperty("Charset", "UTF-8");
        _httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_FORM_BOUNDARY);
        _httpURLConnection.setRequestProperty(API_VERSION, Preferences.GetContext().getResources().getString(R.string.app_api_version));

        DataOutputStream dataOutputStream = new DataOutputStream(_httpURLConnection.getOutputStream());
        if (audioFilename != null)
        {
            if (audioFilename.length() > 0)
            {
                dataOutputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_END);

                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"sound.caf\"" + MULTIPART_END);

                dataOutputStream.writeBytes("Content-Type: application/octet-stream" + MULTIPART_END);
                dataOutputStream.writeBytes(MULTIPART_END);

                // Copies the file in 1024-byte reads. A missing file throws FileNotFoundException
                // out of this method, bypassing the retry in getPostResult.
                try (FileInputStream fileInputStream = new FileInputStream(audioFilename))
                {
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = fileInputStream.read(buffer)) != -1)
                    {
                        dataOutputStream.write(buffer, 0, length);
                    }
                }
                dataOutputStream.writeBytes(MULTIPART_END);
            }
        }
        // The closing delimiter appends "--" after the boundary: "--0xClIpInTeRaCtIvE--\r\n".
        dataOutputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_FORM_BOUNDARY + MULTIPART_TWO_HYPHENS + MULTIPART_END);

        dataOutputStream.flush();
        dataOutputStream.close();

        return getPostResult();
    }

    protected boolean getMediaPostRequest(String filename, String mediaType) throws Exception
    {
        _response = null;
        _httpURLConnection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the file streams without
        // buffering the whole body or knowing its length.
        _httpURLConnection.setChunkedStreamingMode(0);
        _httpURLConnection.setRequestProperty("Date", Preferences.GetRequestTime());
        _httpURLConnection.setRequestProperty(HTTP_ACCEPT_LANGUAGE, Preferences.GetLocale());
        _httpURLConnection.setRequestProperty("Content-Type", mediaType);
        _httpURLConnection.setRequestProperty(API_VERSION, Preferences.GetContext().getResources().getString(R.string.app_api_version));

        DataOutputStream dataOutputStream = new DataOutputStream(_httpURLConnection.getOutputStream());
        // The raw file bytes form the whole body; a null or empty filename sends an empty body.
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                try (FileInputStream fileInputStream = new FileInputStream(filename))
                {
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = fileInputStream.read(buffer)) != -1)
                    {
                        dataOutputStream.write(buffer, 0, length);
                    }
                }
            }
        }

        dataOutputStream.flush();
        dataOutputStream.close();

        return getPostResult();
    }

    /**
     * Status handling shared by the POST methods. 200, 201, 202 and 204 count as success, again
     * subject to network availability. 404, 409 and 422 return false with no log and no retry, and
     * 400 is logged without a retry. Any other code, or an IOException, triggers retry.
     */
    private boolean getPostResult() throws Exception
    {
        try
        {
            int responseCode = _httpURLConnection.getResponseCode();
            switch (responseCode)
            {
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_OK:
                Preferences.SetAuthorized(true);
                return Network.IsNetworkAvailable();
            case HTTP_UNPROCESSABLE_ENTITY:
            case HTTP_CONFLICT:
            case HTTP_NOT_FOUND:
                // Walks the headers until the end marker but keeps none of them.
                int i = 0;
                try
                {
                    while (true)
                    {
                        String key = _httpURLConnection.getHeaderFieldKey(i);
                        String value = _httpURLConnection.getHeaderField(i);
                        if (key == null && value == null)
                        {
                            break;
                        }
                        ++i;
                    }
                }
                catch (Exception e)
                {

                }
                return false;
            default:
                logError(responseCode);
                if (responseCode != HTTP_BAD_REQUEST)
                    retry();
                return false;
            }
        }
        catch (IOException e)
        {
            retry();
        }
        return false;
    }

    protected String getResponse() throws Exception
    {
        String result = _response;
        if (result == null)
        {
            // Only the first call reads the stream; later calls return the cached string. The
            // filename overload never caches and always reads the stream.
            result = Network.Fetch(_httpURLConnection.getInputStream());
        }
        _response = result;

        return result;
    }

    protected String getResponse(String filename) throws Exception
    {
        return Network.Fetch(_httpURLConnection.getInputStream(), filename);
    }

    protected String getETag()
    {
        return _etag;
    }

    protected String getLastModified()
    {
        return _lastModified;
    }

    /**
     * Reads the status of the current connection. A 401 clears the authorized flag in Preferences;
     * any other code leaves it unchanged.
     */
    protected boolean isAuthorized() throws Exception
    {
        boolean result = _httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED;

        if (!result)
            Preferences.SetAuthorized(false);

        return result;
    }

    protected String getURL()
    {
        return _requestURL;
    }

    protected int getRetryCount()
    {
        return _currentRetryCount;
    }

    protected final boolean isRetryable() throws Exception
    {
        // When Network reports airplane mode, retries end at once. Otherwise the post-increment
        // compares the old count: a task at 0 tests 0 >= 1 (false), moves to 1, sleeps 5 s on the
        // background thread and returns true. The next task starts at 1, tests 1 >= 1 (true) and
        // throws. The message is "code - message\n\nURL" when the network is available, otherwise
        // just the URL.
        if (Network.IsAirplaneModeOn() || _currentRetryCount++ >= RETRY_COUNT)
            throw new Exception(Network.IsNetworkAvailable() ? String.format("%d - %s\n\n%s", _httpURLConnection.getResponseCode(), _httpURLConnection.getResponseMessage(), _requestURL) : _requestURL);
        else
        {
            Thread.sleep(RETRY_DELAY);
            return true;
        }
    }

    /**
     * Swallows any exception, so it can run in finally blocks even when no connection was made.
     */
    protected void closeConnection()
    {
        try
        {
            _httpURLConnection.disconnect();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stores the response text under key in shared preferences; clearCachedResponse writes null
     * under the same key.
     */
    protected static void cacheResponse(String key, String response)
    {
        Preferences.SetSharedPreference(key, response);
    }

    public static void clearCachedResponse(String key)
    {
        Preferences.SetSharedPreference(key, null);
    }
}
