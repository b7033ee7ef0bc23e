package com.landemex.vodacast.storage;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(
        tableName = "library_settings"
)
public class LibrarySettings {

    @ColumnInfo(name="id")
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "playback_speed")
    public float playbackSpeed;

    @ColumnInfo(name = "download_cellular")
    public boolean downloadCellular;

}
