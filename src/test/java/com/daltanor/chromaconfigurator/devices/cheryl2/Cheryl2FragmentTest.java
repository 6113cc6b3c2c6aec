/*
 * Exercises the phone's battery-mode selector on the main activity's device page. The test finds
 * the page that hosts Cheryl2Fragment and waits until the medium mode is selected. It then picks
 * high and low in turn, checking each choice through the repository's device map and through the
 * views' selection state. The info dialog is expected after the first choice only. After it is
 * dismissed, a second choice must leave no dialog, and this depends on a preference read that
 * finishes off the main thread.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static com.daltanor.chromaconfigurator.devices.DevicePages.page;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.activities.main.MainActivity;
import com.daltanor.chromaconfigurator.ui.fragments.dialog.BatteryModeInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class Cheryl2FragmentTest {

    @Test
    public void batteryModeIsStoredAndTheInfoDialogShowsOnlyOnTheFirstChoice() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        long id = app.getDeviceRepository().getDeviceByType(0).blockingGet().deviceId;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View host = page(main, Cheryl2Fragment.class);
        View medium = host.findViewById(R.id.device_ll_battery_mode_medium);
        View high = host.findViewById(R.id.device_ll_battery_mode_high);
        // Medium being selected shows that the page has bound its device before any click.
        await(medium::isSelected);

        high.performClick();
        // High is stored as mode 2 and low as mode 0, as the two awaits show.
        await(() -> batteryMode(app, id) == 2);
        await(high::isSelected);
        // Selection is exclusive: picking high clears medium.
        assertFalse(medium.isSelected());
        FragmentManager fragments = main.getSupportFragmentManager();
        // The dialog is added as a tagged fragment, so its presence is checked through the
        // fragment manager rather than through a view.
        await(() -> fragments.findFragmentByTag(BatteryModeInfoDialog.TAG) != null);
        BatteryModeInfoDialog info = (BatteryModeInfoDialog) fragments.findFragmentByTag(BatteryModeInfoDialog.TAG);
        info.getDialog().findViewById(R.id.battery_modes_info_bt_ok).performClick();
        // Tapping OK dismisses the dialog and removes its fragment, so the tag lookup returns
        // null.
        await(() -> fragments.findFragmentByTag(BatteryModeInfoDialog.TAG) == null);

        host.findViewById(R.id.device_ll_battery_mode_low).performClick();
        await(() -> batteryMode(app, id) == 0);
        // the preference read runs off the main thread: give it time, then it must not show again
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag(BatteryModeInfoDialog.TAG));
    }

    private static int batteryMode(ChromaApplication app, long id) {
        // Reads the current map snapshot; a missing id would make get return null and the field
        // access throw.
        return app.getDeviceRepository().getDeviceMap().blockingFirst().get(id).batteryMode;
    }
}
