/*
 * Drives the phone's advanced settings screen to check how the notification-lighting switch
 * behaves when listener access is missing. The activity is built for the phone device, which is
 * the type 0 entry in the repository. The test waits for the phone section, then clicks the switch
 * twice. The first time it cancels the access dialog. The second time it confirms the dialog,
 * grants access through the secure setting and hands the activity a settings result. The helper
 * reloads the device from the repository on each call, so it reports what the activity stored
 * rather than any in-memory flag.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.services.NotificationEffectService;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class Cheryl2AdvancedActivityTest {

    @Test
    public void notificationSwitchAsksForAccessWhenItIsMissing() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        // The id is looked up rather than written in, because VendorPhoneApp starts each test on a
        // new database that numbers its devices anew.
        long id = app.getDeviceRepository().getDeviceByType(0).blockingGet().deviceId;
        Cheryl2AdvancedActivity activity = Robolectric.buildActivity(Cheryl2AdvancedActivity.class,
                Cheryl2AdvancedActivity.createIntent(app, id)).setup().get();
        // The device loads in the background, and waiting for the phone section to become visible
        // ensures the activity has its device before the switch is touched.
        await(() -> activity.findViewById(R.id.device_razer_phone_advanced).getVisibility() == View.VISIBLE);

        // Without notification access the switch asks for it; cancelling turns it back off.
        SwitchCompat notifications = activity.findViewById(R.id.device_advanced_sc_notifications_toggle);
        notifications.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.cancel();
        // Idling the main looper runs the dialog's cancel handling, which is what unchecks the
        // switch.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notifications.isChecked());

        // OK opens the listener settings; access granted there turns the effect on.
        notifications.performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, so the next started-for-result intent is
        // the one the OK button launched, and it is handed back below.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
        // Confirming the dialog alone must not turn the effect on while access is still missing.
        assertFalse(notificationEffectEnabled(app, id));
        // The platform records granted listener access as flattened component names in this secure
        // setting, so the activity's check on return sees the service as allowed.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationEffectService.class).flattenToString());
        // The switch is checked as soon as the result arrives, while the stored effect is written
        // asynchronously, hence the await after it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(notifications.isChecked());
        await(() -> notificationEffectEnabled(app, id));
    }

    private static boolean notificationEffectEnabled(ChromaApplication app, long id) {
        // loadDevice returns a stream; blockingFirst takes its current value, which is cast to the
        // phone device type to read the secondary effect.
        Object phone = app.getDeviceRepository().loadDevice(id, new Cheryl2DeviceFactory(), app).blockingFirst();
        return ((Cheryl2Device) phone).getSecondaryEffect().enabled;
    }
}
