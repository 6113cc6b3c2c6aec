/*
 * Checks SettingsStore over SharedPreferences with a Gson serializer. It covers the defaults on
 * first open, one listener call per setter carrying the changed key, values surviving into a new
 * store instance, and a null custom program removing the stored one.
 */
package com.daltanor.chromaconfigurator.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltanor.chromaconfigurator.settings.GsonSerializer;
import com.daltanor.chromaconfigurator.settings.SharedPreferencesStore;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * Each call builds a new store over the application's preferences, so a second instance reads
     * what the first one wrote; reopening this way is what proves persistence.
     */
    private static SettingsStore open() {
        Context context = RuntimeEnvironment.getApplication();
        return new SettingsStore(new SharedPreferencesStore(context,
                new GsonSerializer(new GsonBuilder().create())));
    }

    @Test
    public void valuesPersistAndListenersHearEachChange() {
        SettingsStore settings = open();
        assertFalse(settings.isNotificationActive());
        assertNull(settings.getCustomProgram());
        List<String> heard = new ArrayList<>();
        // A listener reading back on onChanged already sees the new value.
        settings.addListener(key -> heard.add(key + "=" + settings.isCameraStatus()));

        // The empty element checks that a blank entry survives the round trip compared by
        // assertArrayEquals below.
        String[] program = {"9c00c3ff", "03", "", "1a"};
        settings.setNotificationActive(true);
        settings.setCameraStatus(true);
        settings.setBatteryInfoDisplayed(true);
        settings.setCustomProgram(program);
        // Four setters give four calls, in order. The first call reads camera status before it is
        // set, so it records false; from the camera change on, each call reads true.
        assertEquals(Arrays.asList("pref_notification_active=false", "pref_camera_status=true",
                "pref_battery_info_displayed=true", "pref_custom_program=true"), heard);

        SettingsStore reopened = open();
        assertTrue(reopened.isNotificationActive());
        assertTrue(reopened.isCameraStatus());
        assertTrue(reopened.isBatteryInfoDisplayed());
        assertArrayEquals(program, reopened.getCustomProgram());

        // A null program removes the stored one.
        reopened.setCustomProgram(null);
        // A fresh instance shows that the removal reached storage, not only the instance that made
        // it.
        assertNull(open().getCustomProgram());
    }
}
