/*
 * Checked exception that carries a message; the nested DeviceNotSupportedException fixes the
 * message for a device that is not on the supported whitelist.
 */
package com.daltanor.chromaconfigurator.bluetooth.razer.exceptions;

public class RazerBluetoothException extends Exception {

    public RazerBluetoothException(String message) {
        super(message);
    }

    public static class DeviceNotSupportedException extends RazerBluetoothException {
        public DeviceNotSupportedException() {
            super("The selected device is not on the whitelist of supported RAZER devices.");
        }
    }
}
