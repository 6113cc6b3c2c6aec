/*
 * Single-method contract for something that can be dismissed.
 */
package com.daltanor.chromaconfigurator.common;

public interface Dismissable {
    void dismiss();
}
