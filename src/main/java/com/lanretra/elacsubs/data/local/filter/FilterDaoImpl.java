/*
 * Implements FilterDao on a RoomDatabase through three prepared statements built once in the
 * constructor: an INSERT OR REPLACE, an UPDATE keyed by uid, and a DELETE of every row. insert and
 * update each run their whole list inside one transaction. getByDeviceId reads rows through a
 * pooled query and rebuilds Filter objects from them. The column order in the SQL text must match
 * the bind indices and the reading code, or values land in the wrong fields.
 */
package com.lanretra.elacsubs.data.local.filter;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FilterDaoImpl implements FilterDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfFilter;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfFilter;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FilterDaoImpl(RoomDatabase database) {
        this.__db = database;
        // Parameters 1–7 follow the INSERT column list in order. With OR REPLACE, a row that
        // clashes with an existing one on a unique key replaces it instead of failing.
        this.__insertionAdapterOfFilter = new EntityInsertionAdapter<Filter>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Filter`(`uid`,`deviceId`,`index`,`type`,`frequency`,`quality`,`gain`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Filter value) {
                if (value.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUid());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceId());
                }
                stmt.bindLong(3, value.getIndex());
                stmt.bindLong(4, value.getType());
                stmt.bindLong(5, value.getFrequency());
                stmt.bindDouble(6, value.getQuality());
                stmt.bindDouble(7, value.getGain());
            }
        };
        // UPDATE OR ABORT stops the statement on a constraint conflict. Parameter 8 is the WHERE
        // uid, so the row is found by the filter's own uid, and binding that uid again as
        // parameter 1 leaves it unchanged.
        this.__updateAdapterOfFilter = new EntityDeletionOrUpdateAdapter<Filter>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Filter` SET `uid` = ?,`deviceId` = ?,`index` = ?,`type` = ?,`frequency` = ?,`quality` = ?,`gain` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Filter value) {
                if (value.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUid());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceId());
                }
                stmt.bindLong(3, value.getIndex());
                stmt.bindLong(4, value.getType());
                stmt.bindLong(5, value.getFrequency());
                stmt.bindDouble(6, value.getQuality());
                stmt.bindDouble(7, value.getGain());
                if (value.getUid() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUid());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Filter";
            }
        };
    }

    @Override
    public void insert(List<Filter> filters) {
        // One transaction covers the whole list: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of this call.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfFilter.insert(filters);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(List<Filter> filters) {
        this.__db.beginTransaction();
        try {
            // Runs the UPDATE once per filter; a filter whose uid matches no row changes nothing
            // and raises no error.
            this.__updateAdapterOfFilter.handleMultiple(filters);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Filter> getByDeviceId(String deviceId) {
        // The query object comes from a shared pool, sized for one argument, and must be released
        // after use.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Filter where deviceId = ?", 1);
        // With a null deviceId the WHERE compares against NULL, which SQL never treats as equal,
        // so the result is an empty list.
        if (deviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, deviceId);
        }
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up once before the loop; a missing column throws
            // IllegalArgumentException.
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
            int _cursorIndexOfGain = _cursor.getColumnIndexOrThrow("gain");
            // Sized by the row count; no rows give an empty list, never null.
            List<Filter> _result = new ArrayList<Filter>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                String _tmpDeviceId;
                _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                int _tmpIndex;
                _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
                int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                double _tmpQuality;
                _tmpQuality = _cursor.getDouble(_cursorIndexOfQuality);
                double _tmpGain;
                _tmpGain = _cursor.getDouble(_cursorIndexOfGain);
                // The stored uid is passed through so the reloaded filter keeps its identity; the
                // constructor rebuilds the coefficients, which are not stored in the table.
                Filter _item = new Filter(_tmpIndex, _tmpType, _tmpFrequency, _tmpQuality, _tmpGain, _tmpDeviceId, _tmpUid);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even when reading throws, so the cursor is always closed and the query returned
            // to the pool.
            _cursor.close();
            _statement.release();
        }
    }
}
