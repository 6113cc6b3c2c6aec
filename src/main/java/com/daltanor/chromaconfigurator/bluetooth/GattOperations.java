/*
 * Runs one queued BluetoothCommand against an open BluetoothGatt. execute dispatches on the
 * command type to a read, a write or a notification change, and each helper looks up the service
 * and characteristic by UUID and then starts the request. Only the start is checked here; the
 * result arrives later through the connection's GATT callback. Lookup errors and a false return
 * from the stack both surface as BluetoothException, so the caller can give up on the command.
 */
package com.daltanor.chromaconfigurator.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import timber.log.Timber;
import com.daltanor.chromaconfigurator.bluetooth.base.command.BluetoothCommand;
import com.daltanor.chromaconfigurator.bluetooth.base.exceptions.BluetoothException;

import java.util.UUID;

public class GattOperations {
    public static void execute(BluetoothGatt gatt, BluetoothCommand operation)
        throws BluetoothException {
        Timber.v("Bluetooth operation: %d", operation.getType());

        // Types 1, 2 and 0 map to read, write and notification; any other type returns without
        // starting anything.
        switch (operation.getType()) {
            // read characteristic
            case 1:
                read(gatt, operation);
                break;

            // write characteristic
            case 2:
                write(gatt, operation);
                break;

            // set characteristic notification
            case 0:
                setNotification(gatt, operation);
                break;
        }
    }

    private static void write(BluetoothGatt gatt, BluetoothCommand operation)
        throws BluetoothException {
        BluetoothGattCharacteristic characteristic;

        try {
            // A missing service makes getService return null, so the chained call throws and the
            // catch wraps it as BluetoothException; a missing characteristic makes setValue throw
            // the same way.
            characteristic = gatt.getService(operation.getServiceUuid())
                .getCharacteristic(operation.getCharacteristicUuid());

            characteristic.setValue(operation.getPayload());
        } catch (Exception e) {
            throw new BluetoothException(e);
        }

        // A false return means the stack did not queue the request, so no write callback will
        // follow.
        if (!gatt.writeCharacteristic(characteristic)) {
            throw new BluetoothException("Failed to init writeCharacteristic");
        }
    }

    private static void read(BluetoothGatt gatt, BluetoothCommand operation)
        throws BluetoothException {
        BluetoothGattCharacteristic characteristic;

        try {
            characteristic = gatt.getService(operation.getServiceUuid())
                .getCharacteristic(operation.getCharacteristicUuid());
        } catch (Exception e) {
            throw new BluetoothException(e);
        }

        // An unknown characteristic, or false from the stack (no read started, no callback will
        // follow), fails here.
        if (characteristic == null || !gatt.readCharacteristic(characteristic)) {
            throw new BluetoothException("Failed to init readCharacteristic");
        }
    }

    private static void setNotification(BluetoothGatt gatt, BluetoothCommand operation)
        throws BluetoothException {
        BluetoothGattCharacteristic characteristic;

        try {
            characteristic = gatt.getService(operation.getServiceUuid())
                .getCharacteristic(operation.getCharacteristicUuid());

            // The descriptor is written only when the local notification switch succeeds; on false
            // the method returns with no error and no request.
            if (gatt.setCharacteristicNotification(characteristic, operation.isNotificationEnabled())) {
                // Client Characteristic Configuration descriptor
                BluetoothGattDescriptor d = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                if (d == null) {
                    throw new BluetoothException("Failed to init writeDescriptor");
                }

                // The same flag picks the descriptor value, so disabling writes the disable value
                // instead of skipping the write.
                d.setValue(operation.isNotificationEnabled() ?
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                if (!gatt.writeDescriptor(d)) {
                    throw new BluetoothException("Failed to init writeDescriptor");
                }
            }
        } catch (Exception e) {
            // Exceptions thrown inside the block are wrapped again here, including the
            // BluetoothException for a missing descriptor or a failed descriptor write.
            throw new BluetoothException(e);
        }
    }
}
