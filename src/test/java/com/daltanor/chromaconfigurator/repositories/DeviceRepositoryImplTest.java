/*
 * Follows a charger device through the device repository, from creation to deletion. ChargerLink
 * stores a charger device and records what is sent over its link. A subscriber to getDeviceMap
 * counts emissions: one before the charger exists, one after it is added and one after it is
 * removed. A DeviceEffectController observes the charger with AudreyDeviceFactory. It sends the
 * main effect when the link connects, then the test edits that effect, resets it and deletes the
 * device.
 */
package com.daltanor.chromaconfigurator.repositories;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFactory;
import com.daltanor.chromaconfigurator.devices.audrey.ChargerLink;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceEffectController;

import io.reactivex.observers.TestObserver;
import io.reactivex.subscribers.TestSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class DeviceRepositoryImplTest {
    @Test
    public void chargerIsAddedByNameSendsItsEffectIsResetAndDeleted() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        ChargerLink charger = new ChargerLink();

        DeviceRepository repository = app.getDeviceRepository();
        TestSubscriber<Map<Long, Device>> maps = repository.getDeviceMap().test();
        // The first emission is the map before the charger exists, so later checks can pick the
        // map after each change by its index.
        maps.awaitCount(1);
        Device device = ChargerLink.store(app);
        // Chargers are stored with device type 1, while the phone looked up in other tests has
        // type 0.
        assertEquals(1, device.deviceType);
        maps.awaitCount(2);
        assertTrue(maps.values().get(1).containsKey(device.deviceId));

        // The charger model dials the charger and sends it its main effect.
        DeviceEffectController<ChromaDevice> controller = new DeviceEffectController<>(repository);
        controller.observeDevice(app, new AudreyDeviceFactory(), device.deviceId);
        await(controller::hasDevice);
        // The link connects only after the controller holds the device, so the main effect it
        // receives comes from that connection.
        charger.connect();
        await(() -> charger.received(AudreyDeviceFactory.createMainEffect()));

        // Reset puts the edited main effect back to the charger's defaults.
        controller.updateEffect(0, 1, Color.RED, 100);
        // Waiting until the edited slot 0 is stored makes sure the reset below has a change to
        // undo.
        await(() -> ChargerLink.storedEffect(app, device.deviceId, 0).effect == 1);
        controller.resetDevice();
        Effect defaults = AudreyDeviceFactory.createMainEffect();
        await(() -> controller.getDeviceSingle().blockingGet().getEffect(0).effect == defaults.effect);
        // Brightness is compared as well, so the reset must restore the whole default effect and
        // not only its code.
        assertEquals(defaults.brightness, controller.getDeviceSingle().blockingGet().getEffect(0).brightness);

        // Deleting it drops it from the device map and ends its stream.
        TestObserver<ChromaDevice> stream = controller.getDeviceStream().test();
        controller.removeDevice();
        maps.awaitCount(3);
        // The third map no longer holds the charger's id.
        assertFalse(maps.values().get(2).containsKey(device.deviceId));
        // await returns false after 5 seconds without a terminal event, which the assertion turns
        // into a failure.
        assertTrue(stream.await(5, TimeUnit.SECONDS));
        stream.assertComplete();
    }
}
