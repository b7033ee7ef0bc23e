package com.miravo.clip.mfcc;

import android.text.TextUtils;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IPredictiveModelCallback;
import com.miravo.clip.utility.remote.model.adapter.PredictiveModelAdapter;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Keeps the last predictive forecasters (JSON text with the classification thresholds and the
 * model they were made for) and the classification model file they name. A refresh fetches the
 * forecasters; when the model file on hand does not match their tflite_crc32, the file at
 * tflite_url is downloaded first, and the forecasters are kept only once a matching file is in
 * place. Listeners are told the outcome either way.
 */
public class PredictiveModelManager implements IPredictiveModelCallback {

    private static final String MODEL_FILENAME = "type.tflite";

    /**
     * Created lazily in GetInstance under the class lock, so every caller shares this one
     * instance.
     */
    private static PredictiveModelManager Instance = null;

    private final CopyOnWriteArrayList<IPredictiveModelManagerCallback> mListeners = new CopyOnWriteArrayList<>();
    // Forecasters waiting for their model file, by the path it is being downloaded to.
    private final Map<String, JSONObject> mDownloads = new ConcurrentHashMap<>();
    /**
     * Volatile because the callbacks write it and getPredictiveModelForecasters reads it without a
     * lock. It is null until a refresh keeps something.
     */
    private volatile String mForecasters = null;
    /**
     * The instance is shared, so the feed code given in the last GetInstance(feedCode) call is the
     * one the next refresh sends.
     */
    private String mFeedCode = null;

    private PredictiveModelManager() {
    }

    public static synchronized PredictiveModelManager GetInstance() {
        if (Instance == null) {
            Instance = new PredictiveModelManager();
        }
        return Instance;
    }

    /**
     * The same manager, with the feed code the next refresh asks the forecasters for.
     */
    public static PredictiveModelManager GetInstance(String feedCode) {
        PredictiveModelManager instance = GetInstance();
        instance.mFeedCode = feedCode;
        return instance;
    }

    static File GetModelFile() {
        return new File(Preferences.GetPrivateModelCacheDirectory(), MODEL_FILENAME);
    }

    public void refresh() {
        // The ETag of the kept forecasters lets the server answer "not modified".
        String etag = "";
        // With no kept forecasters, or kept text that does not parse, the etag stays empty.
        try {
            if (!TextUtils.isEmpty(mForecasters)) {
                etag = General.GetText(new JSONObject(mForecasters), "etag");
            }
        } catch (Exception ignored) {
        }
        new PredictiveModelAdapter(this).get(etag, mFeedCode);
    }

    public String getPredictiveModelForecasters() {
        return mForecasters;
    }

    public void addListener(IPredictiveModelManagerCallback listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(IPredictiveModelManagerCallback listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(boolean success) {
        for (IPredictiveModelManagerCallback listener : mListeners) {
            listener.update(success);
        }
    }

    /**
     * A null result (no answer, or not modified) keeps the last forecasters.
     */
    @Override
    public void onPredictiveResult(JSONObject result, String id) {
        if (result == null) {
            notifyListeners(false);
            return;
        }
        try {
            File modelFile = GetModelFile();
            // When the model file on hand already has the checksum, only the forecasters change
            // and nothing is downloaded.
            if (IsModelFile(modelFile, General.GetText(result, "tflite_crc32"))) {
                mForecasters = result.toString();
                notifyListeners(true);
            } else {
                // The download goes to a file of its own, so a half-written model is never read
                // and concurrent refreshes do not share a file; its path comes back as the id.
                File download = File.createTempFile("model", ".download", modelFile.getParentFile());
                // Stored before the download starts, so the file callback can find these
                // forecasters by the path it gets back as its id.
                mDownloads.put(download.getPath(), result);
                new PredictiveModelAdapter(this).getAsset(General.GetText(result, "tflite_url"), download.getPath(), download.getPath());
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
            notifyListeners(false);
        }
    }

    @Override
    public void onPredictiveException(Exception e, String id) {
        // The task then reports a null result, which tells the listeners.
        General.Log.e(e.getMessage());
    }

    @Override
    public void onPredictiveFileResult(String result, String id) {
        File download = new File(id);
        // Removed whatever the outcome, so the map holds only downloads still running.
        JSONObject forecasters = mDownloads.remove(id);
        // The downloaded bytes are checked again, and the file is renamed over type.tflite only
        // after that check. mForecasters changes only after a successful rename, so the kept
        // forecasters and the model file always match. A failed rename counts as a failure.
        if (result != null && forecasters != null && IsModelFile(download, General.GetText(forecasters, "tflite_crc32")) && download.renameTo(GetModelFile())) {
            mForecasters = forecasters.toString();
            notifyListeners(true);
        } else {
            // Also removes a failed or mismatched download, so temp files do not pile up in the
            // model cache directory.
            download.delete();
            notifyListeners(false);
        }
    }

    @Override
    public void onPredictiveFileException(Exception e, String id) {
        General.Log.e(e.getMessage());
    }

    /**
     * tflite_crc32 is the file's CRC-32 in hexadecimal.
     */
    private static boolean IsModelFile(File file, String crc32) {
        // An empty checksum never matches. Forecasters without tflite_crc32 therefore always lead
        // to a download, and that download is then rejected.
        if (TextUtils.isEmpty(crc32) || !file.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
            // Example: "1a2b3c4d" parses to 0x1A2B3C4D. getValue holds the unsigned 32-bit CRC in
            // a long, so values above 7fffffff compare correctly. A malformed hex string throws
            // and counts as no match.
            return crc.getValue() == Long.parseLong(crc32, 16);
        } catch (Exception e) {
            return false;
        }
    }
}
