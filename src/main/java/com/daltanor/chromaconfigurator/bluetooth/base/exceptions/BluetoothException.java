/*
 * Checked exception for Bluetooth failures, with plain, message and cause constructors, and two
 * factories that give fixed messages for a missing bond and for disabled Bluetooth.
 */
package com.daltanor.chromaconfigurator.bluetooth.base.exceptions;

public class BluetoothException extends Exception {

    public BluetoothException() {
    }

    public BluetoothException(String message) {
        super(message);
    }

    public BluetoothException(Throwable cause) {
        super(cause);
    }

    public static BluetoothException noBondOrPairing() {
        return new BluetoothException("No bond/pairing exists for the selected Bluetooth device.");
    }

    public static BluetoothException bluetoothDisabled() {
        return new BluetoothException("Bluetooth is currently disabled");
    }
}
