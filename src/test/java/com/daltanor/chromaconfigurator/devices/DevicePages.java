package com.daltanor.chromaconfigurator.devices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.daltanor.chromaconfigurator.ui.activities.main.MainActivity;

import java.util.function.BooleanSupplier;

/** Waiting on the screens of the device tests. */
public class DevicePages {

    /** Waits up to 20 s, running the main looper, until the condition holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view of the main pager's page of the given class, once it is there. */
    public static View page(MainActivity main, Class<? extends Fragment> type) throws InterruptedException {
        FragmentManager fragments = main.getSupportFragmentManager();
        await(() -> fragments.getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return fragments.getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }
}
