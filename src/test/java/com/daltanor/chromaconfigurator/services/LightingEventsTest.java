/*
 * Checks end to end that outside events reach the phone lights through the app. Vendor intents are
 * handled by ThsIntentService, notifications by NotificationEffectService, and screen and boot
 * broadcasts by ThsService. Tests run on VendorPhoneApp with the JobQueue shadow, so work that
 * receivers enqueue is collected and replayed by hand through onHandleWork. Each test starts from
 * the state setUp waits for: lights on with effect 1 in green. Most steps then send an event and
 * wait on the ThsManager's recorded effect, colour, program or suspension.
 */
package com.daltanor.chromaconfigurator.services;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ThsManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.devices.ChromaDevice;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2DeviceFactory;
import com.daltanor.chromaconfigurator.testing.JobQueue;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.chromaDevice.DeviceEffectController;
import com.daltanor.program.ProgramBuilder;
import com.daltanor.program.ProgramData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class, shadows = JobQueue.class)
public class LightingEventsTest {
    private ChromaApplication app;
    private ThsManager ths;

    @Before
    public void setUp() throws Exception {
        app = (ChromaApplication) RuntimeEnvironment.getApplication();
        // This is the manager VendorPhoneApp registered before the app started, so it is the one
        // the app's code drives.
        ths = VendorPhoneApp.ths;
        // Discards work queued during app start, so each broadcast call replays only the work its
        // own intent produced.
        JobQueue.take();
        // Waiting for the startup lighting keeps it from landing after a test has already changed
        // the lights.
        awaitLit(1, Color.GREEN);
    }

    private void awaitLit(int effect, int color) throws InterruptedException {
        // Suspension is checked separately because a suspended manager can still report its last
        // effect and colour.
        await(() -> !ths.isSuspended() && ths.getEffect() == effect && ths.getEffectColor() == color);
    }

    /** Broadcasts to the app's receivers and runs the work they queue, as the job scheduler would. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the receivers, which enqueue their work.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call uses a new service instance and feeds it every collected intent in order.
        ThsIntentService service = Robolectric.buildService(ThsIntentService.class).create().get();
        for (Intent work : JobQueue.take()) {
            service.onHandleWork(work);
        }
    }

    @Test
    public void vendorBroadcastsReachThePhoneLights() throws Exception {
        broadcast(new Intent("com.daltanor.intent.ACTION_CUSTOM_THS")
                .putExtra("extra_effect", 1).putExtra("extra_color", Color.RED)
                .putExtra("extra_brightness", 255).putExtra("extra_mode", 1));
        // The custom-effect intent with effect, colour, brightness and mode extras lights effect 1
        // in red.
        awaitLit(1, Color.RED);

        broadcast(new Intent("com.daltanor.intent.ACTION_OOBE_STOP"));
        // The stop action suspends the lights until the start action restores the green effect.
        await(ths::isSuspended);
        broadcast(new Intent("com.daltanor.intent.ACTION_OOBE_START"));
        awaitLit(1, Color.GREEN);

        broadcast(new Intent("com.daltanor.intent.ACTION_CAMERA_OPEN"));
        // Opening the camera suspends the lights, and closing it restores the green effect.
        await(ths::isSuspended);
        broadcast(new Intent("com.daltanor.intent.ACTION_CAMERA_CLOSE"));
        awaitLit(1, Color.GREEN);

        String[] custom = runCustomProgram();
        // The phone must run exactly the strings that were sent.
        assertArrayEquals(custom, ths.getProgram());
    }

    /** Sends a valid custom program and waits until the phone runs a program. */
    private String[] runCustomProgram() throws InterruptedException {
        // The timings match the pulse in awaitPulse; only the colour differs.
        ProgramData program = new ProgramBuilder(32768).buildPattern(Color.BLUE, 500, 100, 500, 5000);
        // A program travels as four strings: the data, then the three start values.
        String[] custom = {program.getData(), program.getStarts()[0], program.getStarts()[1], program.getStarts()[2]};
        broadcast(new Intent("com.daltanor.intent.ACTION_CUSTOM_THS").putExtra("extra_custom_program", custom)
                .putExtra("extra_effect", 1).putExtra("extra_color", Color.RED).putExtra("extra_mode", 1));
        await(() -> ths.getProgram() != null);
        return custom;
    }

