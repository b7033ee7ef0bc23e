/*
 * Wraps the Android DownloadManager, tagging each download with a JSON record string kept as its
 * description. Every lookup walks the manager's rows, trims and parses each description as JSON,
 * and compares the field named by mUniqueCode with the wanted value. StartDownload resolves
 * redirects and enqueues on a background thread, then reports through IFileDownloaderListener.
 * Failures are swallowed and give defaults: -1, false, an empty array, null or "". Each call gets
 * the service from the context that Preferences.GetContext returns.
 */
package com.miravo.clip.utility.remote.model.downloader.file;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloader {
    /**
     * Arguments travel as strings in a fixed order that doInBackground unpacks by index, with the
     * boolean sent as its text form. The method returns at once, and the result arrives through
     * the listener.
     */
    public static void StartDownload(String mTitle, String mRecord, String mURL, String mUserAgent, String mDirType, boolean mCellular, IFileDownloaderListener mListener) {
        StartDownloadTask mStartDownloadTask = new StartDownloadTask(mListener);
        mStartDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTitle, mRecord, mURL, mUserAgent, mDirType, String.valueOf(mCellular));
    }

    public static Integer[] GetDownloadProgress(long mDownloadID) {
        // Both values stay -1 when no row matches the ID or the query throws. The array is ordered
        // {total, downloaded}.
        int total_size = -1;
        int current_size = -1;

        try {
            DownloadManager mManager = GetDownloadManager();

            //Make the query
            DownloadManager.Query mQuery = new DownloadManager.Query();
            mQuery.setFilterById(mDownloadID);

            Cursor mCursor = mManager.query(mQuery);
            if (mCursor.moveToFirst() && !mCursor.isAfterLast()) {
                total_size = mCursor.getInt(mCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                current_size = mCursor.getInt(mCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            }

            mCursor.close();
        } catch (Exception ex) {
        }

        return new Integer[]{total_size, current_size};
    }

    public static boolean RemoveDownload(String mUniqueCode, String mUniqueValue) {
        boolean mReturn = false;

        try {
            DownloadManager mManager = GetDownloadManager();

            //Make the query
            DownloadManager.Query mQuery = new DownloadManager.Query();
            // An empty query matches every download of any status, so the scan covers failed ones
            // too.
            Cursor mCursor = mManager.query(mQuery);

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    String mResponse = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                    if (mResponse != null) {
                        // trim removes the space padding added at enqueue before the description
                        // is parsed. A description that isn't JSON throws and ends the scan,
                        // returning false.
                        JSONObject mRecord = new JSONObject(mResponse.trim());

                        String mCode = General.GetText(mRecord, mUniqueCode);
                        if (mCode.equals(mUniqueValue)) {
                            // remove reports how many downloads it removed. The method returns
                            // true only when that count is above zero.
                            int mTotalRemoved = mManager.remove(mCursor.getLong(mCursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                            if (mTotalRemoved > 0) {
                                mReturn = true;
                            }

                            // Only the first matching download is removed.
                            break;
                        }
                    }

                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        } catch (Exception ex) {
        }

        return mReturn;
    }

    public static JSONArray GetDownloads(String mUniqueCode) {
        return GetDownloads(mUniqueCode, null, null);
    }

    public static JSONArray GetDownloads(String mUniqueCode, String mFilterCode, String mFilterValue) {
        JSONArray mReturn = new JSONArray();

        try {
            DownloadManager mManager = GetDownloadManager();

            //Make the query
            DownloadManager.Query mQuery = new DownloadManager.Query();
            // Failed downloads are left out of the list.
            mQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL);
            Cursor mCursor = mManager.query(mQuery);

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    String mResponse = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    JSONObject mRecord = null;

                    if (mResponse != null) {
                        mRecord = new JSONObject(mResponse.trim());
                    } else {
                        mCursor.moveToNext();
                        continue;
                    }

                    // This runs a second full query for each row to find the record's local URI.
                    String mFilePath = FileDownloader.GetDownloadedFileURL(mUniqueCode, General.GetText(mRecord, mUniqueCode));

                    // A finished download whose local file is gone is removed from the manager and
                    // not listed.
                    if (mCursor.getInt(mCursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL && !new File(Network.ParseURLCommand(mFilePath)).exists()) {
                        RemoveDownload(mUniqueCode, General.GetText(mRecord, mUniqueCode));
                    } /*If a filter was not specified or the filter code/value found*/ else if (mFilterCode == null || mFilterValue == null || General.GetText(mRecord, mFilterCode).equals(mFilterValue)) {
                        // The parsed record is returned, not the manager's row data.
                        mReturn.put(mRecord);
                    }

                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        } catch (Exception ex) {
        }

        return mReturn;
    }

    public static String GetDownloadedFileURL(String mUniqueCode, String mUniqueValue) {
        String mReturn = null;

        try {
            DownloadManager mManager = GetDownloadManager();

            //Make the query
            DownloadManager.Query mQuery = new DownloadManager.Query();
            // Only finished downloads have a local URI to return.
            mQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor mCursor = mManager.query(mQuery);

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    String mResponse = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                    if (mResponse != null) {
                        JSONObject mRecord = new JSONObject(mResponse.trim());

                        String mCode = General.GetText(mRecord, mUniqueCode);
                        if (mCode.equals(mUniqueValue)) {
                            // This is the manager's local URI for the file, or null when no row
                            // matches.
                            mReturn = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            break;
                        }
                    }

                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        } catch (Exception ex) {
            // Any exception during the scan removes the download matching mUniqueValue.
            RemoveDownload(mUniqueCode, mUniqueValue);
        }

        return mReturn;
    }

    public static ParcelFileDescriptor OpenDownloadedFile(String mUniqueCode, String mUniqueValue) {
        ParcelFileDescriptor mReturn = null;

        try {
            DownloadManager mManager = GetDownloadManager();

            //Make the query
            DownloadManager.Query mQuery = new DownloadManager.Query();
            mQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor mCursor = mManager.query(mQuery);

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    String mResponse = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                    if (mResponse != null) {
                        JSONObject mRecord = new JSONObject(mResponse.trim());

                        String mCode = General.GetText(mRecord, mUniqueCode);
                        if (mCode.equals(mUniqueValue)) {
                            // openDownloadedFile throws FileNotFoundException when the file is
                            // missing. The catch below then removes the stale entry and returns
                            // null.
                            mReturn = mManager.openDownloadedFile(mCursor.getLong(mCursor.getColumnIndex(DownloadManager.COLUMN_ID)));

                            break;
                        }
                    }

                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        } catch (Exception ex) {
            RemoveDownload(mUniqueCode, mUniqueValue);
        }

        return mReturn;
    }

    /**
     * mStatus is a bitmask of DownloadManager statuses. The method returns the ID of the first
     * matching row in that status set, or -1.
     */
    private static long IsStatus(String mUniqueCode, String mUniqueValue, int mStatus) {
        long mReturnID = -1;

        try {
            DownloadManager mManager = GetDownloadManager();

            //Make the query
            DownloadManager.Query mQuery = new DownloadManager.Query();
            mQuery.setFilterByStatus(mStatus);
            Cursor mCursor = mManager.query(mQuery);

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    String mResponse = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                    if (mResponse != null) {
                        JSONObject mRecord = new JSONObject(mResponse.trim());

                        String mCode = General.GetText(mRecord, mUniqueCode);
                        if (mCode.equals(mUniqueValue)) {
                            mReturnID = mCursor.getLong(mCursor.getColumnIndex(DownloadManager.COLUMN_ID));

                            break;
                        }
                    }

                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        } catch (Exception ex) {
        }

        return mReturnID;
    }

    public static long IsDownloading(String mUniqueCode, String mUniqueValue) {
        // Any non-negative result means the download is still queued, running or paused.
        return IsStatus(mUniqueCode, mUniqueValue, DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
    }

    public static long IsDownloaded(String mUniqueCode, String mUniqueValue) {
        return IsStatus(mUniqueCode, mUniqueValue, DownloadManager.STATUS_SUCCESSFUL);
    }

    public static long isDownloadingOrDownloaded(String mUniqueCode, String mUniqueValue) {
        return IsStatus(mUniqueCode, mUniqueValue, DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL);
    }

    public static long IsDownloadFailed(String mUniqueCode, String mUniqueValue) {
        return IsStatus(mUniqueCode, mUniqueValue, DownloadManager.STATUS_FAILED);
    }

    /**
     * Follows 301, 302 and 303 responses by calling itself on the Location header. It returns the
     * URL that answers 200 or 204, and null for any other code or on error.
     */
    private static String GetFinalURLFromRedirects(String mURL) {
        try {
            HttpURLConnection mURLConnection = null;

            mURLConnection = Network.GetURLConnection(mURL);
            int mResponseCode = mURLConnection.getResponseCode();

            if (mResponseCode == HttpURLConnection.HTTP_OK || mResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return mURL;
            } else if (mResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || mResponseCode == HttpURLConnection.HTTP_MOVED_PERM || mResponseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String mRedirectURL = mURLConnection.getHeaderField("Location");
                return GetFinalURLFromRedirects(mRedirectURL);
            }
        } catch (Exception ex) {
        }

        return null;
    }

    public static String GetDownloadSize(String mUniqueCode, String mUniqueValue) {
        String mReturn = "";

        try {
            // Only finished downloads are sized. Others get "".
            long mID = IsDownloaded(mUniqueCode, mUniqueValue);

            if (mID != -1) {
                Integer[] mDownloadProgress = FileDownloader.GetDownloadProgress(mID);
                double mCalculatedSize = 0.0;

                // For example, 12,345,678 bytes gives 12.345678, which is formatted as "12.3MB".
                if (mDownloadProgress[0] > 999999) {
                    mCalculatedSize = mDownloadProgress[0] / (double) 1000000;
                } else if (mDownloadProgress[0] > 99999) {
                    // For example, 250,000 bytes gives 250, which is shown as "250KB".
                    mCalculatedSize = mDownloadProgress[0] / (double) 1000;
                } else {
                    // Smaller sizes show in thousands with a "K" suffix, so 50,000 bytes shows "50K".
                    mCalculatedSize = mDownloadProgress[0] / (double) 1000;
                }

                // "#.#" keeps at most one decimal and drops a trailing ".0". The suffix thresholds
                // repeat the ones above.
                mReturn = String.format("%s%s", new DecimalFormat("#.#").format(mCalculatedSize), (mDownloadProgress[0] > 999999 ? "MB" : (mDownloadProgress[0] > 99999 ? "KB" : "K")));
            }
        } catch (Exception ex) {
        }

        return mReturn;
    }

    private static DownloadManager GetDownloadManager() {
        return (DownloadManager) Preferences.GetContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Runs the redirect lookup and the enqueue off the UI thread, then hands the download ID to
     * the listener.
     */
    private static class StartDownloadTask extends AsyncTask<String, Void, Long> {
        /**
         * Filled in doInBackground. mRecord is read again in onPostExecute.
         */
        String mTitle;
        String mRecord;
        String mURL;
        String mUserAgent;
        String mDirType;
        boolean mCellular;
        private IFileDownloaderListener mListener;

        StartDownloadTask(IFileDownloaderListener mListener) {
            this.mListener = mListener;
        }

        @Override
        protected Long doInBackground(String[] mValue) {
            // Stays 0 when anything fails, including a null final URL that makes the Uri or
            // request step throw.
            long mReturn = 0;
            this.mTitle = mValue[0];
            this.mRecord = mValue[1];
            this.mURL = mValue[2];
            this.mUserAgent = mValue[3];
            this.mDirType = mValue[4];
            // Only the text "true", in any letter case, allows cellular networks.
            this.mCellular = Boolean.parseBoolean(mValue[5]);

            try {
                String mFinalURL = FileDownloader.GetFinalURLFromRedirects(mURL);
                Uri mUri = Uri.parse(mFinalURL);
                DownloadManager.Request mDManagerRequest = new DownloadManager.Request(mUri);
                mDManagerRequest.addRequestHeader("User-Agent", mUserAgent);
                mDManagerRequest.setTitle(mTitle);
                // The description carries the JSON record that every lookup parses back. The
                // padding is stripped by trim when it is read.
                mDManagerRequest.setDescription(General.PadLeft(mRecord, 150, ' '));
                // The file goes under the app's external files directory in the mDirType folder,
                // named after the last path segment of the final URL.
                mDManagerRequest.setDestinationInExternalFilesDir(Preferences.GetContext(), mDirType, mUri.getLastPathSegment());

                if (!mCellular) {
                    // Without cellular permission, the download may run only over Wi-Fi.
                    mDManagerRequest.setAllowedNetworkTypes((DownloadManager.Request.NETWORK_WIFI));
                }

                // enqueue returns the new download's ID.
                mReturn = FileDownloader.GetDownloadManager().enqueue(mDManagerRequest);
            } catch (Exception ex) {
            }

            return mReturn;
        }

        @Override
        protected void onPostExecute(Long mDownloadID) {
            // Runs on the UI thread after doInBackground, with the ID it returned.
            if (mListener != null) {
                // Passes back the JSON record string given to StartDownload, not a single field.
                mListener.startDownloadResult((mDownloadID == null ? 0 : mDownloadID), mRecord);
            }
        }
    }

}
