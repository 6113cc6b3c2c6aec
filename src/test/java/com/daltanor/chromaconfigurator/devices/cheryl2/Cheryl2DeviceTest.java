/*
 * Checks which lighting the phone device sends to the ThsManager as the screen state and the
 * notification flag change. A Cheryl2Device is wired directly to a ThsEffectController, a
 * SettingsStore over shared preferences and the power manager. It gets a red main effect and a
 * blue notification effect with scope 2. Each step changes the power state, then changes a setting
 * so that the device reapplies its lights, and waits on the manager's recorded effect, colour,
 * brightness or program.
 */
package com.daltanor.chromaconfigurator.devices.cheryl2;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ThsManager;
import android.graphics.Color;
import android.os.PowerManager;

import com.daltanor.chromaconfigurator.config.SettingsStore;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.settings.GsonSerializer;
import com.daltanor.chromaconfigurator.settings.SharedPreferencesStore;
import com.daltanor.chromaconfigurator.testing.VendorPhone;
import com.daltanor.chromaconfigurator.ths.ThsEffectController;
import com.daltanor.chromaconfigurator.ths.ThsEffectControllerTest;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Cheryl2DeviceTest {

    @Test
    public void resetPicksNotificationEffectOnlyWhileScreenOffAndNotificationActive()
        throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the manager as the "ths" service on the base context means the controller
        // built from the same application drives this very instance.
        ThsManager ths = VendorPhone.install(app.getBaseContext());
        PowerManager power = app.getSystemService(PowerManager.class);
        SettingsStore settings = new SettingsStore(new SharedPreferencesStore(app, new GsonSerializer(new Gson())));
        Device device = new Device();
        device.batteryMode = 2;
        Effect notification = ThsEffectControllerTest.effect(1, Color.BLUE);
        notification.scope = 2;
        // The device is not kept in a variable; the test relies on it reacting to settings changes
        // by itself.
        new Cheryl2Device(device, new ThsEffectController(app), settings, power,
            ThsEffectControllerTest.effect(1, Color.RED), notification);

        // Screen on: a notification leaves the main effect in place.
        shadowOf(power).setIsInteractive(true);
        // With the screen on, setting the notification flag must leave the red main effect
        // running.
        settings.setNotificationActive(true);
        await(() -> ths.getEffect() == 1);
        assertEquals(Color.RED, (int) ths.getEffectColor());

        // Screen off with the notification active: the notification pulse in its colour.
        shadowOf(power).setIsInteractive(false);
        // Changing the camera status prompts the device to re-evaluate after the power state
        // changed.
        settings.setCameraStatus(false);
        // Full brightness together with a program marks the notification pulse, which runs at 255
        // whatever the battery mode.
        await(() -> ths.getBrightness() == 255 && ths.getProgram() != null);

        // Notification cleared: back to the main effect.
        settings.setNotificationActive(false);
        // Clearing the flag alone, with the screen still off, restores effect 1 in red.
        await(() -> ths.getEffect() == 1);
        assertEquals(Color.RED, (int) ths.getEffectColor());
    }
}
