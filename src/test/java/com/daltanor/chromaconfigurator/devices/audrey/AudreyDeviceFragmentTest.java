/*
 * Puts a stored charger on the main screen's Audrey page, connects the ChargerLink fake, and waits
 * until the main effect has been sent to it. Reapplying settings through the page's view model
 * must send at least two more writes. Two taps on the main effect switch turn the stored effect
 * off and on again, and a mode picked in the editor must be both stored and sent.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static com.daltanor.chromaconfigurator.devices.DevicePages.page;
import static com.daltanor.chromaconfigurator.devices.audrey.ChargerLink.pickInEditor;
import static com.daltanor.chromaconfigurator.devices.audrey.ChargerLink.stored;
import static com.daltanor.chromaconfigurator.devices.audrey.ChargerLink.storedEffect;
import static org.junit.Assert.assertNotNull;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class AudreyDeviceFragmentTest {

    @Test
    public void switchAndEditorEditsAreStoredAndSentToTheCharger() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        ChargerLink charger = new ChargerLink();
        long id = ChargerLink.store(app).deviceId;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // page waits until the main pager holds an AudreyDeviceFragment with a view.
        View host = page(main, AudreyDeviceFragment.class);
        // connect is called only once the page is up, since it waits for the app to open one GATT
        // connection and start one scan.
        charger.connect();
        SwitchCompat toggle = host.findViewById(R.id.device_sc_main_effect_toggle);
        await(() -> toggle.getVisibility() == View.VISIBLE && toggle.isChecked());
        // A matching effect command has to arrive before the count below is taken.
        await(() -> charger.received(storedEffect(app, id, 0)));

        // Reapplying the settings sends the main and standby effects again and keeps the charger.
        int sent = charger.writeCount();
        // The view model is fetched from the Audrey page fragment itself.
        ViewModelProviders.of(main.getSupportFragmentManager().getFragments().stream()
                .filter(AudreyDeviceFragment.class::isInstance).findFirst().get())
                .get(AudreyDeviceViewModel.class).reapplySettings();
        await(() -> charger.writeCount() >= sent + 2);
        // The device must still be stored after reapplying.
        assertNotNull(stored(app, id));

        toggle.performClick();
        // The first tap turns the stored main effect off and the second turns it back on.
        await(() -> !storedEffect(app, id, 0).enabled);
        toggle.performClick();
        await(() -> storedEffect(app, id, 0).enabled);

        // The card opens the editor on the main effect; a new mode is stored and sent.
        host.findViewById(R.id.device_ll_main_effect).performClick();
        pickInEditor("STATIC");
        await(() -> storedEffect(app, id, 0).effect == 1);
        await(() -> charger.received(storedEffect(app, id, 0)));
    }
}
