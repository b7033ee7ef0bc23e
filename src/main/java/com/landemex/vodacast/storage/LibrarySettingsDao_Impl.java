/*
 * Implements LibrarySettingsDao over a RoomDatabase. The constructor builds reusable insert and
 * delete adapters that bind entity fields to SQL parameters, and each write method runs one of
 * them inside a transaction. Reads bind the id into a pooled query and copy cursor columns back
 * onto a LibrarySettings. The live playback-speed query is handed to the database's invalidation
 * tracker, which runs it again whenever library_settings changes.
 */
package com.landemex.vodacast.storage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

public final class LibrarySettingsDao_Impl implements LibrarySettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LibrarySettings> __insertionAdapterOfLibrarySettings;

  private final EntityDeletionOrUpdateAdapter<LibrarySettings> __deletionAdapterOfLibrarySettings;

  public LibrarySettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLibrarySettings = new EntityInsertionAdapter<LibrarySettings>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns a fresh key: a new LibrarySettings
        // with id 0 becomes a new row, while id 5 replaces the row with id 5.
        return "INSERT OR REPLACE INTO `library_settings` (`id`,`playback_speed`,`download_cellular`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LibrarySettings value) {
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.playbackSpeed);
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; get reads it back as
        // true for any non-zero value.
        _tmp = value.downloadCellular ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__deletionAdapterOfLibrarySettings = new EntityDeletionOrUpdateAdapter<LibrarySettings>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `library_settings` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LibrarySettings value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public long insert(LibrarySettings librarySettings) {
    __db.assertNotSuspendingTransaction();
    // The transaction is marked successful only after the insert returns; if the insert throws,
    // endTransaction in finally rolls it back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfLibrarySettings.insertAndReturnId(librarySettings);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(LibrarySettings librarySettings) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, 0 when no row has this id.
      _total +=__deletionAdapterOfLibrarySettings.handle(librarySettings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LibrarySettings get(int id) {
    final String _sql = "SELECT * FROM library_settings WHERE id = ?";
    // Borrows a pooled query with one argument slot; release in the finally block returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPlaybackSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_speed");
      final int _cursorIndexOfDownloadCellular = CursorUtil.getColumnIndexOrThrow(_cursor, "download_cellular");
      final LibrarySettings _result;
      // Only the first row is read; the id is the primary key, so at most one row matches, and no
      // match yields null.
      if(_cursor.moveToFirst()) {
        _result = new LibrarySettings();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.playbackSpeed = _cursor.getFloat(_cursorIndexOfPlaybackSpeed);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDownloadCellular);
        _result.downloadCellular = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Float> getPlaybackSpeedLive(int id) {
    final String _sql = "SELECT playback_speed FROM library_settings WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The table list tells the invalidation tracker which changes trigger a new query; false means
    // the callable runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"library_settings"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          // A missing row and a NULL column both reach observers as null.
          if(_cursor.moveToFirst()) {
            final Float _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getFloat(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
