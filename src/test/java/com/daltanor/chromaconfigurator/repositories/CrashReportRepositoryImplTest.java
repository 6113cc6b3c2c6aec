/*
 * Checks that CrashReportRepositoryImpl's crash-report switch starts off and is kept in shared
 * preferences. Each step builds a new repository over the same SharedPreferencesStore. The final
 * read therefore shows that the value was stored, not held in a repository field.
 */
package com.daltanor.chromaconfigurator.repositories;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.daltanor.chromaconfigurator.settings.GsonSerializer;
import com.daltanor.chromaconfigurator.settings.SharedPreferencesStore;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportRepositoryImplTest {

    @Test
    public void crashReportSwitchIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesStore prefs = new SharedPreferencesStore(app, new GsonSerializer(new Gson()));
        assertFalse(new CrashReportRepositoryImpl(prefs).getCrashReportsEnabled().blockingGet());

        // blockingAwait waits for the write to complete before the value is read back.
        new CrashReportRepositoryImpl(prefs).setCrashReportsEnabled(true).blockingAwait();

        assertTrue(new CrashReportRepositoryImpl(prefs).getCrashReportsEnabled().blockingGet());
    }
}
