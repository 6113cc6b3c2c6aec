/*
 * Removes a device's bond through a hidden framework method, optionally polling until the bond is
 * gone, and checks bonding by address against the default adapter's bonded devices.
 */
package com.daltanor.chromaconfigurator.bluetooth.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import timber.log.Timber;

import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

public class BluetoothBonds {

    public static void unpairAndWait(final BluetoothDevice device, long timeout)
        throws TimeoutException {

        long sleepingInterval = 100L;
        int i = 0;
        // The timeout is split into 100 ms polls, so 1000 ms gives 10 checks; a timeout below 100
        // ms gives zero checks and throws at once.
        int count = (int) (timeout / sleepingInterval);

        removeBond(device);

        while (i < count) {
            try {
                Thread.sleep(sleepingInterval);
            } catch (InterruptedException e) {
                // ignored
            }
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                return;
            }
            i++;
        }

        throw new TimeoutException("Un-pairing timed out");
    }

    public static void removeBond(BluetoothDevice device) {
        try {
            // removeBond is hidden from the public API, so it is called reflectively
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            // Reflection failures are only logged, so unpairAndWait then polls until it times out.
            Timber.e(e, "Un-pairing failed: %s", device.getAddress());
        }
    }

    public static boolean isBonded(final String deviceAddress) {
        // Addresses are compared by exact string equality.
        for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (d.getAddress().equals(deviceAddress)) {
                return true;
            }
        }
        return false;
    }
}
