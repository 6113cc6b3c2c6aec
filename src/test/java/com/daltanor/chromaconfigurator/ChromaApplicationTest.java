package com.daltanor.chromaconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.daltanor.chromaconfigurator.db.ChromaRepository;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.services.ThsService;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;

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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class ChromaApplicationTest {

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void startStoresThePhoneAndLightsItsMainEffect() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getController());

        Map<Long, Device> devices = app.getDeviceRepository().getDeviceMap().blockingFirst();
        assertEquals(1, devices.size());
        Device phone = devices.values().iterator().next();
        assertEquals(0, phone.deviceType);
        ChromaRepository db = new ChromaRepository();
        db.init(app);
        List<Integer> scopes = new ArrayList<>();
        for (Effect effect : Single.fromCallable(() -> db.getEffects(phone.deviceId))
                .subscribeOn(Schedulers.io()).blockingGet()) {
            scopes.add(effect.scope);
        }
        scopes.sort(null);
        assertEquals(List.of(0, 2), scopes);

        // The ths service whitelists the app and runs; the phone lights show the main effect.
        assertEquals(app.getApplicationInfo().uid, VendorPhoneApp.ths.getUid());
        assertEquals(ThsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> VendorPhoneApp.ths.getEffect() == 1);
        assertEquals(Color.GREEN, (int) VendorPhoneApp.ths.getEffectColor());
    }
}
