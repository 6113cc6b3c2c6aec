/*
 * Tests the main screen's device pager, its page indicator and the background view behind them.
 * The first test stores the type-0 device and a charger, then checks page order, one indicator
 * mark per page and that the selection follows the pager. It also checks the background against
 * each page's main effect colours, then deletes the charger and expects its page and mark to
 * disappear. The second test types a hex colour into the phone page's effect editor and waits for
 * it, at full alpha, behind the pager. colorsOf reduces the background to a colour array, and
 * indicatorMarks lays the indicator out to count its children.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import static com.daltanor.chromaconfigurator.devices.DevicePages.page;
import static com.daltanor.chromaconfigurator.testing.Await.await;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daltanor.chromaconfigurator.bluetooth.base.BluetoothConstants;
import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFragment;
import com.daltanor.chromaconfigurator.devices.cheryl2.Cheryl2Fragment;
import com.daltanor.chromaconfigurator.repositories.DeviceRepository;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.ui.fragments.addChromaDevice.AddChromaDeviceFragment;
import com.daltanor.chromaconfigurator.util.EffectResources;
import com.daltanor.chromakit2.ChromaControllerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class MainActivityTest {

    @Test
    public void pagerShowsStoredPhoneAndChargerWithIndicatorAndPageBackground() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        DeviceRepository repository = app.getDeviceRepository();
        // Both devices are stored before the activity is built, so the pager's full content is
        // three pages: the two devices plus the add page.
        repository.getDeviceByType(0).blockingGet();
        long chargerId = repository.addDeviceByName(BluetoothConstants.deviceNames[0]).blockingGet().deviceId;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_vp_devices);
        RecyclerView indicator = activity.findViewById(R.id.main_rv_view_pager_indicator);
        View background = activity.findViewById(R.id.main_fl_gradient_background);
        await(() -> pager.getAdapter().getCount() == 3);

        // phone first, then the charger, then the add page; one indicator mark per page
        ChromaPagerAdapter adapter = (ChromaPagerAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(0) instanceof Cheryl2Fragment);
        assertTrue(adapter.getItem(1) instanceof AudreyDeviceFragment);
        assertTrue(adapter.getItem(2) instanceof AddChromaDeviceFragment);
        assertEquals(3, indicatorMarks(indicator));
        // Mark 0 is selected because the pager starts on its first page.
        assertTrue(indicator.getChildAt(0).isSelected());

        // the phone's main effect is static green
        await(() -> colorsOf(background.getBackground()) != null
                && Arrays.equals(new int[]{Color.GREEN}, colorsOf(background.getBackground())));

        // the charger's main effect is multi-colour: the background fades to the gradient
        pager.setCurrentItem(1, false);
        // The expected gradient comes from the app's resources through EffectResources, not from
        // fixed colour values.
        int[] gradient = EffectResources.getGradientColors(activity);
        // Each poll advances 400 ms of looper time so the fade can progress until the drawable's
        // colours equal the gradient.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return Arrays.equals(gradient, colorsOf(background.getBackground()));
        });
        assertEquals(3, indicatorMarks(indicator));
        assertTrue(indicator.getChildAt(1).isSelected());

        // a removed device loses its page and its mark
        repository.deleteDevice(chargerId).blockingAwait();
        await(() -> pager.getAdapter().getCount() == 2);
        // This uses the adapter captured before the delete, so that same adapter must reflect the
        // removal, with the add page moving to index 1.
        assertTrue(adapter.getItem(1) instanceof AddChromaDeviceFragment);
        assertEquals(2, indicatorMarks(indicator));
    }

    @Test
    public void aHexColourTypedOnThePhonePageShowsOpaqueBehindThePager() throws Exception {
        ChromaApplication app = (ChromaApplication) RuntimeEnvironment.getApplication();
        app.getDeviceRepository().getDeviceByType(0).blockingGet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View background = activity.findViewById(R.id.main_fl_gradient_background);
        // Waiting for the initial green first means a later change can be credited to the typed
        // colour.
        await(() -> Arrays.equals(new int[]{Color.GREEN}, colorsOf(background.getBackground())));

        // The phone's effect card opens the editor; hex 2A7FD4 on its number pad, then done.
        page(activity, Cheryl2Fragment.class).findViewById(R.id.device_ll_main_effect).performClick();
        // Half a second of looper time lets the editor dialog appear before getLatestDialog reads
        // it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog editor = ShadowDialog.getLatestDialog();
        // The hex button's id comes from the chromakit2 R class because the editor's views belong
        // to that library.
        editor.findViewById(com.daltanor.chromakit2.R.id.btnHex).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ChromaControllerTest.typeHex(editor, "2A7FD4");

        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // The typed 2A7FD4 has no alpha byte; the background is expected as 0xFF2A7FD4, so the
            // colour shows fully opaque.
            return Arrays.equals(new int[]{0xFF2A7FD4}, colorsOf(background.getBackground()));
        });
    }

    /**
     * Gives a one-element array for a ColorDrawable and the gradient's colours for a
     * GradientDrawable. Any other drawable, including null, gives null, which never equals an
     * expected array.
     */
    private static int[] colorsOf(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return new int[]{((ColorDrawable) drawable).getColor()};
        }
        return drawable instanceof GradientDrawable ? ((GradientDrawable) drawable).getColors() : null;
    }

    /**
     * RecyclerView creates children only for items that fit, so counting them requires this
     * 1080x100 layout first, and marks beyond that width would not be counted.
     */
    private static int indicatorMarks(RecyclerView indicator) {
        indicator.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        indicator.layout(0, 0, 1080, 100);
        return indicator.getChildCount();
    }

}
