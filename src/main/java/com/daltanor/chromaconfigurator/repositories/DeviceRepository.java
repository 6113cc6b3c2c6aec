package com.daltanor.chromaconfigurator.repositories;

import android.content.Context;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.Map;

/**
 * Implementations keep the database work inside the returned streams. getDeviceByType and
 * addDeviceByName may insert rows, so they are not read-only. The implementation rejects
 * Device.NO_ID in loadDevice before building any stream. resetDevice uses deviceType only to pick
 * the loader; deviceId picks the row that is overwritten.
 */
public interface DeviceRepository {
    /**
     * Get one device of a chroma device type. If more than one exists, any one may be returned.
     * Creates the default device if none exists.
     * Will be run on a bg thread
     *
     * @param deviceType The chroma device type
     * @return Single containing the device
     */
    Single<Device> getDeviceByType(int deviceType);

    /**
     * Adds a new default device entry in the database
     * Will be run on a bg thread
     */
    Single<Device> addDeviceByName(String deviceName);

    /**
     * Retrieve map of all saved devices
     *
     * Will be run on a bg thread
     */
    Flowable<Map<Long, Device>> getDeviceMap();

    /**
     * Filters the saved device map for the absence of the given device id.
     * Will be run on a bg thread
     *
     * @param deviceId The device id
     */
    Completable awaitDeviceRemoved(long deviceId);

    /**
     * Loads a device based on given id, with the settings stored in the database.
     * Effects missing for the device are created by the loader and persisted.
     * Will be run on a bg thread
     *
     * @param deviceId The device id
     * @param factory  The {@link DeviceLoader} corresponding to this device. (Must not be null)
     * @return A Flowable that emits the device instance
     * @param <D> The ChromaDevice type
     * @param <F> The DeviceLoader type
     */
    <D extends ChromaDevice, F extends DeviceLoader<D>> Flowable<D> loadDevice(long deviceId, F factory, Context context);

    /**
     * Saves a device setting into the db
     * Will be run on a bg thread
     */
    Completable saveDeviceSetting(Effect setting);

    /**
     * Save any changes in the device entity to the database
     * Will be run on a bg thread
     */
    Completable saveDevice(Device device);

    /**
     * Resets the effect rows from the {@link DeviceLoader}
     * Will be run on a bg thread
     * @param deviceType Used to find the loader that generates the default settings
     */
    Completable resetDevice(long deviceId, int deviceType);

    /**
     * Deletes the device with the given id.
     * Will be run on a bg thread
     */
    Completable deleteDevice(long deviceId);
}
