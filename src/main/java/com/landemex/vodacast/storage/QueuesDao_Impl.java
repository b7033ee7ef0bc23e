/*
 * Keeps queue membership as (type, id) rows in the queues table and reads it back for callers.
 * Writes run through the insert and delete adapters or a reused DELETE-by-type statement, each
 * inside a transaction on the shared RoomDatabase. Reads bind their arguments to a pooled query
 * and walk a cursor. getQueuedEpisodes joins the type-0 rows with episodes to return episode JSON
 * in queue order, and getQueuedLive returns a LiveData that reruns its query when the queues table
 * changes.
 */
package com.landemex.vodacast.storage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class QueuesDao_Impl implements QueuesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Queue> __insertionAdapterOfQueue;

  private final EntityDeletionOrUpdateAdapter<Queue> __deletionAdapterOfQueue;

  /**
   * One compiled DELETE-by-type statement reused across calls: acquire hands it out, and release
   * must give it back before the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public QueuesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQueue = new EntityInsertionAdapter<Queue>(__db) {
      @Override
      public String createQuery() {
        // An episode already in the queue keeps its row and rowid, so it keeps its place.
        return "INSERT OR IGNORE INTO `queues` (`type`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Queue value) {
        stmt.bindLong(1, value.type);
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
      }
    };
    // Deletes by the full (type, id) pair, so removing an episode from one queue type leaves its
    // rows in other types.
    this.__deletionAdapterOfQueue = new EntityDeletionOrUpdateAdapter<Queue>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `queues` WHERE `type` = ? AND `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Queue value) {
        stmt.bindLong(1, value.type);
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM queues WHERE type = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(List<Queue> queues) {
    __db.assertNotSuspendingTransaction();
    // All rows go in within one transaction, in list order, so the rowids follow the list.
    __db.beginTransaction();
    try {
      // Pairs already stored, or repeated within the list, are skipped without error, and nothing
      // reports how many rows went in.
      __insertionAdapterOfQueue.insert(queues);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(Queue queue) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns -1 when the episode was already queued.
      long _result = __insertionAdapterOfQueue.insertAndReturnId(queue);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Queue queue) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // 1 when the pair was queued, 0 when it was not.
      _total +=__deletionAdapterOfQueue.handle(queue);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(int type) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens and is released in finally
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      // The number of rows removed: a queue of this type with 3 entries gives 3, and an empty one
      // gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<JSONObject> getQueuedEpisodes() {
    // Type 0 is fixed in the SQL, so rows of any other queue type never come back from here,
    // whatever their order.
    final String _sql = "SELECT e.episode_json FROM episodes AS e, queues AS q WHERE q.type = 0 AND q.id = e.episode_id ORDER BY q.rowid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<JSONObject> _result = new ArrayList<JSONObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JSONObject _item;
        final String _tmp;
        _tmp = _cursor.getString(0);
        _item = Converters.fromStringToJSONObject(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean getQueued(int type, String id) {
    final String _sql = "SELECT CASE WHEN q.id IS NULL THEN 0 ELSE 1 END FROM queues AS q WHERE q.type = ? AND q.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    // A null id binds NULL, which matches no row, so the answer is false.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // No matching row means not queued.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Boolean> getQueuedLive(int type, String id) {
    final String _sql = "SELECT CASE WHEN q.id IS NULL THEN 0 ELSE 1 END FROM queues AS q WHERE q.type = ? AND q.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // createLiveData watches the queues table, and while the LiveData is observed, each change
    // there reruns the Callable and posts its result; false means the query need not run inside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"queues"}, false, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // Every rerun uses the same bound statement, so it is not released after this query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            // No matching row yields null rather than false, unlike getQueued.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when the Callable is finalized, because it must stay bound
      // for as long as the LiveData can rerun it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
