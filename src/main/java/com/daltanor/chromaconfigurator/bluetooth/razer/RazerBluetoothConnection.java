package com.daltanor.chromaconfigurator.bluetooth.razer;

import com.daltanor.chromaconfigurator.bluetooth.razer.model.AudreyBtEffect;

import io.reactivex.b_2;
import io.reactivex.p;

/**
 * Connection to one device that can be sent an AudreyBtEffect, reconnected and released.
 */
public interface RazerBluetoothConnection {
    p<Integer> getState();

    b_2 sendEffect(AudreyBtEffect effect);

    b_2 reconnect();

    void release();
}
