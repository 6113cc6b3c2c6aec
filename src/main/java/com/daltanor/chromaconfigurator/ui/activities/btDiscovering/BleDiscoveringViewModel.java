/*
 * Finds nearby supported Bluetooth devices that are not yet stored, pairs with one, and saves it
 * to the database once it is bonded. startDiscovery turns Bluetooth on and restarts adapter
 * discovery in a loop. Found-device broadcasts are filtered by name and against the stored MAC
 * addresses before being published through foundDevices. pairDevice stops the scan, bonds the
 * device, and waits on bondStateSubject, which the bond-state receiver refreshes; it then creates
 * and saves a database record and posts true to pairingState. Both receivers are registered in the
 * constructor and unregistered in onCleared, which also disposes every subscription held in
 * disposables.
 */
package com.daltanor.chromaconfigurator.ui.activities.btDiscovering;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothBonds;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothController;
import com.daltanor.chromaconfigurator.bluetooth.base.exceptions.BluetoothException;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.util.Toaster;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;

import timber.log.Timber;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Completable;
import io.reactivex.functions.Predicate;
import io.reactivex.CompletableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BleDiscoveringViewModel extends AndroidViewModel {
    private final BluetoothController bluetoothController;
    private final DeviceRepository deviceRepository;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Collects the database subscription, the scan loop and every pairing chain so onCleared can
     * cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Kept separately so stopDiscovery can end the scan loop without touching the other
     * subscriptions.
     */
    private Disposable scanDisposable;

    // Addresses of devices already saved in the database
    private Set<String> knownAddresses;

    /**
     * Supported, unsaved devices keyed by MAC address. After the constructor, the same map
     * instance is mutated and reposted, so observers receive that one object each time.
     */
    private final MutableLiveData<Map<String, BluetoothDevice>> foundDevices = new MutableLiveData<>();
    /**
     * Receives true once a device has been bonded and saved; nothing in this class posts false.
     */
    private MutableLiveData<Boolean> pairingState = new MutableLiveData<>();

    // Devices being paired, keyed by address, updated on bond state changes
    private final BehaviorSubject<Map<String, BluetoothDevice>> bondStateSubject =
            BehaviorSubject.create();

    public BleDiscoveringViewModel(Application application) {
        super(application);

        // The cast assumes the process Application is ChromaApplication, which supplies the
        // repository and the Bluetooth controller.
        ChromaApplication app = (ChromaApplication) application;
        deviceRepository = app.getDeviceRepository();

        // Until the first database emission arrives, knownAddresses stays null and onDeviceFound
        // drops every device.
        subscribeToDatabase();

        bluetoothController = app.getBluetoothService();
        // requireNonNull fails fast if the system returns no BluetoothManager service.
        bluetoothAdapter = Objects.requireNonNull(app.getSystemService(BluetoothManager.class))
                .getAdapter();

        registerFoundReceiver();
        registerBondReceiver();

        // Seeds both maps with empty instances because later code reads them through getValue and
        // expects a map. setValue must run on the main thread.
        bondStateSubject.onNext(new HashMap<>());
        foundDevices.setValue(new HashMap<>());
    }

    @Override
    protected void onCleared() {
        // Disposing first stops the scan loop and any pairing in flight. stopDiscovery then also
        // cancels the adapter's discovery, and the receivers are unregistered so the application
        // context drops its references to this model.
        disposables.dispose();

        stopDiscovery();
        unregisterFoundReceiver();
        unregisterBondReceiver();
        super.onCleared();
    }

    private void subscribeToDatabase() {
        disposables.add(deviceRepository.getDeviceMap()
                .subscribe(this::updateKnownAddresses));
    }

    /**
     * Rebuilds the address set on each emission and swaps the reference, so a device removed from
     * the database also drops out of the filter.
     */
    private void updateKnownAddresses(Map<Long, Device> deviceMap) throws Exception {
        Set<String> addresses = new HashSet<>();
        for (Device device : deviceMap.values()) {
            addresses.add(device.macAddress);
        }
        knownAddresses = addresses;
    }

    public void startDiscovery() {
        // Empties the shared found-devices map in place, so a new scan starts from nothing.
        Objects.requireNonNull(foundDevices.getValue()).clear();

        // Enables Bluetooth first, then runs the endless discovery loop until stopDiscovery or
        // onCleared disposes it.
        scanDisposable = bluetoothController.setEnabled(true)
                .andThen(createDiscoveryObservable())
                .subscribe();
        disposables.add(scanDisposable);
    }

    public void stopDiscovery() {
        Objects.requireNonNull(foundDevices.getValue()).clear();

        SchedulerTransformers.dispose(scanDisposable);
        // Disposing only stops further loop passes; the adapter's current discovery has to be
        // cancelled explicitly.
        bluetoothAdapter.cancelDiscovery();
    }

    private CompletableSource createDiscoveryObservable() {
        // Each pass runs discoverDevices and holds its completion for 5000 ms, then repeat
        // resubscribes, so discovery restarts about every five seconds. delay uses RxJava's
        // computation scheduler, so passes after the first run there.
        return Completable.fromAction(this::discoverDevices)
                .delay(5000, TimeUnit.MILLISECONDS)
                .repeat();
    }

    private void discoverDevices() throws Exception {
        // Cancelling before restarting gives each pass a fresh discovery run.
        bluetoothAdapter.cancelDiscovery();

        // If the adapter still reports discovering, or startDiscovery accepts the request, the
        // pass ends quietly; only a refused start is logged.
        if (bluetoothAdapter.isDiscovering() || bluetoothAdapter.startDiscovery()) {
            return;
        }

        Timber.w("Discovery was unable to start");
    }

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // The filter registers only ACTION_FOUND; this check ignores any other action that
            // reaches the receiver.
            if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
                return;
            }

            onDeviceFound(device);
        }
    };

    private void registerFoundReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

        getApplication().registerReceiver(foundReceiver, intentFilter);
    }

    private void unregisterFoundReceiver() {
        getApplication().unregisterReceiver(foundReceiver);
    }

    private void onDeviceFound(BluetoothDevice device) {
        // Locks on the LiveData object so concurrent found events cannot interleave their reads
        // and writes of the shared map.
        synchronized (foundDevices) {
            Map<String, BluetoothDevice> deviceMap = Objects.requireNonNull(foundDevices.getValue());

            boolean isChroma = false;
            // A device counts as supported only when its name exactly equals one of
            // BluetoothConstants.deviceNames; a null name never matches.
            for (String deviceName : BluetoothConstants.deviceNames) {
                if (deviceName.equals(device.getName())) {
                    isChroma = true;
                    break;
                }
            }

            if (!isChroma) {
                return;
            }

            // Only list supported devices that are not saved yet
            if (knownAddresses == null || knownAddresses.contains(device.getAddress())) {
                return;
            }

            Timber.v("Supported device discovered: name=%s, address=%s",
                    device.getName(), device.getAddress());

            // Keying by address means repeated found broadcasts for one device replace its entry
            // rather than adding duplicates; postValue delivers the map to observers on the main
            // thread.
            deviceMap.put(device.getAddress(), device);
            foundDevices.postValue(deviceMap);
        }
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing; this value is only logged, and
                // the bonding wait reads the device's own bond state instead.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Timber.v("Device: Address=%s, Bond state=%d", device.getAddress(),
                        bondState);

                // Every bond-state change, for any device, is written into the pending map and
                // re-emitted; this emission is what lets the takeUntil wait in bondDevice
                // complete.
                synchronized (bondStateSubject) {
                    Map<String, BluetoothDevice> deviceMap = bondStateSubject.getValue();
                    deviceMap.put(device.getAddress(), device);
                    bondStateSubject.onNext(deviceMap);
                }
            }
        }
    };

    private void registerBondReceiver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        getApplication().registerReceiver(bondReceiver, intentFilter);
    }

    private void unregisterBondReceiver() {
        getApplication().unregisterReceiver(bondReceiver);
    }

    /**
     * Runs when the deferred chain in pairDevice is subscribed on the io scheduler, so the
     * blocking unpair wait stays off the main thread. An existing bond is removed before a new one
     * is created, and each failure path ends in an error Completable instead of throwing.
     */
    private Completable bondDevice(BluetoothDevice device) {
        if (BluetoothBonds.isBonded(device.getAddress())) {
            Timber.v("Device previously bonded, removing bond");
            try {
                BluetoothBonds.unpairAndWait(device, 3000);
            } catch (TimeoutException e) {
                synchronized (bondStateSubject) {
                    bondStateSubject.getValue().remove(device.getAddress());
                }
                return Completable.error(new BluetoothException("Unable to remove previous pairing"));
            }
        }

        Timber.v("Creating bond");
        if (!device.createBond()) {
            synchronized (bondStateSubject) {
                bondStateSubject.getValue().remove(device.getAddress());
            }

            Toaster.show("Please try again");
            return Completable.error(new Exception("Unable to pair"));
        }

        // Completes once the bond receiver reports this device as bonded
        return bondStateSubject
                .takeUntil((Predicate<Map<String, BluetoothDevice>>) map -> isBonded(device, map))
                .ignoreElements();
    }

    /**
     * Queries the live bond state of the device object stored for this address, and returns false
     * when the address is absent. BehaviorSubject replays its latest map on subscription, so a
     * device that is already bonded completes the wait at once.
     */
    private static boolean isBonded(BluetoothDevice device,
                                    Map<String, BluetoothDevice> deviceMap) throws Exception {

        BluetoothDevice mapped = deviceMap.get(device.getAddress());
        return mapped != null && mapped.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * A second request for an address already in the pending map is ignored. That entry is
     * removed only when removing an old bond times out or createBond fails.
     */
    public void pairDevice(BluetoothDevice device) {
        // The map is changed directly without an emission, so the entry only marks this address as
        // in progress.
        Map<String, BluetoothDevice> deviceMap = bondStateSubject.getValue();
        if (deviceMap.containsKey(device.getAddress())) {
            Timber.v("Already pairing with: %s", device.getAddress());
            return;
        }

        deviceMap.put(device.getAddress(), device);

        // Stopping discovery before bonding also clears the found-devices map.
        stopDiscovery();

        Timber.v("Pair device: type:%s, class:%d, major:%d",
                device.getType(),
                device.getBluetoothClass().getDeviceClass(),
                device.getBluetoothClass().getMajorDeviceClass());

        // defer postpones bondDevice until subscription, so with subscribeOn(io) its blocking work
        // runs on an io thread. After bonding, a database record is created from the device name,
        // given the MAC address and saved; only then does notifyPaired post true. Any failure is
        // logged, and pairingState is left unchanged.
        Disposable disposable = Completable.defer(() -> bondDevice(device))
                .andThen(deviceRepository.addDeviceByName(device.getName()))
                .flatMapCompletable(dbDevice -> assignAddressAndSave(device, dbDevice))
                .subscribeOn(Schedulers.io())
                .subscribe(this::notifyPaired, Timber::e);
        disposables.add(disposable);
    }

    /**
     * Sets the address on the fetched record before saving, so the saved device appears in
     * knownAddresses on the next database emission.
     */
    private CompletableSource assignAddressAndSave(BluetoothDevice device, Device dbDevice) throws Exception {
        dbDevice.macAddress = device.getAddress();
        return deviceRepository.saveDevice(dbDevice);
    }

    private void notifyPaired() throws Exception {
        pairingState.postValue(true);
    }

    public void observeFoundDevices(LifecycleOwner owner, Observer<Map<String, BluetoothDevice>>
            observer) {
        foundDevices.observe(owner, observer);
    }

    public void observePairingState(LifecycleOwner owner, Observer<Boolean> observer) {
        pairingState.observe(owner, observer);
    }
}
