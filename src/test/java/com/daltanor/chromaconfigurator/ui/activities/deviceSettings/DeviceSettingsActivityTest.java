/*
 * Tests the device settings list for a charger and for the type-0 device. For a charger saved
 * under a custom name, it waits for that name in the header and checks there is no battery-info
 * row. It then confirms the reset dialog and waits for the default name, then confirms removal and
 * expects the screen to finish with the device gone. For the type-0 device opened with the Cheryl2
 * factory, it expects a battery-info row with a visible icon, no reset or remove rows, and a
 * battery dialog fragment after a click. row() matches rows by title or header text after laying
 * the list out.
 */
package com.daltanor.chromaconfigurator.ui.activities.deviceSettings;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFactory;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2DeviceFactory;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.dialog.BatteryModeInfoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class DeviceSettingsActivityTest {

    @Test
    public void chargerIsResetAndRemovedThroughTheirConfirmDialogs() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        DeviceRepository repository = app.getDeviceRepository();
        Device charger = repository.addDeviceByName(BluetoothConstants.deviceNames[0]).blockingGet();
        // The name given by addDeviceByName is kept so the reset step can wait for it to come back
        // after the custom name is saved.
        String defaultName = charger.deviceName;
        charger.deviceName = "Desk pad";
        // Saved before the activity opens, so the first header already shows the custom name.
        repository.saveDevice(charger).blockingAwait();

        DeviceSettingsActivity activity = Robolectric.buildActivity(DeviceSettingsActivity.class,
                DeviceSettingsActivity.createIntent(app, AudreyDeviceFactory.class, charger.deviceId)).setup().get();
        RecyclerView list = activity.findViewById(R.id.device_settings_list);
        await(() -> row(list, "Desk pad") != null);
        // Checked only after the await has bound the rows; an absence found before binding would
        // prove nothing.
        assertNull(row(list, activity.getString(R.string.device_settings_show_battery_info)));

        // reset: confirm dialog, then the stored defaults come back (the header shows the name)
        row(list, activity.getString(R.string.device_settings_reset_device)).performClick();
        // The row click only opens the dialog; nothing is reset until the positive button is
        // pressed.
        confirmLatestDialog();
        await(() -> row(list, defaultName) != null);

        row(list, activity.getString(R.string.device_settings_remove_device)).performClick();
        confirmLatestDialog();
        await(activity::isFinishing);
        // blockingFirst reads the current map after the screen has finished; the charger's id must
        // no longer be a key.
        assertFalse(repository.getDeviceMap().blockingFirst().containsKey(charger.deviceId));
    }

    @Test
    public void phoneShowsBatteryInfoButCannotBeResetOrRemoved() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        // Reads the type-0 device so its id can be passed to the settings screen.
        Device phone = app.getDeviceRepository().getDeviceByType(0).blockingGet();

        DeviceSettingsActivity activity = Robolectric.buildActivity(DeviceSettingsActivity.class,
                DeviceSettingsActivity.createIntent(app, Cheryl2DeviceFactory.class, phone.deviceId)).setup().get();
        RecyclerView list = activity.findViewById(R.id.device_settings_list);
        String batteryInfo = activity.getString(R.string.device_settings_show_battery_info);
        await(() -> row(list, batteryInfo) != null);
        // The icon is looked up inside the matched row, so an icon in another row cannot satisfy
        // the check.
        ImageView icon = row(list, batteryInfo).findViewById(R.id.setting_item_iv_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNull(row(list, activity.getString(R.string.device_settings_reset_device)));
        assertNull(row(list, activity.getString(R.string.device_settings_remove_device)));

        row(list, batteryInfo).performClick();
        // Fragment commits are asynchronous, so without idling the looper findFragmentByTag would
        // not see the dialog yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BatteryModeInfoDialog.TAG));
    }

    /**
     * Casts the most recent dialog to the support AlertDialog, so any other dialog type throws
     * ClassCastException; asserts that it is showing and presses its positive button.
     */
    private static void confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Lays the list out and returns the row whose title or header reads the given text. */
    private static View row(RecyclerView list, String text) {
        // The fixed 4000px height keeps every row attached as a child; null means no row matched,
        // which callers use both to await and to assert absence.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.setting_item_tv_title, R.id.setting_item_tv_header_title}) {
                TextView title = row.findViewById(id);
                if (title != null && text.contentEquals(title.getText())) {
                    return row;
                }
            }
        }
        return null;
    }
}
