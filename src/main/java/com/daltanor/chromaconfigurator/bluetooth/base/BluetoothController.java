/*
 * Tracks the Bluetooth adapter's on/off state as an RxJava stream and switches the adapter on or
 * off. A broadcast receiver pushes each ACTION_STATE_CHANGED state into a BehaviorSubject, and
 * register seeds that subject with the current state. getState exposes the subject, and setEnabled
 * waits on it for the target state. register must run first.
 */
package com.daltanor.chromaconfigurator.bluetooth.base;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.Completable;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

public class BluetoothController {

    /**
     * A single-thread scheduler owned by this instance and passed through the RxJava plugin hook;
     * setEnabled observes states on it.
     */
    private final Scheduler scheduler = RxJavaPlugins.onSingleScheduler(RxJavaPlugins.initSingleScheduler(SingleScheduler::new));
    private final BehaviorSubject<Integer> stateSubject = BehaviorSubject.create();

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches neither target
                // state in setEnabled.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                stateSubject.onNext(state);
            }
        }
    };

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        stateSubject.onNext(BluetoothAdapter.getDefaultAdapter().getState());
    }

    public Completable setEnabled(boolean enabled) {
        // The toggle is requested when setEnabled is called, not when the Completable is
        // subscribed, and only if the adapter is not already in the wanted mode.
        if (enabled && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else if (!enabled && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
        // The subject replays its latest state, so the Completable completes at once if the
        // adapter is already at targetState.
        final int targetState = enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // Completes at the first targetState (STATE_ON or STATE_OFF); fails when 6000 ms pass
        // without a state.
        return stateSubject.observeOn(scheduler)
                .timeout(6000L, TimeUnit.MILLISECONDS)
                .takeUntil(state -> state == targetState)
                .ignoreElements();
    }

    public Observable<Integer> getState() {
        return stateSubject;
    }

}
