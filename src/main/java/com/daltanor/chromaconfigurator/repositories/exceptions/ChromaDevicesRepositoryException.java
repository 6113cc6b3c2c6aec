/*
 * Checked exception for device repository failures, with a nested subclass that carries a fixed
 * message for operations the selected device cannot perform.
 */
package com.daltanor.chromaconfigurator.repositories.exceptions;

public class ChromaDevicesRepositoryException extends Exception {

    public ChromaDevicesRepositoryException(String message) {
        super(message);
    }

    public static class OperationNotSupportedException extends ChromaDevicesRepositoryException {
        public OperationNotSupportedException() {
            super("Operation Not Supported for the selected device.");
        }
    }
}
