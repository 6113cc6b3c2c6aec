/*
 * Drives the Bluetooth add-device flow from the main pager to a stored charger. The test grants
 * permission, turns the adapter on and makes sure a type-0 device exists, then opens the discovery
 * screen from the pager's add page. It feeds fake ACTION_FOUND broadcasts and expects only one of
 * two devices to be listed. It then taps the row twice: first while bond creation is refused,
 * expecting a retry toast, then with bonding allowed and a bonded broadcast, expecting RESULT_OK,
 * a stored device and a new pager page.
 */
package com.daltanor.chromaconfigurator.ui.activities.btDiscovering;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFragment;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class BtDiscoveringActivityTest {

    /**
     * MAC address of the charger; stored() finds the saved device by it, so it must match the
     * address given to device() for the charger.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void foundChargerIsPairedOnTapStoredAndGetsItsOwnPage() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        // Permission, adapter state and the STATE_ON broadcast are all set before any activity is
        // built, so the screens see Bluetooth on and the permission granted from their first
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Blocking here ensures the type-0 device exists before the main screen is built, so the
        // pager is expected to reach two pages: that device plus the add page.
        app.getDeviceRepository().getDeviceByType(0).blockingGet();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_vp_devices);
        await(() -> pager.getAdapter().getCount() == 2);

        // the add page opens the discovery screen
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.add_device_bt_add_product).performClick();
        // The discovery screen is started for a result, and Robolectric does not launch started
        // activities by itself, so the captured intent is replayed into a new controller.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BtDiscoveringActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<BtDiscoveringActivity> controller =
                Robolectric.buildActivity(BtDiscoveringActivity.class, started.intent).setup();
        BtDiscoveringActivity discovering = controller.get();
        RecyclerView list = discovering.findViewById(R.id.bt_discovering_rv_bt_devices);

        // a scan result with a supported name is listed; another device is not
        BluetoothDevice charger = device(ADDRESS, BluetoothConstants.deviceNames[0]);
        BluetoothDevice other = device("00:11:22:33:44:66", "Headset");
        // Both broadcasts are resent on every poll until exactly one row shows, so a broadcast
        // sent before the screen listens does not stall the test; one row means one of the two
        // devices was left out.
        await(() -> {
            found(app, other);
            found(app, charger);
            return list.getAdapter().getItemCount() == 1;
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, discovering.findViewById(R.id.bt_discovering_fl_progress).getVisibility());

        // a refused bond request leaves the screen open and the charger can be tapped again
        tap(list);
        // ShadowBluetoothDevice reports createBond as failed until setCreatedBond(true) is called,
        // so this first tap takes the refusal path.
        await(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(discovering.isFinishing());

        // tap -> bond -> bond broadcast -> stored device -> the screen closes
        shadowOf(charger).setCreatedBond(true);
        tap(list);
        // The shadow's bond state is set before the broadcast, so a receiver that calls
        // getBondState also sees BOND_BONDED, not only the extra.
        shadowOf(charger).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, charger)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        await(discovering::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(discovering).getResultCode());
        // The stored device is polled, not asserted at once, because it may be written after the
        // screen has finished.
        await(() -> stored(app) != null);
        assertEquals(1, stored(app).deviceType);

        // the main pager gets a charger page before the add page
        await(() -> pager.getAdapter().getCount() == 3);
        // Index 1 holding the charger page means it was inserted before the add page, which is now
        // at index 2.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof AudreyDeviceFragment);
        // Runs the discovery screen through the rest of its lifecycle so it does not outlive the
        // test.
        controller.pause().stop().destroy();
    }

    /**
     * Blocks for the first emitted device map and returns the device with ADDRESS, or null while
     * none matches, which lets await poll it.
     */
    private static Device stored(ChromaApplication app) {
        return app.getDeviceRepository().getDeviceMap().blockingFirst().values().stream()
                .filter(d -> ADDRESS.equals(d.macAddress)).findFirst().orElse(null);
    }

    /**
     * Idles two seconds of main-looper time, then measures and lays the list out at 1080x1000,
     * because rows exist as children only after layout. It clicks the first row and idles again so
     * the click handlers run; with no rows, getChildAt(0) is null and the click throws.
     */
    private static void tap(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * BluetoothClass has no public constructor, so the MISC major class is set through a
     * reflective constructor call.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.MISC)));
        return device;
    }

    /**
     * Idling after the broadcast lets registered receivers run before the caller checks the list.
     */
    private static void found(ChromaApplication app, BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
