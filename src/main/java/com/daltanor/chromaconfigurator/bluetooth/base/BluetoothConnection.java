/*
 * Keeps one BLE connection to a single device address. It scans, bonds when pairing was requested,
 * opens GATT, discovers services and then runs queued reads, writes and notification changes one
 * at a time. Work is posted to a single-thread scheduler, so GATT callbacks, scan results and
 * enqueue calls touch the queue, the gatt handle and the pending set in sequence.
 * connectionStateSubject carries an integer state, and its subscriber starts or stops scanning
 * from it. A command stays in flight until every GATT callback it waits for has arrived or a 2 s
 * timer fires, and only then does processNextOperation pop the next one.
 */
package com.daltanor.chromaconfigurator.bluetooth.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import timber.log.Timber;
import com.daltanor.chromaconfigurator.bluetooth.GattOperations;
import com.daltanor.chromaconfigurator.bluetooth.base.command.BluetoothCommand;
import com.daltanor.chromaconfigurator.bluetooth.base.exceptions.BluetoothException;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyBleConstants;
import com.daltanor.chromaconfigurator.util.SortedQueue;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothConnection {

    /**
     * Names the GATT callbacks that a command in flight can wait for; trackPendingCallbacks only
     * ever adds the characteristic read, write and change types and the descriptor-write type.
     */
    public enum GattCallbackType {
        CHARACTERISTIC_READ, CHARACTERISTIC_WRITE, DESCRIPTOR_READ,
        DESCRIPTOR_WRITE, CHARACTERISTIC_CHANGED, CONNECTION_STATE_CHANGED, SERVICES_DISCOVERED
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Timber.v("device scanned: name=%s, address=%s",
                result.getDevice().getName(), result.getDevice().getAddress());

            // Lost-match reports and devices with another address are dropped; the rest are
            // handled on the scheduler thread.
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return;
            }

            if (!result.getDevice().getAddress().equals(deviceAddress)) {
                return;
            }

            subscribeToAction(() -> dispatchResult(result));
        }

        private void dispatchResult(ScanResult result) throws Exception {
            handleScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Timber.w("Scan Failed: %d", errorCode);
        }
    };

    /**
     * Holds the callback types the current command still awaits; the field that holds it is null
     * when no command is in flight, and that null is what lets processNextOperation start the next
     * one.
     */
    private static class PendingCallbacks {
        private final Set<GattCallbackType> callbackTypes = new HashSet<>();
    }

    /**
     * Single worker thread that serialises connection work; disconnect shuts it down.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final String deviceAddress;
    private final BluetoothController bluetoothController;
    // -1 unknown, 0 bluetooth off, 2 not bonded, 3 pairing, 4 bonded but not connected, 5 connected
    private final BehaviorSubject<Integer> connectionStateSubject = BehaviorSubject.create();
    /**
     * Holds the last device found by a scan or by the bond lookup; findDevice reuses it, and each
     * new value triggers connectGatt.
     */
    private final BehaviorSubject<BluetoothDevice> deviceSubject = BehaviorSubject.create();
    /**
     * Ordered by BluetoothCommand.BY_PRIORITY, so priority decides which command runs next, not
     * insertion order.
     */
    private final SortedQueue<Object, BluetoothCommand> operationQueue =
        new SortedQueue<Object, BluetoothCommand>(BluetoothCommand.BY_PRIORITY);
    private final BehaviorSubject<Object> completionSubject = BehaviorSubject.create();

    /**
     * Non-null from connectGatt until closeGatt; while it is non-null, connectGatt does not open a
     * second connection.
     */
    private BluetoothGatt gatt;
    private Disposable timeoutSubscription;
    private PendingCallbacks pending;

    /**
     * Each callback logs on the calling thread and posts the real handling to the scheduler; the
     * status argument is not checked for reads and writes, so a failed request still clears its
     * pending type.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Timber.v("onCharacteristicWrite: %s", bytesToString(characteristic.getValue()));
            subscribeToAction(() -> notifyCharacteristicWrite());
        }

        private void notifyCharacteristicWrite() throws Exception {
            removePendingCallback(GattCallbackType.CHARACTERISTIC_WRITE);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {
            Timber.v("onCharacteristicRead: %s", bytesToString(characteristic.getValue()));
            subscribeToAction(() -> notifyCharacteristicRead());
        }

        private void notifyCharacteristicRead() throws Exception {
            removePendingCallback(GattCallbackType.CHARACTERISTIC_READ);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Timber.v("onDescriptorWrite: %s", bytesToString(descriptor.getValue()));
            subscribeToAction(() -> notifyDescriptorWrite());
        }

        private void notifyDescriptorWrite() throws Exception {
            removePendingCallback(GattCallbackType.DESCRIPTOR_WRITE);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Timber.v("onDescriptorRead: %s", bytesToString(descriptor.getValue()));
            subscribeToAction(() -> notifyDescriptorRead());
        }

        private void notifyDescriptorRead() throws Exception {
            removePendingCallback(GattCallbackType.DESCRIPTOR_READ);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Timber.v("onCharacteristicChanged: %s", bytesToString(characteristic.getValue()));
            subscribeToAction(() -> notifyCharacteristicChanged());
        }

        private void notifyCharacteristicChanged() throws Exception {
            removePendingCallback(GattCallbackType.CHARACTERISTIC_CHANGED);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            Timber.v("onConnectionStateChange: %d", newState);
            subscribeToAction(() -> handleConnectionState(newState, gatt));
        }

        // Connected starts service discovery, which leads to state 5 in handleServicesDiscovered.
        // Disconnecting or disconnected closes the handle and sets 4 if the address is still
        // bonded, or 2 if not, and onConnectionStateChanged restarts scanning on 4.
        private void handleConnectionState(final int newState, final BluetoothGatt gatt)
            throws Exception {
            removePendingCallback(GattCallbackType.CONNECTION_STATE_CHANGED);

            switch (newState) {
                default:
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    gatt.discoverServices();
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                case BluetoothProfile.STATE_DISCONNECTING: {
                    for (BluetoothDevice d :
                        BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                        if (d.getAddress().equals(deviceAddress)) {
                            closeGatt(4);
                            return;
                        }
                    }
                    // device is no longer bonded
                    closeGatt(2);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            Timber.v("onServicesDiscovered");
            subscribeToAction(() -> handleServicesDiscovered(status));
        }

        private void handleServicesDiscovered(int status) throws Exception {
            // Only a successful discovery marks the connection ready (5) and queues the setup
            // commands; a failed one drops back to 4, which restarts scanning.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                removePendingCallback(GattCallbackType.SERVICES_DISCOVERED);
                connectionStateSubject.onNext(5);
                enqueueSetupCommands();
            } else {
                closeGatt(4);
            }
        }
    };
    private final Consumer<BluetoothDevice> deviceFoundConsumer =
        this::onDeviceFound;
    private final Consumer<Integer> connectionStateConsumer =
        this::onConnectionStateChanged;
    private final Consumer<Integer> bluetoothStateConsumer =
        this::onBluetoothStateChanged;

    public BluetoothConnection(BluetoothController bluetoothController, String deviceAddress) {
        // The scheduler is started before any action is posted to it. startScanning only
        // subscribes to the state streams, and scanning itself begins once a state of 3 or 4
        // arrives.
        scheduler.start();
        this.bluetoothController = bluetoothController;
        this.deviceAddress = deviceAddress;
        startScanning();
    }

    public void enqueueCharacteristicWrite(Object token, UUID serviceUuid,
                                           UUID charUuid, byte[] payload,
                                           int priority, boolean requiresResponse) {
        // The public enqueue methods only post to the scheduler, so they may be called from any
        // thread; the command is queued and the queue pumped there.
        subscribeToAction(() -> enqueueCharacteristicWriteNow(token, serviceUuid, charUuid,
            payload, priority, requiresResponse));
    }

    private void enqueueCharacteristicWriteNow(Object token, UUID serviceUuid,
                                               UUID charUuid, byte[] payload,
                                               int priority, boolean requiresResponse)
        throws Exception {
        enqueueOperation(token, BluetoothCommand
            .ofWrite(serviceUuid, charUuid, payload, priority, requiresResponse));
        processNextOperation();
    }

    public void enqueueRead(UUID serviceUuid, UUID charUuid, byte[] payload, int priority) {
        subscribeToAction(() -> enqueueReadNow(serviceUuid, charUuid, payload, priority));
    }

    private void enqueueReadNow(UUID serviceUuid, UUID charUuid, byte[] payload, int priority)
        throws Exception {
        // Reads and notification changes carry no caller token, so enqueueOperation gives each one
        // its own key.
        enqueueOperation(null,
            BluetoothCommand.ofRead(serviceUuid, charUuid, payload, priority));
        processNextOperation();
    }

    public void enqueueNotification(UUID serviceUuid, UUID charUuid, boolean enable,
                                    int priority) {
        subscribeToAction(() -> enqueueNotificationNow(serviceUuid, charUuid, enable, priority));
    }

    private void enqueueNotificationNow(UUID serviceUuid, UUID charUuid, boolean enable,
                                        int priority) throws Exception {
        enqueueOperation(null,
            BluetoothCommand.ofNotification(serviceUuid, charUuid, enable, priority));
        processNextOperation();
    }

    public void setEnabled(boolean enabled) {
        // When the controller finishes enabling, connectGatt runs on the scheduler; if no device
        // is cached or bonded, its exception ends up in logEnablingError.
        disposables.add(bluetoothController.setEnabled(enabled)
            .observeOn(scheduler)
            .doOnComplete(this::connectGatt)
            .subscribe(BluetoothConnection::logEnabling,
                BluetoothConnection::logEnablingError)
        );
    }

    private static void logEnabling() throws Exception {
        Timber.v("Enabling bt");
    }

    private static void logEnablingError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error enabling bt");
    }

    public void connect() {
        // Enabling must complete within 7 s, or the chain errors and pairing never starts; on
        // success, state 3 is published and a scan begins, and handleScanResult bonds the device
        // that scan finds.
        disposables.add(bluetoothController.setEnabled(true)
            .observeOn(scheduler)
            .timeout(7000L, TimeUnit.MILLISECONDS)
            .andThen(Completable.fromAction(this::startPairing))
            .subscribe(BluetoothConnection::logPairing,
                BluetoothConnection::logPairingError));
    }

    private void startPairing() throws Exception {
        connectionStateSubject.onNext(3);
        startScan();
    }

    private static void logPairing() throws Exception {
        Timber.v("Pairing device");
    }

    private static void logPairingError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error pairing device");
    }

    public void disconnect() {
        // getAndSet makes a second call return at once, so the shutdown and close steps run only
        // once.
        if (disposed.getAndSet(true)) {
            return;
        }
        scheduler.shutdown();
        stopScan();
        // Runs on the caller's thread after the scheduler is shut down, publishing -1 and closing
        // any open handle.
        closeGatt(-1);
        disposables.dispose();
    }

    private void removePendingCallback(GattCallbackType cbType) {
        // Callbacks that arrive with no command in flight, such as unsolicited notifications, are
        // ignored.
        if (pending == null) {
            return;
        }
        pending.callbackTypes.remove(cbType);
        // The last awaited type ends the command: the timer is cancelled and the next command
        // starts.
        if (pending.callbackTypes.isEmpty()) {
            cancelTimeout();
        }
    }

    private void startScanning() {
        subscribeToAction(() -> subscribeToEvents());
    }

    private void subscribeToEvents() throws Exception {
        // The initial -1 is published before the subscription; because this is a BehaviorSubject,
        // the new subscriber still receives it.
        connectionStateSubject.onNext(-1);
        disposables.add(connectionStateSubject
            .observeOn(scheduler)
            .subscribe(connectionStateConsumer));
        disposables.add(bluetoothController.getState()
            .observeOn(scheduler)
            .subscribe(bluetoothStateConsumer));
        disposables.add(deviceSubject
            .observeOn(scheduler)
            .subscribe(deviceFoundConsumer));
    }

    private void onDeviceFound(BluetoothDevice device) throws Exception {
        connectGatt();
    }

    private void onConnectionStateChanged(Integer state) throws Exception {
        // States 3 (pairing) and 4 (disconnected but bonded) scan for the device, and 5 stops the
        // scan; other states change nothing here.
        switch (state) {
            case 3:
            case 4:
                Timber.v("Device disconnected, starting scan");
                startScan();
                break;

            case 5:
                stopScan();
                break;
        }
    }

    private void onBluetoothStateChanged(Integer state) throws Exception {
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_ON:
            default:
                break;
            case BluetoothAdapter.STATE_ON:
                // Bluetooth back on lifts state 0, and the charger is dialled again.
                if (connectionStateSubject.getValue() == 0) {
                    // Publishing -1 gets findDevice past its Bluetooth-disabled check, so
                    // processNextOperation can reconnect and later drain the queue.
                    closeGatt(-1);
                    processNextOperation();
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                // Turning off or off records 0 and drops the handle; findDevice then refuses to
                // connect until STATE_ON clears it.
                closeGatt(0);
                break;
        }
    }

    private void handleScanResult(ScanResult result) {
        // A bond is started only in state 3, set by startPairing. In every case the device is
        // handed to deviceSubject, which leads to connectGatt.
        if (connectionStateSubject.getValue() == 3) {
            result.getDevice().createBond();
        }
        stopScan();
        deviceSubject.onNext(result.getDevice());
    }

    private void startScan() {
        // When Bluetooth is not on, no scan is attempted and state 0 is published instead;
        // stopScan runs first, so any running scan on the same callback ends before the new one
        // starts.
        if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
            Timber.v("Unable to start scan because bluetooth is disabled");
            closeGatt(0);
            return;
        }
        Timber.v("Starting scan");
        stopScan();
        // The scanner exists only while Bluetooth is on, so it is fetched at each use.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(
            buildScanFilters(), BluetoothConstants.createScanSettings(), scanCallback);
    }

    private void stopScan() {
        if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
            return;
        }
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
    }

    private void closeGatt(int advisedState) {
        Timber.v("closing gatt with: %d", advisedState);
        // State 5 comes only from a successful service discovery, so closing rejects it. The new
        // state is published before the handle is closed, even when there is no handle.
        if (advisedState == 5) {
            throw new IllegalArgumentException("DeviceState must be below CONNECTED");
        }
        connectionStateSubject.onNext(advisedState);
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    private BluetoothDevice findDevice() throws BluetoothException {
        Integer state = connectionStateSubject.getValue();
        // A null state or a state of 0 or 1 makes the lookup fail as Bluetooth disabled; -1 and
        // the other states go on.
        if (state == null || state == 0 || state == 1) {
            throw BluetoothException.bluetoothDisabled();
        }
        if (deviceSubject.getValue() != null) {
            return deviceSubject.getValue();
        }

        // With no cached device, the bonded list is searched by address and a match is cached; if
        // nothing matches, state 2 is published before the throw.
        for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (d.getAddress().equals(deviceAddress)) {
                deviceSubject.onNext(d);
                return d;
            }
        }
        closeGatt(2);
        throw BluetoothException.noBondOrPairing();
    }

    private void connectGatt() throws BluetoothException {
        BluetoothDevice device = findDevice();
        // Opens a connection only when none is held, publishing 4 first; autoConnect is false, so
        // the stack makes a direct connection attempt.
        if (gatt == null) {
            connectionStateSubject.onNext(4);
            gatt = device.connectGatt(null, false, gattCallback);
        }
    }

    /**
     * All four setup commands use priority 1. They go through the public enqueue methods, so
     * they are scheduled rather than queued inline.
     */
    private void enqueueSetupCommands() {
        enqueueRead(AudreyBleConstants.chromaServiceUuid,
            AudreyBleConstants.chromaNotifyCharacteristicUuid, null, 1);
        enqueueRead(AudreyBleConstants.deviceInfoServiceUuid,
            AudreyBleConstants.manufacturerNameUuid, null, 1);
        enqueueRead(AudreyBleConstants.deviceInfoServiceUuid,
            AudreyBleConstants.pnpIdUuid, null, 1);
        enqueueNotification(AudreyBleConstants.chromaServiceUuid,
            AudreyBleConstants.chromaNotifyCharacteristicUuid, true, 1);
    }

    private void enqueueOperation(Object token, BluetoothCommand operation) {
        // A fresh Object gives each untokened command its own key in the queue.
        if (token == null) {
            token = new Object();
        }

        operationQueue.put(
            token,
            operation
        );
    }

    private void cancelTimeout() {
        // Clears the in-flight marker and then pumps the queue; this is also how the queue moves
        // on after a timeout or a failed start.
        SchedulerTransformers.dispose(timeoutSubscription);
        pending = null;
        try {
            Thread.sleep(2L);
        } catch (InterruptedException e) {
            Timber.e(e);
        }
        processNextOperation();
    }

    private void processNextOperation() {
        try {
            // connectGatt reopens the connection after the handle was closed; a failure is only
            // logged, and the state check below keeps commands queued.
            connectGatt();
        } catch (BluetoothException e) {
            Timber.e(e);
        }

        // Only one command runs at a time: a non-null pending means a callback or the timer is
        // still due.
        if (pending != null) {
            return;
        }

        if (connectionStateSubject.getValue() != 5) {
            return;
        }

        BluetoothCommand operation = operationQueue.pop();
        if (operation == null) {
            return;
        }

        // The pending types and the 2 s timer are set before execute; if execute throws,
        // cancelTimeout clears them and the command is dropped rather than queued again.
        trackPendingCallbacks(operation);

        try {
            GattOperations.execute(gatt, operation);
        } catch (Exception ex) {
            cancelTimeout();
            Timber.e(ex);
        }
    }

    private void trackPendingCallbacks(BluetoothCommand operation) {
        pending = new PendingCallbacks();

        switch (operation.getType()) {
            // read characteristic
            case 1:
                pending.callbackTypes.add(GattCallbackType.CHARACTERISTIC_READ);
                break;

            // write characteristic
            case 2:
                pending.callbackTypes.add(GattCallbackType.CHARACTERISTIC_WRITE);
                // A write that requires a response also waits for a change notification on the
                // characteristic before the next command runs.
                if (operation.isResponseRequired()) {
                    pending.callbackTypes.add(GattCallbackType.CHARACTERISTIC_CHANGED);
                }
                break;

            // set characteristic notification
            case 0:
                pending.callbackTypes.add(GattCallbackType.DESCRIPTOR_WRITE);
                break;
        }

        SchedulerTransformers.dispose(timeoutSubscription);
        // Any earlier timer is disposed first; this one runs onTimeout on the scheduler 2 s after
        // the start unless the last awaited callback cancels it.
        timeoutSubscription = Observable
            .timer(2000L, TimeUnit.MILLISECONDS)
            .subscribeOn(scheduler)
            .observeOn(scheduler)
            .subscribe(timeout -> onTimeout(operation, timeout)
            );
    }

    private void onTimeout(BluetoothCommand operation, Long timeout) throws Exception {
        StringBuilder log = new StringBuilder();
        log.append("Timeout with callbacks remaining: ");
        for (GattCallbackType callbackType : pending.callbackTypes) {
            log.append(callbackType.toString());
            log.append(" ");
        }
        Timber.v(log.toString());
        // If the only thing missing is the change notification of a write that requires a
        // response, the connection is kept and the write is sent again at once. Any other leftover
        // closes the connection and publishes 4. In both cases the command is queued again under a
        // new token. For example, a read that timed out is retried after reconnection and service
        // discovery reach 5 again.
        if (pending.callbackTypes.size() != 1
            || !pending.callbackTypes.contains(GattCallbackType.CHARACTERISTIC_CHANGED)) {
            closeGatt(4);
        }
        enqueueOperation(null, operation);
        cancelTimeout();
    }

    public Observable<Integer> connectionStates() {
        // The subject itself is returned, so a new subscriber first gets the latest state.
        return connectionStateSubject;
    }

    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        // Filters by this connection's address only; onScanResult checks the address of each
        // result again.
        scanFilters.add(new ScanFilter.Builder().setDeviceAddress(deviceAddress).build());
        return scanFilters;
    }

    private void subscribeToAction(Action action) {
        // Errors from a posted action end in logSubscribedActionError, so a thrown
        // BluetoothException never reaches the code that posted it.
        disposables.add(Completable.fromAction(action)
            .subscribeOn(scheduler)
            .subscribe(BluetoothConnection::noOp,
                BluetoothConnection::logSubscribedActionError)
        );
    }

    private static void noOp() throws Exception {

    }

    private static void logSubscribedActionError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error in subscribed action");
    }

    private String bytesToString(byte[] data) {
        StringBuilder result = new StringBuilder();
        // Bytes are written as signed decimals, each followed by a comma, so {1, -1} gives
        // "1,-1,".
        for (byte b : data) {
            result.append(b).append(",");
        }
        return result.toString();
    }
}
