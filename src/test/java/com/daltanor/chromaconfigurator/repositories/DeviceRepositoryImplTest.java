package com.daltanor.chromaconfigurator.repositories;

import static com.daltanor.chromaconfigurator.ChromaApplicationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.Color;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.bluetooth.razer.model.AudreyBtEffect;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyBleConstants;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFactory;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceEffectController;

import io.reactivex.observers.TestObserver;
import io.reactivex.subscribers.TestSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class DeviceRepositoryImplTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    // As the app uses them: service 1523, write characteristic 1524, notifying characteristic 1525.
    private static final UUID SERVICE = AudreyBleConstants.chromaNotifyCharacteristicUuid;
    private static final UUID WRITE = AudreyBleConstants.chromaServiceUuid;
    private static final UUID NOTIFY = AudreyBleConstants.chromaWriteCharacteristicUuid;

    private final List<byte[]> writes = new CopyOnWriteArrayList<>();

    @Test
    public void chargerIsAddedByNameSendsItsEffectIsResetAndDeleted() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice charger = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(charger));
        shadowOf(charger).setGattConnectionInterceptor(this::serveCharger);

        DeviceRepository repository = app.getDeviceRepository();
        TestSubscriber<Map<Long, Device>> maps = repository.getDeviceMap().test();
        maps.awaitCount(1);
        Device device = repository.addDeviceByName("Razer Charging Pad").blockingGet();
        assertEquals(1, device.deviceType);
        maps.awaitCount(2);
        assertTrue(maps.values().get(1).containsKey(device.deviceId));
        device.macAddress = ADDRESS;
        repository.saveDevice(device).blockingAwait();

        // The charger model dials the charger and sends it its main effect.
        DeviceEffectController<ChromaDevice> controller = new DeviceEffectController<>(repository);
        controller.observeDevice(app, new AudreyDeviceFactory(), device.deviceId);
        await(controller::hasDevice);
        await(() -> shadowOf(charger).getBluetoothGatts().size() == 1);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        await(() -> scanner.getActiveScans().size() == 1);
        scanner.getActiveScans().get(0).scanCallback()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(charger, null, -40, 0L));
        shadowOf(charger).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AudreyBtEffect main = AudreyBtEffect.fromSettings(AudreyDeviceFactory.createMainEffect());
        await(() -> sentEffect(main));

        // Reset puts the edited main effect back to the charger's defaults.
        controller.updateEffect(0, 1, Color.RED, 100);
        await(() -> controller.getDeviceSingle().blockingGet().getEffect(0).effect == 1);
        controller.resetDevice();
        Effect defaults = AudreyDeviceFactory.createMainEffect();
        await(() -> controller.getDeviceSingle().blockingGet().getEffect(0).effect == defaults.effect);
        assertEquals(defaults.brightness, controller.getDeviceSingle().blockingGet().getEffect(0).brightness);

        // Deleting it drops it from the device map and ends its stream.
        TestObserver<ChromaDevice> stream = controller.getDeviceStream().test();
        controller.removeDevice();
        maps.awaitCount(3);
        assertFalse(maps.values().get(2).containsKey(device.deviceId));
        assertTrue(stream.await(5, TimeUnit.SECONDS));
        stream.assertComplete();
    }

    private boolean sentEffect(AudreyBtEffect effect) {
        for (byte[] w : writes) {
            if (w.length == 18 && w[4] == 0x10 && w[5] == 0x03 && w[6] == effect.getProfile() && w[8] == effect.getEfxId()) {
                return true;
            }
        }
        return false;
    }

    /** The charger's GATT table; it answers every write on its notifying characteristic. */
    private void serveCharger(BluetoothGatt gatt) {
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
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue());
                app.onCharacteristicWrite(g, c, status);
                app.onCharacteristicChanged(g, notify, new byte[]{0});
            }
        });
    }

    private static BluetoothGattCharacteristic readable(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(new byte[]{1});
        return c;
    }
}
