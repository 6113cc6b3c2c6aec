/*
 * Fakes a charger on Robolectric's Bluetooth shadows. The constructor enables the default adapter,
 * marks the charger bonded, and installs serve to run when the app opens GATT to it. serve builds
 * the charger's services and wraps the app's GATT callback so each write is recorded and answered
 * with a notification. Tests build a ChargerLink, store a device at its address, open the UI, then
 * call connect. Afterwards received and writeCount read the recorded writes, while the static
 * helpers read the stored device and effects back from the repository.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Dialog;
import android.view.ViewGroup;

import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.bluetooth.razer.model.AudreyBtEffect;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromakit2.ChromaDialog;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A charger under Robolectric's Bluetooth shadows: bonded, serving the chroma GATT table and
 * answering every write; it records what reaches it.
 */
public class ChargerLink {
    /**
     * store writes this address into the device, tying the stored row to the shadowed remote
     * device.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:06";
    // As the app uses them: service 1523, write characteristic 1524, notifying characteristic 1525.
    private static final UUID SERVICE = AudreyBleConstants.chromaServiceUuid;
    private static final UUID WRITE = AudreyBleConstants.chromaWriteCharacteristicUuid;
    private static final UUID NOTIFY = AudreyBleConstants.chromaNotifyCharacteristicUuid;

    /**
     * The default adapter is the one the app uses too, so shadow settings made here apply to the
     * app.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice charger = adapter.getRemoteDevice(ADDRESS);
    /**
     * Writes are added from the GATT callback while test code polls the list; the copy-on-write
     * list lets received iterate while writes are added without a ConcurrentModificationException.
     */
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();

    public ChargerLink() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(charger));
        // The interceptor runs when a GATT connection to this device is opened, which is when
        // serve sets up that connection's services and callback.
        shadowOf(charger).setGattConnectionInterceptor(this::serve);
    }

    /** Stores a charger at this address, as pairing one does. */
    public static Device store(ChromaApplication app) {
        // addDeviceByName creates a device for the first known device name; the address is then
        // set and saved so the app looks for this charger.
        Device device = app.getDeviceRepository().addDeviceByName(BluetoothConstants.deviceNames[0]).blockingGet();
        device.macAddress = ADDRESS;
        app.getDeviceRepository().saveDevice(device).blockingAwait();
        return device;
    }

    static Device stored(ChromaApplication app, long deviceId) {
        // blockingFirst takes the current device map; get gives null when the id is absent.
        return app.getDeviceRepository().getDeviceMap().blockingFirst().get(deviceId);
    }

    public static Effect storedEffect(ChromaApplication app, long deviceId, int scope) {
        // loadDevice with an AudreyDeviceFactory yields the device with its effects, and getEffect
        // picks the one for the scope: 0 main, 1 standby in these tests.
        return app.getDeviceRepository().loadDevice(deviceId, new AudreyDeviceFactory(), app)
                .blockingFirst().getEffect(scope);
    }

    /** The charger shows up in the app's scan and accepts its connection. */
    public void connect() throws InterruptedException {
        // The waits ensure that exactly one GATT connection and one active scan exist before the
        // scan result is delivered and success is simulated, so both land on the app's live
        // callbacks.
        await(() -> shadowOf(charger).getBluetoothGatts().size() == 1);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        await(() -> scanner.getActiveScans().size() == 1);
        scanner.getActiveScans().get(0).scanCallback()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(charger, null, -40, 0L));
        shadowOf(charger).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** In the effect editor that a tap just opened, picks the named mode. */
    static void pickInEditor(String mode) {
        // Each idle gives the main looper 500 ms of posted work: showing the editor, opening the
        // mode popup, then applying the pick.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof ChromaDialog && editor.isShowing());
        editor.findViewById(com.daltanor.chromakit2.R.id.imgSelectedMode).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewGroup modes = editor.findViewById(com.daltanor.chromakit2.R.id.popupMenuHolder);
        // Modes are found by view tag, so the name passed must match the tag exactly.
        modes.findViewWithTag(mode).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Whether an effect command with this effect's profile and effect id reached the charger. */
    public boolean received(Effect effect) {
        AudreyBtEffect sent = AudreyBtEffect.fromSettings(effect);
        for (byte[] w : writes) {
            // A write counts when it is 18 bytes long, has 0x10 and 0x03 at offsets 4 and 5, and
            // has the effect's profile at 6 and its effect id at 8; byte 7 is not compared.
            if (w.length == 18 && w[4] == 0x10 && w[5] == 0x03 && w[6] == sent.getProfile() && w[8] == sent.getEfxId()) {
                return true;
            }
        }
        // false covers no writes at all as well as no matching write.
        return false;
    }

    /** How many writes reached the charger so far. */
    public int writeCount() {
        return writes.size();
    }

    /**
     * One service holds the write characteristic and the notifying characteristic, which carries
     * one descriptor. A second service exposes the two readable info characteristics. Both are
     * made discoverable, and notification is allowed on the notifying characteristic.
     */
    private void serve(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService chroma = new BluetoothGattService(SERVICE, 0);
        chroma.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = readable(NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        chroma.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(AudreyBleConstants.deviceInfoServiceUuid, 0);
        info.addCharacteristic(readable(AudreyBleConstants.manufacturerNameUuid));
        info.addCharacteristic(readable(AudreyBleConstants.pnpIdUuid));
        shadow.addDiscoverableService(chroma);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(notify);
        // The app's callback is taken before it is replaced, so the wrapper can forward each event
        // to it.
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            // The app's own callback gets every event; each write is recorded and answered.
            public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
            public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(g, c, s); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g, d, s); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                // The value is recorded before the app hears of the write; then a one-byte
                // notification of 0 on the notifying characteristic answers every write.
                writes.add(c.getValue());
                app.onCharacteristicWrite(g, c, s);
                app.onCharacteristicChanged(g, notify, new byte[]{0});
            }
        });
    }

    /**
     * Each readable characteristic holds the single byte 1, so a read on it returns a value.
     */
    private static BluetoothGattCharacteristic readable(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(new byte[]{1});
        return c;
    }
}
