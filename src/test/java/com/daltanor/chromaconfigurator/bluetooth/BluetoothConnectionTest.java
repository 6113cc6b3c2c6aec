/*
 * Robolectric tests for the Bluetooth link to a bonded charger and for the controller that
 * switches the adapter. setUp enables a shadow adapter, bonds one device at a fixed address and
 * installs serveChargerTable as its connection interceptor, so any GATT connection the app opens
 * gets a fake GATT table and a wrapped callback that records each read, write and descriptor write
 * in charger. The tests then drive scans, connection changes and broadcasts by hand and await the
 * effects; tearDown disconnects the link and undoes any RxJava scheduler hook.
 */
package com.daltanor.chromaconfigurator.bluetooth;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.content.Intent;
import android.os.Looper;

import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConnection;
import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothController;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyBleConstants;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothConnectionTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    // As the app uses them: the chroma service is 1523, its write characteristic 1524, its
    // notifying characteristic 1525.
    private static final UUID SERVICE = AudreyBleConstants.chromaServiceUuid;
    private static final UUID WRITE = AudreyBleConstants.chromaWriteCharacteristicUuid;
    private static final UUID NOTIFY = AudreyBleConstants.chromaNotifyCharacteristicUuid;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks append from other threads while the test thread reads, so a copy-on-write list
     * keeps each read consistent.
     */
    private final List<String> charger = new CopyOnWriteArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothConnection link;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(this::serveChargerTable);
    }

    @After
    public void tearDown() {
        if (link != null) {
            link.disconnect();
        }
        // The setEnabled test swaps the computation scheduler for a TestScheduler; resetting here
        // restores the default so it does not leak into later tests.
        RxJavaPlugins.reset();
    }

    /** The charger's GATT table, and a callback that records what reaches the charger. */
    private void serveChargerTable(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService chroma = new BluetoothGattService(SERVICE, 0);
        chroma.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // The notifying characteristic gets read and notify properties and a one-byte value, plus
        // the 2902 descriptor, the standard client configuration descriptor a client writes to
        // switch notifications on.
        BluetoothGattCharacteristic notify = characteristic(NOTIFY, 1);
        notify.addDescriptor(new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        chroma.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(AudreyBleConstants.deviceInfoServiceUuid, 0);
        info.addCharacteristic(characteristic(AudreyBleConstants.manufacturerNameUuid, 'A'));
        info.addCharacteristic(characteristic(AudreyBleConstants.pnpIdUuid, 2));
        shadow.addDiscoverableService(chroma);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(notify);
        // The app's own callback is captured before it is replaced, and every override forwards to
        // it, so the app sees the same events while the test records them.
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                appCallback.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // substring(4, 8) keeps the short id of a base UUID string: for 00001525-0000-...
                // it yields 1525, which is the form the log entries use.
                charger.add("read " + c.getUuid().toString().substring(4, 8));
                appCallback.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Write entries add the bytes the characteristic holds, so writing {1} logs "write
                // 1524 [1]".
                charger.add("write " + c.getUuid().toString().substring(4, 8) + " " + Arrays.toString(c.getValue()));
                appCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                charger.add("notify " + d.getCharacteristic().getUuid().toString().substring(4, 8)
                    + " " + Arrays.toString(d.getValue()));
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                appCallback.onCharacteristicChanged(g, c);
            }
        });
    }

    /**
     * Every readable characteristic here carries one byte; larger ints are cut to their low byte,
     * and 'A' is stored as 65.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(new byte[]{(byte) value});
        return c;
    }

    @Test
    public void chargerLinkScansConnectsSetsUpAndSendsEachWriteAfterTheLastWasAcknowledged()
        throws Exception {
        BluetoothController controller = new BluetoothController();
        controller.register(app);
        link = new BluetoothConnection(controller, ADDRESS);
        List<Integer> states = new CopyOnWriteArrayList<>();
        link.connectionStates().subscribe(states::add);
        // Both writes are queued before any connection exists, so they must wait for scanning,
        // connection and setup.
        link.enqueueCharacteristicWrite(null, SERVICE, WRITE, new byte[]{1}, 0, true);
        link.enqueueCharacteristicWrite(null, SERVICE, WRITE, new byte[]{2}, 0, true);

        // The bonded charger is dialled, and scanned for until it is seen.
        await(() -> shadowOf(device).getBluetoothGatts().size() == 1);
        // The single active scan must be filtered on the charger's address.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        await(() -> scanner.getActiveScans().size() == 1);
        assertEquals(ADDRESS, scanner.getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());
        // The scan result is delivered by hand; the link must stop scanning once it has seen the
        // charger.
        scanner.getActiveScans().get(0).scanCallback()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0L));
        await(() -> scanner.getActiveScans().isEmpty());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
            BluetoothProfile.STATE_CONNECTED);
        // Setup reads and the notification subscription go first, then the first write, which
        // waits for the charger's answer.
        await(() -> charger.size() == 5);
        // After the fifth entry the test waits and then checks there are still only five, showing
        // the second write is held back until the charger answers the first.
        Thread.sleep(300);
        // [1, 0] is the standard enable-notification value written to the 2902 descriptor; the
        // three reads come before it and all of these precede the first write.
        assertEquals(Arrays.asList("read 1525", "read 2a29", "read 2a50", "notify 1525 [1, 0]",
            "write 1524 [1]"), charger);
        // The link must have reported exactly these three states, in this order, by this point.
        assertEquals(Arrays.asList(-1, 4, 5), states);

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic answer = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // The charger's answer is injected on the notifying characteristic, which releases the
        // second write.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, answer, new byte[]{0});
        await(() -> charger.size() == 6);
        assertEquals("write 1524 [2]", charger.get(5));

        // No answer to the second write within 2 s: it is sent again on the same link.
        await(() -> charger.size() == 7);
        // The resend repeats the bytes unchanged, and the last reported state is still 5, so the
        // link was not re-established.
        assertEquals("write 1524 [2]", charger.get(6));
        assertEquals(5, (int) states.get(states.size() - 1));
    }

    @Test
    public void setEnabledCompletesAtTheTargetStateAndFailsAfterSixSecondsWithoutIt()
        throws Exception {
        TestScheduler clock = new TestScheduler();
        // From here every computation-scheduler timer runs on virtual time that moves only with
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        shadowOf(adapter).setEnabled(false);
        BluetoothController controller = new BluetoothController();
        controller.register(app);

        TestObserver<Void> enabling = controller.setEnabled(true).test();
        broadcastState(BluetoothAdapter.STATE_TURNING_ON);
        // The turning-on broadcast alone must not complete the call; only the target state does.
        Thread.sleep(200);
        enabling.assertNotComplete();
        broadcastState(BluetoothAdapter.STATE_ON);
        assertTrue(enabling.await(2, TimeUnit.SECONDS));
        enabling.assertComplete();

        // The adapter is told to turn off but never reports it.
        TestObserver<Void> disabling = controller.setEnabled(false).test();
        // The pause gives the call time to schedule its timeout on the virtual clock; a timer
        // scheduled after the clock moved would count from the later time.
        Thread.sleep(200);
        // At 5.9 s of virtual time the call must still be pending; the further 0.1 s reaches 6 s,
        // where it must fail with a TimeoutException.
        clock.advanceTimeBy(5900, TimeUnit.MILLISECONDS);
        disabling.assertNotTerminated();
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        assertTrue(disabling.await(2, TimeUnit.SECONDS));
        disabling.assertError(TimeoutException.class);
    }

    @Test
    public void turningBluetoothOnFromTheChargerPageDialsTheCharger() throws Exception {
        shadowOf(adapter).setEnabled(false);
        BluetoothController controller = new BluetoothController();
        controller.register(app);
        link = new BluetoothConnection(controller, ADDRESS);
        List<Integer> states = new CopyOnWriteArrayList<>();
        link.connectionStates().subscribe(states::add);
        // Waits for the link to report state 0 while the adapter is still off.
        await(() -> states.contains(0));

        link.setEnabled(true);
        // The adapter reports enabled straight away; the ON broadcast is then sent by hand, after
        // which the charger must be dialled and scanned for.
        assertTrue(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);

        await(() -> shadowOf(device).getBluetoothGatts().size() == 1);
        await(() -> shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size() == 1);
        assertEquals(4, (int) states.get(states.size() - 1));
    }

    private void broadcastState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Broadcasts are delivered through the main looper, so idling it runs the receivers before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
