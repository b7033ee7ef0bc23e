/*
 * Fetches lists of audio ids from a backend for formats, for stations, or for both in turn, and
 * drops entries whose audio_ids array is empty. Each request runs as a new AudioIdsTask on
 * AsyncTask's thread pool. The adapter hands itself to that task as its
 * IAudioIdsAdapterModelCallback and gets answers back through onAudioIdsResult and
 * onAudioIdsException. The field mQueryType decides where each answer goes. In the combined flow,
 * the formats answer is stored first; the stations request is then sent with the same key and
 * buckets, and a single JSON object holding both filtered arrays goes to the listener.
 */
package com.miravo.clip.utility.remote.model.adapter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.clip.utility.remote.model.task.AudioIdsTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioIdsModelAdapter implements IAudioIdsModel, IAudioIdsAdapterModelCallback {
    private final IAudioIdsModelCallback mListener;

    public AudioIdsModelAdapter (IAudioIdsModelCallback listener) {
        mListener = listener;
    }

    /**
     * Only one query type is tracked per instance, so the answer of any pending request is routed
     * by whatever type is current. ALL is never reset to NONE here, because only the FORMAT and
     * STATION branches clear it.
     */
    private enum QueryType {ALL, FORMAT, NONE, STATION}
    private QueryType mQueryType = QueryType.NONE;

    private String mKey = null;
    private String mBuckets = null;
    /**
     * Stays null until the formats answer of the combined flow arrives, and onAudioIdsResult uses
     * that to tell the formats answer from the stations answer. Neither array is cleared after the
     * combined result is sent.
     */
    private JSONArray mAllFormats = null;
    private JSONArray mAllStations = null;

    private final static String FORMATS_AUDIO_IDS_URL = "https://api.backend.example/stations/format_audio_ids?audios_key=%s&key=%s";
    private final static String FORMATS_AUDIO_IDS_URL_BUCKETS = "https://api.backend.example/stations/format_audio_ids?audios_key=%s&buckets=%s&key=%s";
    private final static String STATIONS_AUDIO_IDS_URL = "https://api.backend.example/stations/audio_ids?audios_key=%s&key=%s";
    private final static String STATIONS_AUDIO_IDS_URL_BUCKETS = "https://api.backend.example/stations/audio_ids?audios_key=%s&buckets=%s&key=%s";

    @Override
    public void getAllAudioIds(String key) {
        mQueryType = QueryType.ALL;
        mKey = key;
        getFormatsAudioIds(key);
    }

    @Override
    public void getAllAudioIds(String key, String buckets) {
        mQueryType = QueryType.ALL;
        // An empty or null buckets string takes the no-buckets templates and leaves mBuckets
        // untouched. The later stations request picks its template from mBuckets.
        if (TextUtils.isEmpty(buckets)) {
            mKey = key;
            getFormatsAudioIds(key);
        } else {
            mKey = key;
            mBuckets = buckets;
            getFormatsAudioIds(key, buckets);
        }
    }

    @Override
    public void getFormatsAudioIds(String key) {
        // The type changes only from NONE. Inside the combined flow this call therefore keeps ALL,
        // and a call made while a stations request is pending keeps STATION.
        mQueryType = (mQueryType == QueryType.NONE) ? QueryType.FORMAT : mQueryType;
        new AudioIdsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), FORMATS_AUDIO_IDS_URL, key, "");
    }

    @Override
    public void getFormatsAudioIds(String key, String buckets) {
        mQueryType = (mQueryType == QueryType.NONE) ? QueryType.FORMAT : mQueryType;
        new AudioIdsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), FORMATS_AUDIO_IDS_URL_BUCKETS, key, buckets);
    }

    @Override
    public void getStationsAudioIds(String key) {
        mQueryType = (mQueryType == QueryType.NONE) ? QueryType.STATION : mQueryType;
        new AudioIdsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), STATIONS_AUDIO_IDS_URL, key, "");
    }

    @Override
    public void getStationsAudioIds(String key, String buckets) {
        mQueryType = (mQueryType == QueryType.NONE) ? QueryType.STATION : mQueryType;
        new AudioIdsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), STATIONS_AUDIO_IDS_URL_BUCKETS, key, buckets);
    }

    /**
     * Keeps only format objects whose audio_ids array is non-empty, so
     * {"formats":[{"audio_ids":[3]},{"audio_ids":[]}]} becomes {"formats":[{"audio_ids":[3]}]}. If
     * the text is not a JSON object, has no formats array, or has an entry without an audio_ids
     * array, the input string comes back unchanged.
     */
    private String filterFormats(String in) {
        String out = in;
        try {
            JSONObject object = new JSONObject(in);
            JSONArray array = object.getJSONArray("formats");
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject formatObject = array.getJSONObject(i);
                JSONArray audioIdArray = formatObject.getJSONArray("audio_ids");
                if (audioIdArray.length() > 0) {
                    filtered.put(formatObject);
                }
            }
            // The result is a new object, so any top-level keys other than formats are dropped;
            // filterStations does the same for stations.
            object = new JSONObject();
            object.put("formats", filtered);
            out = object.toString();
        } catch (Exception e) {
            // no op - the unfiltered input is returned
        }
        return out;
    }

    private String filterStations(String in) {
        String out = in;
        try {
            JSONObject object = new JSONObject(in);
            JSONArray array = object.getJSONArray("stations");
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject stationObject = array.getJSONObject(i);
                JSONArray audioIdArray = stationObject.getJSONArray("audio_ids");
                if (audioIdArray.length() > 0) {
                    filtered.put(stationObject);
                }
            }
            object = new JSONObject();
            object.put("stations", filtered);
            out = object.toString();
        } catch (Exception e) {
            // no op - the unfiltered input is returned
        }
        return out;
    }

    @Override
    public void onAudioIdsResult(String result) {
        try {
            // With no listener nothing happens at all, not even the stations request of the
            // combined flow.
            if (mListener != null) {
                if (mQueryType == QueryType.ALL) {
                    // A null formats array means this answer is the formats part of the combined
                    // flow. A null answer counts as an empty list rather than a failure.
                    if (mAllFormats == null) {
                        // Get formats part
                        if (result == null) {
                            mAllFormats = new JSONArray();
                        } else {
                            // filterFormats returns its input when it cannot filter, so an answer
                            // such as {} reaches this getJSONArray. That call throws, which ends
                            // the combined flow through onAllAudioIdsException.
                            JSONObject filterResult = new JSONObject(filterFormats(result));
                            mAllFormats = filterResult.getJSONArray("formats");
                        }
                        // The stations request is sent only here, after the formats answer, so the
                        // two requests run one after the other.
                        if (TextUtils.isEmpty(mBuckets)) {
                            getStationsAudioIds(mKey);
                        } else {
                            getStationsAudioIds(mKey, mBuckets);
                        }
                    } else {
                        // Get stations part
                        if (mAllStations == null) {
                            if (result == null) {
                                mAllStations = new JSONArray();
                            } else {
                                JSONObject filterResult = new JSONObject(filterStations(result));
                                mAllStations = filterResult.getJSONArray("stations");
                            }
                            // All done - pass back to caller
                            JSONObject allObject = new JSONObject();
                            // Either array may be empty, whether after a null answer or after
                            // every entry was filtered out.
                            allObject.put("formats", mAllFormats);
                            allObject.put("stations", mAllStations);
                            mListener.onAllAudioIdsResult(allObject.toString());
                        }
                    }
                } else {
                    if (mQueryType == QueryType.FORMAT) {
                        // The type is reset before the listener runs, so a request started from
                        // inside the callback can set its own type. A null answer is passed on as
                        // null.
                        mQueryType = QueryType.NONE;
                        if (result == null) {
                            mListener.onFormatsAudioIdsResult(result);
                        } else {
                            mListener.onFormatsAudioIdsResult(filterFormats(result));
                        }
                    } else if (mQueryType == QueryType.STATION) {
                        mQueryType = QueryType.NONE;
                        if (result == null) {
                            mListener.onStationsAudioIdsResult(result);
                        } else {
                            mListener.onStationsAudioIdsResult(filterStations(result));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A combined-flow answer that cannot be read ends that flow as an exception.
            if (mListener != null && mQueryType == QueryType.ALL)
                mListener.onAllAudioIdsException(e);
        }
    }

    @Override
    public void onAudioIdsException(Exception e) {
        if (mListener != null) {
            // In the combined flow, a failure of either request is reported as a combined failure,
            // and the stored arrays and the ALL type are not reset.
            if (mQueryType == QueryType.ALL) {
                mListener.onAllAudioIdsException(e);
            } else {
                if (mQueryType == QueryType.FORMAT) {
                    mQueryType = QueryType.NONE;
                    mListener.onFormatsAudioIdsException(e);
                } else if (mQueryType == QueryType.STATION) {
                    mQueryType = QueryType.NONE;
                    mListener.onStationsAudioIdsException(e);
                }
            }
        }
    }
}
