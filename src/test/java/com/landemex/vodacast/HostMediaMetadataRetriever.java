package com.landemex.vodacast;

import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host's media reader: Robolectric's MediaMetadataRetriever reads nothing from a file or URL. Here it reads the
 * 44-byte header of a WAV file (the local server's media and the bundled bumpers), and the duration follows from its
 * data size and byte rate. A test names it in @Config(shadows = HostMediaMetadataRetriever.class).
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever
{
    /**
     * One header per retriever; its position counts the bytes read, so fewer than 44 means no
     * duration.
     */
    private final ByteBuffer mHeader = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers)
    {
        try (InputStream in = new URL(uri).openStream())
        {
            // At the end of the stream readNBytes returns fewer than 44 bytes, which leaves the
            // position short.
            mHeader.put(in.readNBytes(44));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length)
    {
        try
        {
            // A positional read leaves the channel's position alone and moves only the buffer's.
            new FileInputStream(fd).getChannel().read(mHeader, offset);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode)
    {
        // Only the duration is known; any other key gives null.
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || mHeader.position() < 44)
            return null;
        // Unsigned data size at byte 40 over the byte rate at byte 28, e.g. 352800 * 1000 / 176400
        // = 2000 ms; a byte rate of 0 throws ArithmeticException.
        return String.valueOf((mHeader.getInt(40) & 0xffffffffL) * 1000 / mHeader.getInt(28));
    }
}
