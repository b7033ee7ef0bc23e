package com.miravo.clip.utility.remote.model.downloader.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Downloads an image into the shared or private image cache and shows it on a view. A width or
 * height of -1 keeps the image's own size; a null view only fills the cache.
 */
public interface IImageDownloader {
    /**
     * Read when download is called, so it affects only later calls.
     */
    void usePrivateCache(boolean usePrivateCache);

    void download(String url, int width, int height, ImageView imageView, Drawable placeholder, IImageDownloaderCallback callback);
}
