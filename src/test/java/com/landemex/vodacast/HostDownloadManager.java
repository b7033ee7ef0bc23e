package com.landemex.vodacast;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's DownloadManager where Robolectric's shadow, the host's, falls short of it: the shadow's
 * query ignores the status filter, its cursor throws on isAfterLast, a new request has no status, and the first id is
 * 0 where the provider's row ids start at 1. A test uses it
 * with @Config(shadows = HostDownloadManager.class). The download itself stays the host's part: a test fetches the
 * file to the request's destination, sets the request's status and sends DownloadManager.ACTION_DOWNLOAD_COMPLETE.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager
{
    /**
     * The cursor's columns in this order; query fills them by index: 0 id, 1 status, 2 to 5 text,
     * 6 and 7 sizes.
     */
    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR };

    /** A new download gets a row id from 1 up and waits to be run, as on a device. */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request)
    {
        // The shadow's private static field is read by name; only a counter still below 0 is
        // reset, so later ids keep counting up.
        if (ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter") < 0)
            ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        long id = super.enqueue(request);
        // Set after super.enqueue, on the request the shadow now holds.
        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    /** The shadow's rows, filtered by the query's status flags, in a cursor with every move a device's has. */
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query)
    {
        // Null when the query sets no status filter; then every row is kept.
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // The shadow's cursor is closed once copied, so the result holds its own rows.
        try (Cursor all = super.query(query))
        {
            for (boolean row = all.moveToFirst(); row; row = all.moveToNext())
            {
                int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Status values are single bits, so a filter of SUCCESSFUL | FAILED (8 | 16 = 24)
                // keeps a row with status 8.
                if (statusFlags == null || (status & statusFlags) != 0)
                {
                    Object[] values = new Object[COLUMNS.length];
                    values[0] = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
                    values[1] = status;
                    // Title, description, URI and local URI, read as text.
                    for (int i = 2; i < 6; i++)
                        values[i] = all.getString(all.getColumnIndex(COLUMNS[i]));
                    values[6] = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    values[7] = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    result.addRow(values);
                }
            }
        }
        return result;
    }
}
