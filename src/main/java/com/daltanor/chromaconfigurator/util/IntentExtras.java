/*
 * Reads the device id and the device loader class from an activity's intent extras. A null intent
 * is rejected with IllegalArgumentException, and so is an id equal to Device.NO_ID.
 */
package com.daltanor.chromaconfigurator.util;

import android.content.Intent;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.DeviceLoader;

public class IntentExtras {
    public static long getDeviceId(Intent intent) throws IllegalArgumentException {
        if (intent == null) {
            throw new IllegalArgumentException("Must have intent for deviceId");
        }

        // NO_ID is also the default, so a missing extra and an explicit NO_ID are both rejected.
        long deviceId = intent.getLongExtra("bundle_key_EXTRA_DEVICE_ID", Device.NO_ID);
        if (deviceId == Device.NO_ID) {
            throw new IllegalArgumentException("Must have valid deviceId");
        }
        return deviceId;
    }

    public static Class<? extends DeviceLoader> getFactoryClass(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Must have intent for factory klass");
        }

        return (Class<? extends DeviceLoader>) intent.getSerializableExtra("bundle_key_EXTRA_DEVICE_FACTORY_KLASS");
    }

    public static DeviceLoader<ChromaDevice> getFactory(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Must have intent for factory");
        }

        try {
            // newInstance needs an accessible no-argument constructor; reflective failures are
            // rethrown unchecked so callers need no try block.
            return getFactoryClass(intent).newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }
}
