/*
 * Checks the about screen under Robolectric by reading the shown version, then clicking the
 * open-source entry and checking that the started intent targets the licences menu. It then builds
 * that licences activity from the captured intent and reads its first list entry. Each step works
 * on the activity set up at the start.
 */
package com.daltanor.chromaconfigurator.ui.activities.about;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndOpensTheLicencesScreen() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        TextView version = activity.findViewById(R.id.about_tv_version);
        assertEquals("Version 1.0", version.getText().toString());

        activity.findViewById(R.id.about_tv_open_source).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());

        // The licences screen lists the libraries of the app's licence file.
        OssLicensesMenuActivity licences = Robolectric.buildActivity(OssLicensesMenuActivity.class, next).setup().get();
        // The cast expects the list to be the first child of the content frame; any other layout
        // makes it throw ClassCastException instead of failing the assertion.
        ListView libraries = (ListView) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Android Support Library", libraries.getAdapter().getItem(0));
    }
}
