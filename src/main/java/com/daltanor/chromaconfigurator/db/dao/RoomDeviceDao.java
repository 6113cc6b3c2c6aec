/*
 * Stores Device rows in the devices table through a RoomDatabase and reads them back, either once
 * or as Flowables that query again whenever the table changes. The constructor builds three
 * statement adapters, one each for insert, delete and update, and the Raw methods run each adapter
 * inside its own transaction bracket. The insert and delete overrides wrap DeviceDao's existence
 * check and the matching Raw call in an outer bracket, so the lookup and the write commit
 * together. Every reader maps columns to Device fields by name and turns stored 0/1 integers back
 * into booleans.
 */
package com.daltanor.chromaconfigurator.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.database.Cursor;

import com.daltanor.chromaconfigurator.db.model.Device;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RoomDeviceDao extends DeviceDao {
    /**
     * Shared by every method here: the Raw writers and the insert/delete overrides open their
     * transactions on it, and all readers run their queries on it.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused for every insert; it pairs the INSERT OR REPLACE
     * text with the binder that fills its 15 placeholders.
     */
    private final EntityInsertionAdapter __insertionAdapterOfDevice;
    /**
     * Used only by deleteRaw; it binds nothing but the device id.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDevice;
    /**
     * Used only by updateRaw; its statement has 16 placeholders, and the last one feeds the WHERE
     * clause.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfDevice;

    /**
     * Takes the database whose transactions and queries every method below uses, and hands that
     * same instance to all three adapters.
     */
    public RoomDeviceDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
            public String createQuery() {
                // nullif(?, 0) sends NULL for device_id when the bound deviceId is 0, so a device
                // whose id is still 0 is not stored under key 0; any other id is written as given.
                // OR REPLACE means a row that already holds that key is replaced rather than
                // raising a conflict.
                return "INSERT OR REPLACE INTO `devices`(`device_id`,`device_name`,`created_at`,`updated_at`,`device_type`,`device_model`,`battery_mode`,`mac_address`,`status_lights_enabled`,`standby_timeout_seconds`,`standby_timeout_enabled`,`charging_timeout_seconds`,`charging_timeout_enabled`,`charged_timeout_seconds`,`charged_timeout_enabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Placeholder positions follow the column list above exactly, from 1 for device_id
            // through 15 for charged_timeout_enabled. Adding a column means changing this query,
            // this binder, the update query and binder, and all four readers together.
            public void bind(SupportSQLiteStatement stmt, Device value) {
                stmt.bindLong(1, value.deviceId);
                // The nullable strings (name, model and MAC address) are bound as SQL NULL when
                // the field is null, and getString reads them back as null.
                if (value.deviceName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.deviceName);
                }
                stmt.bindLong(3, value.createdAt);
                stmt.bindLong(4, value.updatedAt);
                stmt.bindLong(5, value.deviceType);
                if (value.deviceModel == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.deviceModel);
                }
                stmt.bindLong(7, value.batteryMode);
                if (value.macAddress == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.macAddress);
                }
                // Booleans are stored as 1 or 0; the readers turn them back with != 0, so true is
                // written as 1 and reads as true again.
                stmt.bindLong(9, value.statusLightsEnabled ? 1 : 0);
                stmt.bindLong(10, value.standbyTimeoutSeconds);
                stmt.bindLong(11, value.standbyTimeoutEnabled ? 1 : 0);
                stmt.bindLong(12, value.chargingTimeoutSeconds);
                stmt.bindLong(13, value.chargingTimeoutEnabled ? 1 : 0);
                stmt.bindLong(14, value.chargedTimeoutSeconds);
                stmt.bindLong(15, value.chargedTimeoutEnabled ? 1 : 0);
            }
        };
        // Deletes by key alone. The other fields of the Device passed in play no part, so a stale
        // copy still removes the row that has its id.
        this.__deletionAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device>(__db) {
            public String createQuery() {
                return "DELETE FROM `devices` WHERE `device_id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, Device value) {
                stmt.bindLong(1, value.deviceId);
            }
        };
        // Rewrites every column of the row whose device_id equals the device's own id, including
        // device_id itself, which is set to that same value.
        this.__updateAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device>(__db) {
            public String createQuery() {
                // OR ABORT makes a constraint failure abort this one statement and back out its
                // change, instead of replacing or ignoring rows.
                return "UPDATE OR ABORT `devices` SET `device_id` = ?,`device_name` = ?,`created_at` = ?,`updated_at` = ?,`device_type` = ?,`device_model` = ?,`battery_mode` = ?,`mac_address` = ?,`status_lights_enabled` = ?,`standby_timeout_seconds` = ?,`standby_timeout_enabled` = ?,`charging_timeout_seconds` = ?,`charging_timeout_enabled` = ?,`charged_timeout_seconds` = ?,`charged_timeout_enabled` = ? WHERE `device_id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, Device value) {
                stmt.bindLong(1, value.deviceId);
                if (value.deviceName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.deviceName);
                }
                stmt.bindLong(3, value.createdAt);
                stmt.bindLong(4, value.updatedAt);
                stmt.bindLong(5, value.deviceType);
                if (value.deviceModel == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.deviceModel);
                }
                stmt.bindLong(7, value.batteryMode);
                if (value.macAddress == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.macAddress);
                }
                stmt.bindLong(9, value.statusLightsEnabled ? 1 : 0);
                stmt.bindLong(10, value.standbyTimeoutSeconds);
                stmt.bindLong(11, value.standbyTimeoutEnabled ? 1 : 0);
                stmt.bindLong(12, value.chargingTimeoutSeconds);
                stmt.bindLong(13, value.chargingTimeoutEnabled ? 1 : 0);
                stmt.bindLong(14, value.chargedTimeoutSeconds);
                stmt.bindLong(15, value.chargedTimeoutEnabled ? 1 : 0);
                // Position 16 fills the WHERE clause with the same id as position 1, so an update
                // never moves a row to a different key. If no row has that id, nothing changes and
                // handle returns 0.
                stmt.bindLong(16, value.deviceId);
            }
        };
    }

    long insertRaw(Device device) {
        // endTransaction() sits in finally, so it runs whether or not the adapter call throws.
        // setTransactionSuccessful() is reached only after the adapter call returns. deleteRaw and
        // updateRaw use the same bracket.
        this.__db.beginTransaction();
        try {
            // insertAndReturnId yields the row id of the new row, and DeviceDao.insert returns
            // that value to its caller as the inserted device's id.
            long id = this.__insertionAdapterOfDevice.insertAndReturnId(device);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    public int deleteRaw(Device device) {
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows the DELETE removed, which is 0 when no row has
            // this device's id.
            int count = this.__deletionAdapterOfDevice.handle(device);
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    int updateRaw(Device device) {
        this.__db.beginTransaction();
        try {
            // The count is the number of rows the UPDATE changed. DeviceDao.update passes it on,
            // so 0 tells a caller that no stored device had this id.
            int count = this.__updateAdapterOfDevice.handle(device);
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Overriding insert puts the getById existence check and insertRaw inside one outer transaction
     * bracket, and insertRaw's own bracket runs nested inside it. update has no such override, so
     * its write runs in updateRaw's bracket alone.
     */
    public long insert(Device device) {
        this.__db.beginTransaction();
        try {
            // In this nested case, insertRaw's endTransaction does not commit on its own; the row
            // becomes durable only when this outer bracket ends after setTransactionSuccessful. An
            // unchecked exception from the inner write passes out of super.insert before
            // setTransactionSuccessful, so this bracket then ends without success.
            long id = super.insert(device);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Runs DeviceDao.delete's getById lookup and its deleteRaw call inside one bracket, so the
     * device that was found is the one removed. When no device has this id, getById returns null,
     * no delete runs, and 0 is returned with the empty transaction still marked successful.
     */
    public int delete(long deviceId) {
        this.__db.beginTransaction();
        try {
            int delete = super.delete(deviceId);
            this.__db.setTransactionSuccessful();
            return delete;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Emits the device with this id, and through RxRoom runs the query again each time the devices
     * table is written, emitting the new result.
     */
    public Flowable<Device> observeById(long deviceId) {
        // The statement is acquired and bound once here and then reused by every re-query, so it
        // cannot be released inside call.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE device_id = ?", 1);
        _statement.bindLong(1, deviceId);
        return RxRoom.createFlowable(this.__db, new String[]{"devices"}, new Callable<Device>() {

            // Releases the shared statement only when the garbage collector finalizes this
            // Callable, once the Flowable no longer holds it.
            protected void finalize() {
                _statement.release();
            }

            // Each run opens a fresh cursor on the shared statement, builds at most one Device,
            // and closes the cursor in finally. It returns null when no row has the id.
            public Device call() throws Exception {
                Cursor _cursor = RoomDeviceDao.this.__db.query(_statement);
                try {
                    // Column positions are looked up by name before any row is read.
                    // getColumnIndexOrThrow throws if a column is missing, so a mismatched table
                    // fails here rather than filling fields from the wrong columns.
                    int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                    int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
                    int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
                    int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
                    int _cursorIndexOfDeviceType = _cursor.getColumnIndexOrThrow("device_type");
                    int _cursorIndexOfDeviceModel = _cursor.getColumnIndexOrThrow("device_model");
                    int _cursorIndexOfBatteryMode = _cursor.getColumnIndexOrThrow("battery_mode");
                    int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("mac_address");
                    int _cursorIndexOfStatusLightsEnabled = _cursor.getColumnIndexOrThrow("status_lights_enabled");
                    int _cursorIndexOfStandbyTimeoutSeconds = _cursor.getColumnIndexOrThrow("standby_timeout_seconds");
                    int _cursorIndexOfStandbyTimeoutEnabled = _cursor.getColumnIndexOrThrow("standby_timeout_enabled");
                    int _cursorIndexOfChargingTimeoutSeconds = _cursor.getColumnIndexOrThrow("charging_timeout_seconds");
                    int _cursorIndexOfChargingTimeoutEnabled = _cursor.getColumnIndexOrThrow("charging_timeout_enabled");
                    int _cursorIndexOfChargedTimeoutSeconds = _cursor.getColumnIndexOrThrow("charged_timeout_seconds");
                    int _cursorIndexOfChargedTimeoutEnabled = _cursor.getColumnIndexOrThrow("charged_timeout_enabled");
                    Device _result = null;
                    // moveToFirst reads only the first matching row; any later rows are ignored.
                    if (_cursor.moveToFirst()) {
                        Device _result2 = new Device();
                        _result2.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        _result2.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
                        _result2.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _result2.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result2.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
                        _result2.deviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
                        _result2.batteryMode = _cursor.getInt(_cursorIndexOfBatteryMode);
                        _result2.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
                        // Any nonzero stored value, for example 1 or 2, reads as true; only 0
                        // reads as false.
                        _result2.statusLightsEnabled = _cursor.getInt(_cursorIndexOfStatusLightsEnabled) != 0;
                        _result2.standbyTimeoutSeconds = _cursor.getLong(_cursorIndexOfStandbyTimeoutSeconds);
                        _result2.standbyTimeoutEnabled = _cursor.getInt(_cursorIndexOfStandbyTimeoutEnabled) != 0;
                        _result2.chargingTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargingTimeoutSeconds);
                        _result2.chargingTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargingTimeoutEnabled) != 0;
                        _result2.chargedTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargedTimeoutSeconds);
                        _result2.chargedTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargedTimeoutEnabled) != 0;
                        _result = _result2;
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the statement stays held for the next
                    // re-query.
                    _cursor.close();
                }
            }
        });
    }

    /**
     * One-shot lookup used by DeviceDao.insert and delete. A null result means no row has this id,
     * which lets insert go ahead and makes delete return 0.
     */
    public Device getById(long deviceId) {
        Device _result;
        // Unlike observeById, this statement serves a single query, so the finally below releases
        // it together with the cursor.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE device_id = ?", 1);
        _statement.bindLong(1, deviceId);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
            int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            int _cursorIndexOfDeviceType = _cursor.getColumnIndexOrThrow("device_type");
            int _cursorIndexOfDeviceModel = _cursor.getColumnIndexOrThrow("device_model");
            int _cursorIndexOfBatteryMode = _cursor.getColumnIndexOrThrow("battery_mode");
            int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("mac_address");
            int _cursorIndexOfStatusLightsEnabled = _cursor.getColumnIndexOrThrow("status_lights_enabled");
            int _cursorIndexOfStandbyTimeoutSeconds = _cursor.getColumnIndexOrThrow("standby_timeout_seconds");
            int _cursorIndexOfStandbyTimeoutEnabled = _cursor.getColumnIndexOrThrow("standby_timeout_enabled");
            int _cursorIndexOfChargingTimeoutSeconds = _cursor.getColumnIndexOrThrow("charging_timeout_seconds");
            int _cursorIndexOfChargingTimeoutEnabled = _cursor.getColumnIndexOrThrow("charging_timeout_enabled");
            int _cursorIndexOfChargedTimeoutSeconds = _cursor.getColumnIndexOrThrow("charged_timeout_seconds");
            int _cursorIndexOfChargedTimeoutEnabled = _cursor.getColumnIndexOrThrow("charged_timeout_enabled");
            if (_cursor.moveToFirst()) {
                Device _result2 = new Device();
                _result2.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _result2.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
                _result2.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _result2.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _result2.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
                _result2.deviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
                _result2.batteryMode = _cursor.getInt(_cursorIndexOfBatteryMode);
                _result2.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _result2.statusLightsEnabled = _cursor.getInt(_cursorIndexOfStatusLightsEnabled) != 0;
                _result2.standbyTimeoutSeconds = _cursor.getLong(_cursorIndexOfStandbyTimeoutSeconds);
                _result2.standbyTimeoutEnabled = _cursor.getInt(_cursorIndexOfStandbyTimeoutEnabled) != 0;
                _result2.chargingTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargingTimeoutSeconds);
                _result2.chargingTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargingTimeoutEnabled) != 0;
                _result2.chargedTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargedTimeoutSeconds);
                _result2.chargedTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargedTimeoutEnabled) != 0;
                _result = _result2;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every device whose device_type equals type, in the order the cursor yields them.
     * When none match, the result is an empty list, never null.
     */
    public List<Device> getByType(int type) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE device_type = ?", 1);
        _statement.bindLong(1, type);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
            int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            int _cursorIndexOfDeviceType = _cursor.getColumnIndexOrThrow("device_type");
            int _cursorIndexOfDeviceModel = _cursor.getColumnIndexOrThrow("device_model");
            int _cursorIndexOfBatteryMode = _cursor.getColumnIndexOrThrow("battery_mode");
            int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("mac_address");
            int _cursorIndexOfStatusLightsEnabled = _cursor.getColumnIndexOrThrow("status_lights_enabled");
            int _cursorIndexOfStandbyTimeoutSeconds = _cursor.getColumnIndexOrThrow("standby_timeout_seconds");
            int _cursorIndexOfStandbyTimeoutEnabled = _cursor.getColumnIndexOrThrow("standby_timeout_enabled");
            int _cursorIndexOfChargingTimeoutSeconds = _cursor.getColumnIndexOrThrow("charging_timeout_seconds");
            int _cursorIndexOfChargingTimeoutEnabled = _cursor.getColumnIndexOrThrow("charging_timeout_enabled");
            int _cursorIndexOfChargedTimeoutSeconds = _cursor.getColumnIndexOrThrow("charged_timeout_seconds");
            int _cursorIndexOfChargedTimeoutEnabled = _cursor.getColumnIndexOrThrow("charged_timeout_enabled");
            // getCount sizes the list to the number of rows returned, so three matches give
            // capacity 3 and adding them needs no regrowth.
            List<Device> devices = new ArrayList<>(_cursor.getCount());
            // A fresh cursor starts before the first row, so moveToNext visits row one first and
            // returns false after the last row.
            while (_cursor.moveToNext()) {
                Device _item = new Device();
                _item.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _item.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
                _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _item.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
                _item.deviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
                _item.batteryMode = _cursor.getInt(_cursorIndexOfBatteryMode);
                _item.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.statusLightsEnabled = _cursor.getInt(_cursorIndexOfStatusLightsEnabled) != 0;
                _item.standbyTimeoutSeconds = _cursor.getLong(_cursorIndexOfStandbyTimeoutSeconds);
                _item.standbyTimeoutEnabled = _cursor.getInt(_cursorIndexOfStandbyTimeoutEnabled) != 0;
                _item.chargingTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargingTimeoutSeconds);
                _item.chargingTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargingTimeoutEnabled) != 0;
                _item.chargedTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargedTimeoutSeconds);
                _item.chargedTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargedTimeoutEnabled) != 0;
                devices.add(_item);
            }
            return devices;
        } finally {
            _cursor.close();
            // Released here because nothing else reuses this statement after the single query.
            _statement.release();
        }
    }

    /**
     * Emits the whole table as a list, then again after each write to devices. The list is empty
     * when the table has no rows.
     */
    public Flowable<List<Device>> observeAll() {
        // The query has no placeholders, so the argument count is 0. As in observeById, the
        // statement is kept for re-queries and released in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM devices", 0);
        return RxRoom.createFlowable(this.__db, new String[]{"devices"}, new Callable<List<Device>>() {
            protected void finalize() {
                _statement.release();
            }

            public List<Device> call() throws Exception {
                Cursor _cursor = RoomDeviceDao.this.__db.query(_statement);
                try {
                    int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                    int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
                    int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
                    int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
                    int _cursorIndexOfDeviceType = _cursor.getColumnIndexOrThrow("device_type");
                    int _cursorIndexOfDeviceModel = _cursor.getColumnIndexOrThrow("device_model");
                    int _cursorIndexOfBatteryMode = _cursor.getColumnIndexOrThrow("battery_mode");
                    int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("mac_address");
                    int _cursorIndexOfStatusLightsEnabled = _cursor.getColumnIndexOrThrow("status_lights_enabled");
                    int _cursorIndexOfStandbyTimeoutSeconds = _cursor.getColumnIndexOrThrow("standby_timeout_seconds");
                    int _cursorIndexOfStandbyTimeoutEnabled = _cursor.getColumnIndexOrThrow("standby_timeout_enabled");
                    int _cursorIndexOfChargingTimeoutSeconds = _cursor.getColumnIndexOrThrow("charging_timeout_seconds");
                    int _cursorIndexOfChargingTimeoutEnabled = _cursor.getColumnIndexOrThrow("charging_timeout_enabled");
                    int _cursorIndexOfChargedTimeoutSeconds = _cursor.getColumnIndexOrThrow("charged_timeout_seconds");
                    int _cursorIndexOfChargedTimeoutEnabled = _cursor.getColumnIndexOrThrow("charged_timeout_enabled");
                    List<Device> devices = new ArrayList<>(_cursor.getCount());
                    // The loop's only normal exit is the return when moveToNext finds no further
                    // row, after which finally closes the cursor.
                    while (true) {
                        if (!_cursor.moveToNext()) {
                            return devices;
                        }
                        Device _item = new Device();
                        _item.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        _item.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
                        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _item.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
                        _item.deviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
                        _item.batteryMode = _cursor.getInt(_cursorIndexOfBatteryMode);
                        _item.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
                        _item.statusLightsEnabled = _cursor.getInt(_cursorIndexOfStatusLightsEnabled) != 0;
                        _item.standbyTimeoutSeconds = _cursor.getLong(_cursorIndexOfStandbyTimeoutSeconds);
                        _item.standbyTimeoutEnabled = _cursor.getInt(_cursorIndexOfStandbyTimeoutEnabled) != 0;
                        _item.chargingTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargingTimeoutSeconds);
                        _item.chargingTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargingTimeoutEnabled) != 0;
                        _item.chargedTimeoutSeconds = _cursor.getLong(_cursorIndexOfChargedTimeoutSeconds);
                        _item.chargedTimeoutEnabled = _cursor.getInt(_cursorIndexOfChargedTimeoutEnabled) != 0;
                        devices.add(_item);
                    }
                } finally {
                    // Closes the cursor both on the normal return and on any exception thrown
                    // while mapping a row.
                    _cursor.close();
                }
            }
        });
    }
}
