/*
 * Single-method contract for something whose work can be cancelled.
 */
package com.daltanor.chromaconfigurator.common;

public interface Cancellable {
    void cancel();
}
