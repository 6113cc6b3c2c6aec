/*
 * Drives AudreyAdvancedActivity under VendorPhoneApp with a ChargerLink fake charger, storing a
 * fresh charger device before each screen opens. The status light switch, the charging and standby
 * timers, and the main effect editor must each write through to the stored device or effect. A
 * timer list that is open when the screen saves state and stops must be closed afterwards. With
 * Bluetooth off, the banner's buttons turn the adapter on and remove the device, which finishes
 * the screen.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static com.daltanor.chromaconfigurator.devices.audrey.ChargerLink.pickInEditor;
import static com.daltanor.chromaconfigurator.devices.audrey.ChargerLink.stored;
import static com.daltanor.chromaconfigurator.devices.audrey.ChargerLink.storedEffect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.timer.TimerListDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class AudreyAdvancedActivityTest {
    /**
     * The cast requires the configured application to be a ChromaApplication, whose device
     * repository every check reads.
     */
    private final ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through creation to resumed. Waiting for the device_audrey_advanced
     * view to become visible is treated as the device having loaded.
     */
    private ActivityController<AudreyAdvancedActivity> open(long id) throws InterruptedException {
        ActivityController<AudreyAdvancedActivity> controller = Robolectric.buildActivity(AudreyAdvancedActivity.class,
                AudreyAdvancedActivity.newIntent(app, id)).setup();
        await(() -> controller.get().findViewById(R.id.device_audrey_advanced).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void statusLightTimersAndMainEffectAreStored() throws Exception {
        // The instance is not kept; building it sets the adapter shadows (enabled, charger bonded,
        // GATT interceptor) before the device is stored and the screen opens.
        new ChargerLink();
        long id = ChargerLink.store(app).deviceId;
        AudreyAdvancedActivity activity = open(id).get();
        View screen = activity.getWindow().getDecorView();

        // A tap on the status light row flips it.
        SwitchCompat statusLight = activity.findViewById(R.id.audrey_advanced_sc_status_light_toggle);
        assertTrue(statusLight.isChecked());
        activity.findViewById(R.id.audrey_advanced_ll_status_light).performClick();
        // Polling the stored device waits until the repository reflects the flip before the switch
        // itself is checked.
        await(() -> !stored(app, id).statusLightsEnabled);
        assertFalse(statusLight.isChecked());

        // The charging timer (900 s by default) is picked from the timer list dialog.
        assertEquals("15", text(screen, R.id.audrey_advanced_tv_charging_time_value));
        assertEquals("minutes", text(screen, R.id.audrey_advanced_tv_charging_time_unit));
        activity.findViewById(R.id.device_advanced_cl_charging_timer).performClick();
        // Idling the main looper lets the dialog fragment transaction commit so the fragment can
        // be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        TimerListDialogFragment dialog = (TimerListDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TimerListDialogFragment.TAG + "-CHARGING");
        RecyclerView rows = dialog.getDialog().findViewById(R.id.device_timer_list_rv);
        // The list is measured and laid out by hand at 1080 wide and up to 4000 tall so that all
        // rows are bound as children before they are counted.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        assertEquals(6, rows.getChildCount());
        // Row 1 reads 5 minutes; tapping it must store 5 times 60 = 300 seconds.
        assertEquals("5 minutes", text(rows.getChildAt(1), R.id.time_item_tv_value));
        // The last of the six rows hides its separator.
        assertEquals(View.GONE, rows.getChildAt(5).findViewById(R.id.time_item_separator).getVisibility());
        rows.getChildAt(1).performClick();
        await(() -> stored(app, id).chargingTimeoutSeconds == 300);
        // After the choice the dialog is dismissed and the screen's value text changes to 5.
        await(() -> !dialog.isAdded());
        await(() -> "5".equals(text(screen, R.id.audrey_advanced_tv_charging_time_value)));

        // Switching the standby timer off hides its time.
        activity.findViewById(R.id.audrey_advanced_sc_standby_timer_toggle).performClick();
        await(() -> !stored(app, id).standbyTimeoutEnabled);
        await(() -> activity.findViewById(R.id.audrey_advanced_ll_standby_time).getVisibility() == View.GONE);

        // The main effect card opens the editor on the main effect.
        activity.findViewById(R.id.device_advanced_ll_main_effect).performClick();
        pickInEditor("STATIC");
        // Scope 0 is the main effect, and the test expects STATIC to be stored as effect 1.
        await(() -> storedEffect(app, id, 0).effect == 1);
        // the standby effect (spectrum by default) is left alone
        assertEquals(3, storedEffect(app, id, 1).effect);
    }

    @Test
    public void leavingTheScreenWithATimerListOpenSavesItsStateAndClosesTheList() throws Exception {
        new ChargerLink();
        // The controller is kept instead of the activity so the test can drive the lifecycle
        // itself.
        ActivityController<AudreyAdvancedActivity> controller = open(ChargerLink.store(app).deviceId);
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        controller.get().findViewById(R.id.device_advanced_cl_charging_timer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragments.findFragmentByTag(TimerListDialogFragment.TAG + "-CHARGING"));

        // As before Android 9: the state is saved, then the screen stops; the saved state is parceled.
        Bundle saved = new Bundle();
        // Order matters here: pause, then save into the bundle, then stop.
        controller.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle into a Parcel makes every saved value go through marshalling; the
        // parcel is recycled right after.
        saved.writeToParcel(parcel, 0);
        parcel.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run, the charging timer list must no longer be attached.
        assertNull(fragments.findFragmentByTag(TimerListDialogFragment.TAG + "-CHARGING"));
    }

    @Test
    public void bannerTurnsBluetoothOnAndRemovingTheChargerClosesTheScreen() throws Exception {
        ChargerLink charger = new ChargerLink();
        // Disabling the adapter after ChargerLink enabled it is what makes the screen show the
        // connection lost banner.
        shadowOf(charger.adapter).setEnabled(false);
        long id = ChargerLink.store(app).deviceId;
        AudreyAdvancedActivity activity = open(id).get();

        View banner = activity.findViewById(R.id.fl_connection_lost_holder);
        await(() -> banner.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.b_bt_error_multi).performClick();
        // The banner button must actually enable the shadow adapter.
        await(charger.adapter::isEnabled);

        activity.findViewById(R.id.b_bt_error_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Removal asks for confirmation first; only the positive button goes on to delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        // The device map read right after must no longer hold this id.
        assertFalse(app.getDeviceRepository().getDeviceMap().blockingFirst().containsKey(id));
    }
}
