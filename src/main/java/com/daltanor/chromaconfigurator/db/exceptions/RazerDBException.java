/*
 * Checked exception base for database errors, with a nested subtype whose fixed message reports a
 * duplicate mac address.
 */
package com.daltanor.chromaconfigurator.db.exceptions;

public class RazerDBException extends Exception {
    public RazerDBException(String message) {
        super(message);
    }

    public static class BtDeviceAlreadyOnDBException extends RazerDBException {
        public BtDeviceAlreadyOnDBException() {
            super("There is already a device with the same mac address in the database.");
        }
    }
}
