/*
 * Maps Effect objects to rows of the effects table and back through a RoomDatabase. The
 * constructor builds three statement adapters, for insert-or-replace, delete by id and update by
 * id, which the write methods run. Each write sits in its own transaction that is marked
 * successful only after the statement returns, so an exception ends it without committing. Reads
 * bind an id or device id into a pooled RoomSQLiteQuery, walk the Cursor and copy its twelve
 * columns into new Effect objects, turning the two 0/1 integer columns back into booleans.
 * observeEffectsFor wraps the device query in an RxJava Flowable that reruns whenever the effects
 * table changes.
 */
package com.daltanor.chromaconfigurator.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.database.Cursor;

import com.daltanor.chromaconfigurator.db.model.Effect;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the abstract queries of EffectDao; delete(long) keeps the superclass body and only
 * wraps it in a transaction.
 */
public class RoomEffectDao extends EffectDao {
    /**
     * Database that every statement and query runs against; its beginTransaction and
     * endTransaction calls bracket each write below.
     */
    private final RoomDatabase __db;
    /**
     * Compiles the insert statement and binds an Effect's fields to it for insertRaw; the delete
     * and update adapters below do the same for their statements.
     */
    private final EntityInsertionAdapter __insertionAdapterOfEffect;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEffect;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfEffect;
    public RoomEffectDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEffect = new EntityInsertionAdapter<Effect>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a row whose key already exists instead of failing.
                // nullif(?, 0) turns an id of 0 into NULL, so a new Effect never binds the key 0,
                // while an Effect with id 7 is bound as 7 and replaces any row 7.
                return "INSERT OR REPLACE INTO `effects`(`id`,`device_id`,`created_at`,`scope`,`enabled`,`brightness`,`effect`,`primary_color`,`secondary_color`,`secondary_color_muted`,`direction`,`duration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Effect value) {
                // Binding positions must follow the column list in createQuery: position 1 is id
                // and position 12 is duration.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.deviceId);
                stmt.bindLong(3, value.createdAt);
                stmt.bindLong(4, value.scope);
                final int _tmp;
                // SQLite has no boolean type, so enabled is stored as 1 or 0; the read methods
                // turn any nonzero value back into true.
                _tmp = value.enabled ? 1 : 0;
                stmt.bindLong(5, _tmp);
                stmt.bindLong(6, value.brightness);
                stmt.bindLong(7, value.effect);
                stmt.bindLong(8, value.primaryColor);
                stmt.bindLong(9, value.secondaryColor);
                final int _tmp_1;
                _tmp_1 = value.secondaryColorMuted ? 1 : 0;
                stmt.bindLong(10, _tmp_1);
                stmt.bindLong(11, value.direction);
                stmt.bindLong(12, value.duration);
            }
        };
        this.__deletionAdapterOfEffect = new EntityDeletionOrUpdateAdapter<Effect>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched on id alone; every other field of the passed Effect is ignored.
                return "DELETE FROM `effects` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Effect value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfEffect = new EntityDeletionOrUpdateAdapter<Effect>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT undoes just this statement on a constraint conflict and throws,
                // so update never reaches setTransactionSuccessful. The first id = ? rewrites the
                // key with the same value, and the trailing WHERE id = ? picks the row.
                return "UPDATE OR ABORT `effects` SET `id` = ?,`device_id` = ?,`created_at` = ?,`scope` = ?,`enabled` = ?,`brightness` = ?,`effect` = ?,`primary_color` = ?,`secondary_color` = ?,`secondary_color_muted` = ?,`direction` = ?,`duration` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Effect value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.deviceId);
                stmt.bindLong(3, value.createdAt);
                stmt.bindLong(4, value.scope);
                final int _tmp;
                _tmp = value.enabled ? 1 : 0;
                stmt.bindLong(5, _tmp);
                stmt.bindLong(6, value.brightness);
                stmt.bindLong(7, value.effect);
                stmt.bindLong(8, value.primaryColor);
                stmt.bindLong(9, value.secondaryColor);
                final int _tmp_1;
                _tmp_1 = value.secondaryColorMuted ? 1 : 0;
                stmt.bindLong(10, _tmp_1);
                stmt.bindLong(11, value.direction);
                stmt.bindLong(12, value.duration);
                // Binding 13 is the WHERE key and takes the same id as binding 1, so an update
                // cannot move a row to another id.
                stmt.bindLong(13, value.id);
            }
        };
    }

    @Override
    long insertRaw(final Effect effect) {
        this.__db.beginTransaction();
        try {
            final long _result = this.__insertionAdapterOfEffect.insertAndReturnId(effect);
            // If insertAndReturnId throws, this line is skipped and endTransaction in the finally
            // block ends the transaction without committing.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int deleteEffects(final Effect... effects) {
        int _total = 0;
        this.__db.beginTransaction();
        try {
            _total += this.__deletionAdapterOfEffect.handleMultiple(effects);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(final Effect effect) {
        int _total = 0;
        this.__db.beginTransaction();
        try {
            _total += this.__updateAdapterOfEffect.handle(effect);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(final long id) {
        this.__db.beginTransaction();
        try {
            // The superclass body runs inside this transaction, so whatever it writes commits
            // together, or not at all if it throws.
            final int _result = super.delete(id);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public Effect getById(final long id) {
        final String _sql = "SELECT * FROM effects WHERE id=?";
        // acquire takes a query object from Room's shared pool, sized for one argument; it must go
        // back through release, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up by name once, before any row is read, and
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
            final int _cursorIndexOfScope = _cursor.getColumnIndexOrThrow("scope");
            final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
            final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
            final int _cursorIndexOfEffect = _cursor.getColumnIndexOrThrow("effect");
            final int _cursorIndexOfPrimaryColor = _cursor.getColumnIndexOrThrow("primary_color");
            final int _cursorIndexOfSecondaryColor = _cursor.getColumnIndexOrThrow("secondary_color");
            final int _cursorIndexOfSecondaryColorMuted = _cursor.getColumnIndexOrThrow("secondary_color_muted");
            final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            final Effect _result;
            // Only the first matching row is read; when nothing matches the method returns null
            // rather than throwing.
            if(_cursor.moveToFirst()) {
                _result = new Effect();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _result.scope = _cursor.getInt(_cursorIndexOfScope);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfEnabled);
                _result.enabled = _tmp != 0;
                _result.brightness = _cursor.getInt(_cursorIndexOfBrightness);
                _result.effect = _cursor.getInt(_cursorIndexOfEffect);
                _result.primaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
                _result.secondaryColor = _cursor.getInt(_cursorIndexOfSecondaryColor);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSecondaryColorMuted);
                _result.secondaryColorMuted = _tmp_1 != 0;
                _result.direction = _cursor.getInt(_cursorIndexOfDirection);
                _result.duration = _cursor.getInt(_cursorIndexOfDuration);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and then releasing the statement in finally returns both even
            // when reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Effect> getEffectsFor(final long deviceId) {
        final String _sql = "SELECT * FROM effects WHERE device_id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, deviceId);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
            final int _cursorIndexOfScope = _cursor.getColumnIndexOrThrow("scope");
            final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
            final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
            final int _cursorIndexOfEffect = _cursor.getColumnIndexOrThrow("effect");
            final int _cursorIndexOfPrimaryColor = _cursor.getColumnIndexOrThrow("primary_color");
            final int _cursorIndexOfSecondaryColor = _cursor.getColumnIndexOrThrow("secondary_color");
            final int _cursorIndexOfSecondaryColorMuted = _cursor.getColumnIndexOrThrow("secondary_color_muted");
            final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            // getCount sizes the list up front, so three matching rows give a capacity of 3.
            final List<Effect> _result = new ArrayList<Effect>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Effect _item;
                _item = new Effect();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _item.scope = _cursor.getInt(_cursorIndexOfScope);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfEnabled);
                _item.enabled = _tmp != 0;
                _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
                _item.effect = _cursor.getInt(_cursorIndexOfEffect);
                _item.primaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
                _item.secondaryColor = _cursor.getInt(_cursorIndexOfSecondaryColor);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSecondaryColorMuted);
                _item.secondaryColorMuted = _tmp_1 != 0;
                _item.direction = _cursor.getInt(_cursorIndexOfDirection);
                _item.duration = _cursor.getInt(_cursorIndexOfDuration);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Flowable<List<Effect>> observeEffectsFor(final long deviceId) {
        final String _sql = "SELECT * FROM effects WHERE device_id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, deviceId);
        // The table array names what Room watches: each committed write to effects makes the
        // Flowable run call() again and emit a fresh list.
        return RxRoom.createFlowable(this.__db, new String[]{"effects"}, new Callable<List<Effect>>() {
            // The query is shared by every emission, so it is only released once the callable is collected.
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<Effect> call() throws Exception {
                // Each emission opens its own cursor over the same bound statement; only the
                // cursor is closed here, because later emissions reuse the statement.
                final Cursor _cursor = RoomEffectDao.this.__db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                    final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
                    final int _cursorIndexOfScope = _cursor.getColumnIndexOrThrow("scope");
                    final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
                    final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
                    final int _cursorIndexOfEffect = _cursor.getColumnIndexOrThrow("effect");
                    final int _cursorIndexOfPrimaryColor = _cursor.getColumnIndexOrThrow("primary_color");
                    final int _cursorIndexOfSecondaryColor = _cursor.getColumnIndexOrThrow("secondary_color");
                    final int _cursorIndexOfSecondaryColorMuted = _cursor.getColumnIndexOrThrow("secondary_color_muted");
                    final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
                    final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
                    final List<Effect> _result = new ArrayList<Effect>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Effect _item;
                        _item = new Effect();
                        _item.id = _cursor.getLong(_cursorIndexOfId);
                        _item.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _item.scope = _cursor.getInt(_cursorIndexOfScope);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
                        _item.enabled = _tmp != 0;
                        _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
                        _item.effect = _cursor.getInt(_cursorIndexOfEffect);
                        _item.primaryColor = _cursor.getInt(_cursorIndexOfPrimaryColor);
                        _item.secondaryColor = _cursor.getInt(_cursorIndexOfSecondaryColor);
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfSecondaryColorMuted);
                        _item.secondaryColorMuted = _tmp_1 != 0;
                        _item.direction = _cursor.getInt(_cursorIndexOfDirection);
                        _item.duration = _cursor.getInt(_cursorIndexOfDuration);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }
}