    @Test
    public void aNotificationLightsThePhoneWithItsColourUntilCleared() throws Exception {
        // The user turns notification lighting on, and the screen goes off.
        DeviceEffectController<ChromaDevice> phone = new DeviceEffectController<>(app.getDeviceRepository());
        long phoneId = app.getDeviceRepository().getDeviceByType(0).blockingGet().deviceId;
        phone.observeDevice(app, new Cheryl2DeviceFactory(), phoneId);
        await(phone::hasDevice);
        // Notification lighting is switched on before the screen goes off, and with no
        // notification active yet the lights suspend.
        phone.setNotificationEffect(true);
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIsInteractive(false);
        await(ths::isSuspended);

        NotificationEffectService listener = Robolectric.buildService(NotificationEffectService.class).create().get();
        listener.onListenerConnected();
        // The listener is connected and told to let every interruption through before any
        // notification is posted.
        listener.requestInterruptionFilter(NotificationListenerService.INTERRUPTION_FILTER_ALL);
        ShadowNotificationListenerService shadow = shadowOf(listener);
        // addActiveNotification returns the key that the ranking below refers to.
        String whatsapp = shadow.addActiveNotification("com.whatsapp", 1, new Notification());
        // The service gets no notification object, only the ranking, so it must find the
        // notification through its active list.
        listener.onNotificationPosted(null, ranking(whatsapp));
        // This notification sets no colour, and the pulse uses the fixed colour the app picks for
        // it.
        awaitPulse(0x25d366);

        Notification own = new Notification();
        own.color = Color.MAGENTA;
        // The first notification is cancelled so that the chat notification, which sets its own
        // colour, is the only active one.
        listener.cancelNotification(whatsapp);
        String chat = shadow.addActiveNotification("com.example.chat", 2, own);
        listener.onNotificationPosted(null, ranking(chat));
        // A notification's own colour is used for the pulse.
        awaitPulse(Color.MAGENTA);

        // The screen is turned on first, so clearing the notifications brings back the green
        // effect rather than suspension.
        shadowOf(power).setIsInteractive(true);
        listener.cancelAllNotifications();
        // An empty ranking tells the service that no notification is active.
        listener.onNotificationRemoved(null, ranking(), 0);
        awaitLit(1, Color.GREEN);
    }

    /** The ranking the platform hands the listener: the active notification keys, top first. */
    private static RankingMap ranking(String... keys) {
        Ranking[] rankings = new Ranking[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rankings[i] = new Ranking();
            // Ranking offers no public way to set its key, so the field is set by reflection; the
            // map keeps the order of the keys given.
            ReflectionHelpers.setField(rankings[i], "mKey", keys[i]);
        }
        return new RankingMap(rankings);
    }

    private void awaitPulse(int color) throws InterruptedException {
        // The expected pulse is rebuilt with the same builder and timings, so its data string can
        // be compared with the first program entry.
        String pulse = new ProgramBuilder(32768).buildPattern(color, 500, 100, 500, 5000).getData();
        await(() -> !ths.isSuspended() && ths.getProgram() != null && pulse.equals(ths.getProgram()[0]));
    }

    @Test
    public void screenOffAndOnAndBootReapplyTheLights() throws Exception {
        // Screen on and off broadcasts reach only receivers registered at runtime, so the service
        // is created to register them.
        Robolectric.buildService(ThsService.class).create();
        PowerManager power = app.getSystemService(PowerManager.class);

        // The power state is set before each broadcast because the handlers follow it: the same
        // boot action suspends or lights depending on the screen.
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(ths::isSuspended);
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitLit(1, Color.GREEN);

        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(ths::isSuspended);
        shadowOf(power).setIsInteractive(true);
        // The second boot action is handled like the platform's.
        app.sendBroadcast(new Intent("com.razerzone.intent.action.BOOT_COMPLETED"));
        awaitLit(1, Color.GREEN);

        // A custom program runs again once the screen is back on.
        String[] custom = runCustomProgram();
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(ths::isSuspended);
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // After the screen comes back on, the last custom program is restored instead of the green
        // effect.
        await(() -> !ths.isSuspended() && Arrays.equals(custom, ths.getProgram()));
    }
}
