/*
 * Tests the reconnection-cancelled screen for a single stored charger. The @Before method stores a
 * charger by its supported name and starts the screen with that device id and the factory class as
 * extras. It then idles two seconds so startup work runs, and each test acts on that activity. One
 * test deletes the device and expects RESULT_CANCELED. The other checks that the info button
 * forwards both extras to the settings screen and that reconnect finishes with RESULT_OK.
 */
package com.daltanor.chromaconfigurator.ui.activities.btReconnectionCancelled;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFactory;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.activities.deviceSettings.DeviceSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class BtReconnectionCancelledActivityTest {
    private DeviceRepository repository;
    private Device charger;
    private BtReconnectionCancelledActivity activity;

    @Before
    public void startScreenForCharger() {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        repository = app.getDeviceRepository();
        charger = repository.addDeviceByName(BluetoothConstants.deviceNames[0]).blockingGet();
        // The extra keys are literal strings, so they must equal the keys the activity reads; the
        // second test checks the same keys on the forwarded intent.
        Intent intent = new Intent(app, BtReconnectionCancelledActivity.class)
                .putExtra("bundle_key_EXTRA_DEVICE_ID", charger.deviceId)
                .putExtra("bundle_key_EXTRA_DEVICE_FACTORY_KLASS", AudreyDeviceFactory.class);
        activity = Robolectric.buildActivity(BtReconnectionCancelledActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void closesWhenItsDeviceIsRemoved() throws Exception {
        assertFalse(activity.isFinishing());

        // blockingAwait finishes the delete first; the screen's reaction is asynchronous, so
        // isFinishing is polled.
        repository.deleteDevice(charger.deviceId).blockingAwait();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void infoOpensTheDeviceSettingsAndReconnectClosesWithOk() {
        activity.findViewById(R.id.bt_reconnection_cancelled_iv_info).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(AudreyDeviceFactory.class, settings.getSerializableExtra("bundle_key_EXTRA_DEVICE_FACTORY_KLASS"));
        // A missing id makes getLongExtra return -1, which fails the comparison with the stored
        // id.
        assertEquals(charger.deviceId, settings.getLongExtra("bundle_key_EXTRA_DEVICE_ID", -1));

        activity.findViewById(R.id.bt_reconnection_cancelled_bt_reconnect).performClick();
        // Checked without awaiting, so the reconnect click must finish the activity within the
        // click itself.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
