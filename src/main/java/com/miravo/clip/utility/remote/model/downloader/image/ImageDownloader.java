package com.miravo.clip.utility.remote.model.downloader.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps each image as a file named after its url in the shared or the private image cache
 * directory, fetches it only when that file is missing, and sets the decoded bitmap on the view
 * on the main thread.
 */
public class ImageDownloader implements IImageDownloader {

    /**
     * Read only when download is called, so tasks already running keep the directory they were
     * given.
     */
    private boolean mUsePrivateCache = false;

    /**
     * The url each view was last given, so that a view recycled for another url does not get a late
     * image. Used on the main thread only.
     */
    private final Map<ImageView, String> mViewURLs = new WeakHashMap<>();

    public ImageDownloader() { }

    @Override
    public void usePrivateCache(boolean usePrivateCache) {
        mUsePrivateCache = usePrivateCache;
    }

    @Override
    public void download(String url, int width, int height, ImageView imageView, Drawable placeholder, IImageDownloaderCallback callback) {
        if (imageView != null) {
            // Recorded before the early return, so a later call for the same view always overrides
            // the url of an earlier call that is still running.
            mViewURLs.put(imageView, url);
            if (placeholder != null) imageView.setImageDrawable(placeholder);
        }

        File directory = (mUsePrivateCache ? Preferences.GetPrivateImageCacheDirectory() : Preferences.GetSharedImageCacheDirectory());
        // An empty url or no cache directory leaves only the placeholder. No task starts, and the
        // callback is never called.
        if (TextUtils.isEmpty(url) || directory == null) return;

        // THREAD_POOL_EXECUTOR lets several images load at once instead of queueing on AsyncTask's
        // serial default executor.
        new ImageTask(this, url, width, height, new File(directory, GetCacheFilename(url)), imageView, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The directories come from Preferences; the context is the one the caller holds.
     */
    public static void trimPrivateCache(Context context, long maxAge) {
        TrimCache(Preferences.GetPrivateImageCacheDirectory(), maxAge);
    }

    public static void trimSharedCache(Context context, long maxAge) {
        TrimCache(Preferences.GetSharedImageCacheDirectory(), maxAge);
    }

    public static Bitmap decodeSampledBitmapFromStream(URL url, int reqWidth, int reqHeight) throws IOException {
        // The stream is read once into memory, so the bounds and the image are decoded from the
        // same bytes.
        byte[] data;
        try (InputStream inputStream = url.openStream()) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            data = outputStream.toByteArray();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static Bitmap DecodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The file is opened twice because the bounds pass consumes the stream.
        try (InputStream inputStream = new FileInputStream(file)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        }

        options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try (InputStream inputStream = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
    }

    /**
     * The largest power of two that keeps both sides at least the requested size; 1 when a
     * requested side is -1 (no resizing) or resizing is off.
     */
    private static int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (Preferences.RESIZE_IMAGES_ENABLED && reqWidth > 0 && reqHeight > 0) {
            // Example: a 1000×800 image at 200×200 goes to 2 (500×400), then to 4 (250×200), and
            // stops before 8 (125 < 200). The result is 4.
            while ((options.outWidth / (inSampleSize * 2)) >= reqWidth &&
                    (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static void TrimCache(File directory, long maxAge) {
        if (directory == null) return;

        File[] files = directory.listFiles();
        if (files == null) return;

        // maxAge is in milliseconds. Files last modified before now minus maxAge are deleted;
        // subdirectories are left alone.
        long oldest = System.currentTimeMillis() - maxAge;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest && !file.delete()) {
                General.Log.d("Could not delete " + file.getPath());
            }
        }
    }

    private static String GetCacheFilename(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            // MD5 of the UTF-8 url as 32 hex characters gives a fixed-length name that is valid
            // whatever characters the url has.
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Reached only if MD5 or UTF-8 is unavailable: 8 hex characters of the url's hashCode.
            return String.format("%08x", url.hashCode());
        }
    }

    /**
     * Fetches the file unless it is cached, decodes it in the background and hands the bitmap over
     * on the main thread.
     */
    private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageDownloader mDownloader;
        private final String mURL;
        private final int mWidth;
        private final int mHeight;
        private final File mFile;
        private final ImageView mImageView;
        private final IImageDownloaderCallback mCallback;

        ImageTask(ImageDownloader downloader, String url, int width, int height, File file, ImageView imageView, IImageDownloaderCallback callback) {
            mDownloader = downloader;
            mURL = url;
            mWidth = width;
            mHeight = height;
            mFile = file;
            mImageView = imageView;
            mCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;

            try {
                // The exists check and the fetch are not atomic. Two tasks for the same url may
                // both fetch, each to its own temp file.
                if (!mFile.exists()) fetch();

                bitmap = DecodeSampledBitmapFromFile(mFile, mWidth, mHeight);
                // What does not decode is not kept, so the next call fetches it again.
                if (bitmap == null && !mFile.delete()) General.Log.d("Could not delete " + mFile.getPath());
            } catch (Exception e) {
                General.Log.d(e.toString());
            }

            return bitmap;
        }

        /**
         * Writes to a temporary file first and renames it, so that a concurrent call for the same
         * url never reads a half-written image.
         */
        private void fetch() throws Exception {
            // A unique name in the same directory, so the rename stays within one file system.
            File tempFile = File.createTempFile(mFile.getName(), ".tmp", mFile.getParentFile());
            HttpURLConnection connection = Network.GetURLConnection(mURL);
            try {
                try (InputStream inputStream = connection.getInputStream(); OutputStream outputStream = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                }
                // If the rename fails, the decode below finds no file and throws, and the task
                // returns null.
                if (!tempFile.renameTo(mFile)) General.Log.d("Could not rename " + tempFile.getPath());
            } finally {
                connection.disconnect();
                // Left over only when the fetch or the rename failed.
                tempFile.delete();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed load calls neither callback method and keeps the placeholder.
            if (bitmap == null) return;

            // Called even when the view is not updated, so a caller without a view still learns
            // the cached file.
            if (mCallback != null) mCallback.onImageCached(Uri.fromFile(mFile), bitmap);

            if (mImageView != null &&
                    mURL.equals(mDownloader.mViewURLs.get(mImageView)) &&
                    (mCallback == null || mCallback.onShouldImageBeShown(mImageView, bitmap))) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
