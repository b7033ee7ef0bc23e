package com.miravo.clip.utility.remote.model.downloader.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Told when an image is in the cache (uri of the cached file), and asked whether it may be set on
 * the view.
 */
public interface IImageDownloaderCallback {
    void onImageCached(Uri uri, Bitmap image);

    /**
     * Returning false leaves the view as it is; the image stays cached.
     */
    boolean onShouldImageBeShown(ImageView imageView, Bitmap image);
}
