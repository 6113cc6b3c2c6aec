package com.daltanor.chromaconfigurator.db.dao;

import com.daltanor.chromaconfigurator.db.model.Device;

import io.reactivex.Flowable;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public abstract class DeviceDao {

    public abstract Flowable<List<Device>> observeAll();

    public abstract Flowable<Device> observeById(long deviceId);

    public abstract Device getById(long deviceId);

    public abstract List<Device> getByType(int type);

    /**
     * Do not use. See {@link #insert} instead.
     */
    abstract long insertRaw(Device device) throws SQLException;

    /**
     * Safe insert method for {@link Device}.
     *
     * @param device Device to insert
     * @return Either the primary ID of the inserted device, or {@link Device#NO_ID} if the insert failed
     */
    public long insert(Device device) {
        long insertId = Device.NO_ID;
        // An existing row with this deviceId makes the call return NO_ID without writing, so
        // insert never overwrites a stored device.
        if (getById(device.deviceId) == null) {
            // createdAt and updatedAt get the same instant, so a fresh row shows no later update.
            device.createdAt = device.updatedAt = System.currentTimeMillis();
            try {
                insertId = insertRaw(device);
            } catch (SQLException e) {
                Timber.e("Error adding device: %s", device.deviceName);
            }
        }
        return insertId;
    }

    /**
     * Do not use. See {@link #update} instead.
     */
    abstract int updateRaw(Device device) throws SQLException;

    public int update(Device device) {
        // updatedAt is stamped before the write, so the object keeps the new time even when
        // updateRaw throws and 0 is returned.
        device.updatedAt = System.currentTimeMillis();
        try {
            return updateRaw(device);
        } catch (SQLException e) {
            Timber.wtf(e, "Error updating device: %d", device.deviceId);
        }
        return 0;
    }

    /**
     * Do not use. See {@link #delete} instead.
     */
    public abstract int deleteRaw(Device device) throws SQLException;

    public int delete(long deviceId) {
        int deleteCount = 0;
        Device device = getById(deviceId);
        // An unknown id returns 0 without calling deleteRaw.
        if (device != null) {
            try {
                deleteCount = deleteRaw(device);
            } catch (SQLException e) {
                Timber.e("Error deleting device: %s", device.deviceName);
            }
        }
        return deleteCount;
    }

}
