/*
 * Drives the shared image manager from Preferences against the local BackendServer, whose media
 * host draws a solid square PNG of the colour and size named in the path. The tests sleep briefly
 * and idle Robolectric's main looper between checks, so anything posted to the main thread runs
 * and can set a view's drawable. Native graphics mode gives real bitmaps, so their width and
 * pixels can be read.
 */
package com.miravo.clip.utility.remote.model.downloader.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.miravo.clip.utility.Preferences;

import localserver.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
    // The server draws a solid square of the colour and size in the path (a podcast's thumbnail).
    private static final String THUMBNAIL_URL = "https://media.podcasts.example/images/4caf50/160.png";
    private static final String OTHER_URL = "https://media.podcasts.example/images/ff0000/8.png";

    @Before
    public void setUp() {
        // start() returns at once when the server is already running, so calling it before every
        // test costs nothing.
        BackendServer.start();
    }

    @Test
    public void thumbnailIsShownAndTheSecondDownloadComesFromTheCache() throws Exception {
        ImageView first = new ImageView(Preferences.GetContext());
        Preferences.GetSharedImageManager().download(THUMBNAIL_URL, -1, -1, first, null, null);
        Bitmap shown = waitForBitmap(first);
        assertEquals(160, shown.getWidth());
        // The centre pixel of the 160-pixel square, (80, 80), must be 0x4caf50, the colour in
        // THUMBNAIL_URL's path.
        assertEquals(Color.rgb(0x4c, 0xaf, 0x50), shown.getPixel(80, 80));

        // The one cached file is replaced by another image: a second download that shows it did not
        // go to the network.
        File[] cached = Preferences.GetSharedImageCacheDirectory().listFiles();
        // With exactly one file cached after one download, that file is THUMBNAIL_URL's, so
        // overwriting it with OTHER_URL's 8-pixel PNG, fetched straight from the server, changes
        // what a cache hit shows.
        assertEquals(1, cached.length);
        try (InputStream in = new URL(OTHER_URL).openStream(); OutputStream out = new FileOutputStream(cached[0])) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }

        ImageView second = new ImageView(Preferences.GetContext());
        Preferences.GetSharedImageManager().download(THUMBNAIL_URL, -1, -1, second, null, null);
        // A width of 8, not 160, shows that the second download read the overwritten file instead
        // of fetching THUMBNAIL_URL again.
        assertEquals(8, waitForBitmap(second).getWidth());
    }

    @Test
    public void lateOrRefusedImagesAreNotShown() throws Exception {
        final ImageView recycled = new ImageView(Preferences.GetContext());
        final ImageView refused = new ImageView(Preferences.GetContext());
        final List<Uri> cached = new ArrayList<>();
        IImageDownloaderCallback callback = new IImageDownloaderCallback() {
            @Override public void onImageCached(Uri uri, Bitmap image) { cached.add(uri); }
            @Override public boolean onShouldImageBeShown(ImageView imageView, Bitmap image) { return imageView != refused; }
        };

        // A view bound again (here to an empty url, which fetches nothing) before its image arrives
        // does not get it; nor does a view the callback refuses.
        Preferences.GetSharedImageManager().download(THUMBNAIL_URL, -1, -1, recycled, null, callback);
        Preferences.GetSharedImageManager().download("", -1, -1, recycled, null, null);
        Preferences.GetSharedImageManager().download(OTHER_URL, -1, -1, refused, null, callback);

        // Polls up to 600 times at 50 ms, about 30 seconds, and stops early once both real
        // downloads have reported a cached Uri.
        for (int i = 0; i < 600 && cached.size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, cached.size());
        // Whichever download finished first, its Uri must be the path of a file on disk.
        assertTrue(new File(cached.get(0).getPath()).isFile());
        assertNull(recycled.getDrawable());
        assertNull(refused.getDrawable());
    }

    private static Bitmap waitForBitmap(ImageView view) throws InterruptedException {
        // If the view still has no drawable after about 30 seconds, assertNotNull fails the test
        // instead of the cast below meeting null.
        for (int i = 0; i < 600 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
