package com.landemex.vodacast.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * The type and id pair is the key, so an episode is in a queue at most once. The queue order is
 * the rowid order, which is the insertion order.
 */
@Entity(tableName = "queues", primaryKeys = {"type", "id"})
public class Queue {

    // getQueuedEpisodes reads only type 0. The type forms the key together with id.
    @NonNull
    @ColumnInfo(name = "type")
    public int type;
    @NonNull
    @ColumnInfo(name = "id")
    public String id;

    // The id is part of the primary key, so it must not be null.
    public Queue(int type, @NonNull String id) {
        this.type = type;
        this.id = id;
    }

}
