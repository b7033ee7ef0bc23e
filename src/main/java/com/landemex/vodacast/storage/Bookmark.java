/*
 * Maps one row of the bookmarks table: a type code saying whether id names an episode or a
 * podcast, and that id.
 */
package com.landemex.vodacast.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "bookmarks", primaryKeys = {"type", "id"})
public class Bookmark {

    // BookmarksDao hard-codes 0 and 1 in its queries, so these values must stay in step with it.
    public static final int BOOKMARK_TYPE_EPISODE = 0;
    public static final int BOOKMARK_TYPE_PODCAST = 1;

    @NonNull
    @ColumnInfo(name = "type")
    public int type;
    @NonNull
    @ColumnInfo(name = "id")
    public String id;

    public Bookmark(int type, @NonNull String id) {
        this.type = type;
        this.id = id;
    }

}
