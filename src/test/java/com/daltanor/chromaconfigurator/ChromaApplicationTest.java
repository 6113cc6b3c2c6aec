/*
 * Robolectric tests that start the app as VendorPhoneApp and check what reaches its database and
 * its lighting service. The first checks the state right after start-up; the second drives a
 * device controller through three edits and checks the stored scope-0 effect after each. Database
 * reads go through a separate repository on the io scheduler, and asynchronous results are polled
 * with await until they hold.
 */
package com.daltanor.chromaconfigurator;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.daltanor.chromaconfigurator.db.ChromaRepository;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2DeviceFactory;
import com.daltanor.chromaconfigurator.services.ThsService;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceEffectController;
import com.daltanor.chromaconfigurator.util.chroma.ChromaModes;
import com.daltanor.chromakit2.Chroma;
import com.daltanor.chromakit2.ChromaColor;
import com.daltanor.chromakit2.ChromaMode;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class ChromaApplicationTest {

    @Test
    public void startStoresThePhoneAndLightsItsMainEffect() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getController());

        // blockingFirst takes the first map emitted; after start-up it must hold exactly one
        // device.
        Map<Long, Device> devices = app.getDeviceRepository().getDeviceMap().blockingFirst();
        assertEquals(1, devices.size());
        Device phone = devices.values().iterator().next();
        assertEquals(0, phone.deviceType);
        ChromaRepository db = new ChromaRepository();
        db.init(app);
        List<Integer> scopes = new ArrayList<>();
        // The read runs on the io scheduler and blocks the test thread for its result, keeping the
        // query off the main thread, where Room refuses queries by default.
        for (Effect effect : Single.fromCallable(() -> db.getEffects(phone.deviceId))
                .subscribeOn(Schedulers.io()).blockingGet()) {
            scopes.add(effect.scope);
        }
        // Sorting makes the check independent of row order; exactly scopes 0 and 2 must be stored,
        // one effect each.
        scopes.sort(null);
        assertEquals(List.of(0, 2), scopes);

        // The ths service whitelists the app and runs; the phone lights show the main effect.
        assertEquals(app.getApplicationInfo().uid, VendorPhoneApp.ths.getUid());
        // getNextStartedService hands back the earliest started service not yet taken, so
        // ThsService must be the first service the app started.
        assertEquals(ThsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The effect reaches the service asynchronously, so it is polled until it becomes 1.
        await(() -> VendorPhoneApp.ths.getEffect() == 1);
        assertEquals(Color.GREEN, (int) VendorPhoneApp.ths.getEffectColor());
    }

    @Test
    public void anEditorEditIsStoredWithoutWhatThePreviousModeSet() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        long phoneId = app.getDeviceRepository().getDeviceByType(0).blockingGet().deviceId;
        DeviceEffectController<ChromaDevice> phone = new DeviceEffectController<>(app.getDeviceRepository());
        phone.observeDevice(app, new Cheryl2DeviceFactory(), phoneId);
        // Edits need the observed device loaded, so the test waits until the controller has it.
        await(phone::hasDevice);
        ChromaRepository db = new ChromaRepository();
        db.init(app);

        ChromaColor twoColors = new ChromaColor();
        twoColors.colors = new int[]{Color.RED, Color.BLUE};
        // The wave edit with red and blue is saved asynchronously; polling until the stored effect
        // is 4 shows the save landed before the other fields are checked.
        phone.updateEffectFromChroma(new Chroma(ChromaMode.createWave(2, new int[]{2, 3}, twoColors), 200), 0);
        await(() -> stored(db, phoneId).effect == 4);
        assertEquals(2, stored(db, phoneId).direction);
        assertEquals(Color.BLUE, stored(db, phoneId).secondaryColor);

        ChromaColor red = new ChromaColor();
        red.colors = new int[]{Color.RED};
        phone.updateEffectFromChroma(new Chroma(ChromaMode.createStatic(red), 200), 0);
        await(() -> stored(db, phoneId).effect == 1);
        Effect effect = stored(db, phoneId);
        // A fresh Effect supplies the default field values; the static edit must store these for
        // direction and second colour instead of keeping the wave's 2 and blue.
        Effect defaults = new Effect();
        assertEquals(Color.RED, effect.primaryColor);
        assertEquals(defaults.direction, effect.direction);
        assertEquals(defaults.secondaryColor, effect.secondaryColor);
        // The stored edit must also reach the lighting service as effect 1 in red.
        await(() -> VendorPhoneApp.ths.getEffect() == 1 && VendorPhoneApp.ths.getEffectColor() == Color.RED);

        // A starlight edit with a white second colour is stored as starlight and comes back whole.
        phone.updateEffectFromChroma(new Chroma(ChromaModes.createMode(17, Color.RED, Color.WHITE, -1, 1, false), 200), 0);
        await(() -> stored(db, phoneId).effect == 17);
        // Rebuilding the mode from the stored row checks the round trip: the name and both colours
        // must survive storage.
        ChromaMode reloaded = ChromaModes.fromEffect(stored(db, phoneId));
        assertEquals("STARLIGHT", reloaded.name);
        assertArrayEquals(new int[]{Color.RED, Color.WHITE}, reloaded.chromaColor.colors);
    }

    private static Effect stored(ChromaRepository db, long deviceId) {
        // Only the first effect with scope 0 is returned; get throws when there is none.
        return Single.fromCallable(() -> db.getEffects(deviceId)).subscribeOn(Schedulers.io()).blockingGet()
                .stream().filter(e -> e.scope == 0).findFirst().get();
    }
}
