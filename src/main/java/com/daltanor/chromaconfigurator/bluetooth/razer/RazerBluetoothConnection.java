/*
 * Contract for a connection that exposes an integer state stream, sends an AudreyBtEffect,
 * reconnects asynchronously and can be released.
 */
package com.daltanor.chromaconfigurator.bluetooth.razer;

import com.daltanor.chromaconfigurator.bluetooth.razer.model.AudreyBtEffect;

import io.reactivex.Completable;
import io.reactivex.Observable;

public interface RazerBluetoothConnection {
    Observable<Integer> getState();

    Completable sendEffect(AudreyBtEffect effect);

    Completable reconnect();

    void release();
}
