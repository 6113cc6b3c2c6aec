/*
 * Exercises ChromaRepository against its real database under Robolectric. The test watches the
 * device stream, inserts a device with two effects, updates both, and removes the device with its
 * effects. It also expects a device with no main effect to be refused and rolled back. The io
 * helper runs each blocking repository call off the main thread, and effect builds a minimal
 * Effect for a given scope and color.
 */
package com.daltanor.chromaconfigurator.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A plain Application, so that nothing but the test opens chroma_db.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ChromaRepositoryTest {

    /** Room refuses queries on the main thread, so the app's calls run on the io scheduler. */
    static <T> T io(Callable<T> call) {
        // blockingGet rethrows what the callable throws. RxJava wraps a checked exception such as
        // SQLException in a RuntimeException, which is why the failure case below inspects
        // getCause.
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Only scope and primary color are set; every other field keeps the Effect default. The test
     * relies on an untouched brightness reading back as 255.
     */
    static Effect effect(int scope, int color) {
        Effect effect = new Effect();
        effect.scope = scope;
        effect.primaryColor = color;
        return effect;
    }

    @Test
    public void storesDevicesWithEffectsAndRemovesThemTogether() throws Exception {
        ChromaRepository repository = new ChromaRepository();
        repository.init(RuntimeEnvironment.getApplication());
        // getDevices is a stream that emits the current list on subscribe and again after changes,
        // so the first value seen is the empty list.
        TestSubscriber<List<Device>> devices = repository.getDevices().test();
        devices.awaitCount(1);
        assertTrue(devices.values().get(0).isEmpty());

        Device device = new Device();
        device.deviceName = "Audrey";
        device.deviceType = 1;
        device.macAddress = "AA:BB:CC:DD:EE:FF";
        Effect main = effect(0, 0xFF0000);
        Effect standby = effect(1, 0x00FF00);
        // The insert fills deviceId and each effect's id into the passed objects, which is what
        // the id checks on the next lines read.
        io(() -> repository.addChromaDevice(device, Arrays.asList(main, standby)));
        long id = device.deviceId;
        assertTrue(id > 0 && main.id > 0 && standby.id > 0 && main.id != standby.id);

        // A second value is the re-emission after the insert. The last value is taken in case more
        // than two arrived.
        devices.awaitCount(2);
        List<Device> seen = devices.values().get(devices.valueCount() - 1);
        assertEquals(1, seen.size());
        assertEquals(id, seen.get(0).deviceId);
        assertEquals("AA:BB:CC:DD:EE:FF", seen.get(0).macAddress);
        // Disposing the subscription stops it before the updates and removals that follow.
        devices.dispose();

        main.brightness = 40;
        device.deviceName = "Renamed";
        device.chargedTimeoutEnabled = true;
        // Both updates share one io call; returning true only satisfies Callable.
        io(() -> { repository.updateEffect(main); repository.updateDevice(device); return true; });
        Device stored = io(() -> repository.getDevice(id));
        assertEquals("Renamed", stored.deviceName);
        assertTrue(stored.chargedTimeoutEnabled);
        List<Effect> effects = io(() -> repository.getEffects(id));
        assertEquals(2, effects.size());
        for (Effect e : effects) {
            // Only the main effect (scope 0) had its brightness set to 40, so the standby effect
            // must still read the default of 255. Each effect keeps its own color, 0xFF0000 for
            // main and 0x00FF00 for standby.
            assertEquals(e.scope == 0 ? 40 : 255, e.brightness);
            assertEquals(e.scope == 0 ? 0xFF0000 : 0x00FF00, e.primaryColor);
        }

        // removeDevice reports the rows removed, here 1; the next two checks show the effects and
        // the device are gone together.
        assertEquals(1, (int) io(() -> repository.removeDevice(id)));
        assertTrue(io(() -> repository.getEffects(id)).isEmpty());
        assertTrue(io(() -> repository.getDevicesByType(1)).isEmpty());

        // A device without a main effect is rolled back and reported, not returned as stored
        Device noMain = new Device();
        noMain.deviceType = 1;
        try {
            // The only effect has scope 1 (standby), so there is no main effect and the insert is
            // expected to fail with a SQLException.
            io(() -> repository.addChromaDevice(noMain, Arrays.asList(effect(1, 0x00FF00))));
            fail("stored without a main effect");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
        // Nothing of the refused device may remain stored.
        assertTrue(io(() -> repository.getDevicesByType(1)).isEmpty());
    }
}
