package com.daltanor.chromaconfigurator.devices.audrey;

import static com.daltanor.chromaconfigurator.devices.DevicePages.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2AdvancedActivity;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class, qualifiers = "w360dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotTest {
    static void shot(View screen, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        new ChargerLink();
        long id = ChargerLink.store(app).deviceId;
        AudreyAdvancedActivity a = Robolectric.buildActivity(AudreyAdvancedActivity.class, AudreyAdvancedActivity.newIntent(app, id)).setup().get();
        await(() -> a.findViewById(R.id.device_audrey_advanced).getVisibility() == View.VISIBLE);
        Thread.sleep(500); org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shot(a.getWindow().getDecorView(), "f-audrey-adv");
        long pid = app.getDeviceRepository().getDeviceByType(0).blockingGet().deviceId;
        Cheryl2AdvancedActivity c = Robolectric.buildActivity(Cheryl2AdvancedActivity.class, Cheryl2AdvancedActivity.createIntent(app, pid)).setup().get();
        await(() -> c.findViewById(R.id.device_razer_phone_advanced).getVisibility() == View.VISIBLE);
        shot(c.getWindow().getDecorView(), "f-phone-adv");
        com.daltanor.chromaconfigurator.ui.activities.main.MainActivity m = Robolectric.buildActivity(com.daltanor.chromaconfigurator.ui.activities.main.MainActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = m.findViewById(R.id.main_vp_devices);
        await(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(1, false);
        Thread.sleep(1500); org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shot(m.getWindow().getDecorView(), "f-charger-page");
    }
}
