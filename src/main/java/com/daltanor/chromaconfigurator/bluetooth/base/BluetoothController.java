package com.daltanor.chromaconfigurator.bluetooth.base;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.b_2;
import io.reactivex.d.h;
import io.reactivex.e.g.m;
import io.reactivex.p;
import io.reactivex.t;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the adapter state in stateSubject; register must run before setEnabled is relied on,
 * since only register and the receiver push states.
 */
public class BluetoothController {

    private final t scheduler = io.reactivex.i.a_2.c(io.reactivex.i.a_2.d((Callable<t>) m::new));
    private final io.reactivex.k.a_2<Integer> stateSubject = io.reactivex.k.a_2.g();

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A broadcast without EXTRA_STATE is passed on as BluetoothAdapter.ERROR instead
                // of being dropped.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                stateSubject.b_(state);
            }
        }
    };

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        // Pushes the current state right away, so a value exists even if no state change is ever
        // broadcast.
        stateSubject.b_(BluetoothAdapter.getDefaultAdapter().getState());
    }

    public b_2 setEnabled(boolean enabled) {
        // enable() or disable() is only called when the adapter is not already in the requested
        // state; getDefaultAdapter() returns null on devices without Bluetooth.
        if (enabled && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else if (!enabled && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
        final int targetState = enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // The predicate lets through only targetState (STATE_ON or STATE_OFF); 6000 ms goes into
        // the chain ahead of it.
        return stateSubject.a(scheduler)
                .c(6000L, TimeUnit.MILLISECONDS)
                .a((h<Integer>) state -> state == targetState)
                .d();
    }

    public p<Integer> getState() {
        return stateSubject;
    }

}
