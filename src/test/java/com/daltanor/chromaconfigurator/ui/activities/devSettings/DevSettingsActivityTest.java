/*
 * Checks the crash-report switch on the developer settings list. The setting is stored as true,
 * the screen is opened, and the test polls until the switch is laid out and checked. It also
 * confirms that showing the stored value stores nothing and shows no toast. A click must then
 * store false and show the restart warning.
 */
package com.daltanor.chromaconfigurator.ui.activities.devSettings;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.daltanor.chromaconfigurator.repositories.CrashReportRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class DevSettingsActivityTest {

    @Test
    public void crashReportSwitchShowsAndStoresTheSetting() throws Exception {
        CrashReportRepository settings = ((ChromaApplication) RuntimeEnvironment.getApplication()).getSettingsRepository();
        // Storing true first makes the switch start checked, so the click moves it to false, the
        // value read at the end.
        settings.setCrashReportsEnabled(true).blockingAwait();

        DevSettingsActivity activity = Robolectric.setupActivity(DevSettingsActivity.class);
        RecyclerView list = activity.findViewById(R.id.dev_settings_rv_settings);
        // Each poll calls toggle twice, once for the null check and once to read the state, and
        // each call idles a second of looper time.
        await(() -> toggle(list) != null && toggle(list).isChecked());
        // showing the stored value is not a change: nothing is stored, no warning shown
        assertNull(ShadowToast.getTextOfLatestToast());

        toggle(list).performClick();
        // the warning is shown once the setting is stored
        await(() -> "All crash on Debug will be reported.\nRestart App to apply changes."
                .equals(ShadowToast.getTextOfLatestToast()));
        // Read only after the toast appears, which the test ties to the write having completed.
        assertFalse(settings.getCrashReportsEnabled().blockingGet());
    }

    /**
     * Lays the list out at 1080x4000 so its rows are attached, then returns the first view with
     * the toggle id, or null before any row is bound.
     */
    private static SwitchCompat toggle(RecyclerView list) {
        // lets the row change animation end, so the rebound row is the one found
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewById(R.id.setting_item_sc_toggle);
    }
}
