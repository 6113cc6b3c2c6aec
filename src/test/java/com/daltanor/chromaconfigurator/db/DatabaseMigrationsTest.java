/*
 * Writes chroma_db by hand with raw SQL at schema version 5 or 6, then opens it through
 * ChromaRepository so the database's own migrations run. The checks look at device 7 and its three
 * effects: columns carried over, each effect's scope set from the device column that pointed at
 * it, and the muted flag. Removal must still take the effects with the device. Version 6 rows
 * carry a muted value of 1, while version 5 has no such column and must come out false.
 */
package com.daltanor.chromaconfigurator.db;

import static com.daltanor.chromaconfigurator.db.ChromaRepositoryTest.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A plain Application, so that nothing but the test opens chroma_db.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class DatabaseMigrationsTest {

    /** Writes the old tables that the migrations read: one device pointing at three effects. */
    private static Context oldDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        // Opening under the name the repository uses makes the repository find this file instead
        // of creating a new one.
        SQLiteDatabase db = context.openOrCreateDatabase("chroma_db", Context.MODE_PRIVATE, null);
        // Only version 6 has the secondary_color_muted column, so version 5 tables are one column
        // shorter.
        db.execSQL("CREATE TABLE Effect (id INTEGER PRIMARY KEY NOT NULL, created_at INTEGER NOT NULL,"
                + " enabled INTEGER NOT NULL, brightness INTEGER NOT NULL, effect INTEGER NOT NULL,"
                + " primary_color INTEGER NOT NULL, secondary_color INTEGER NOT NULL,"
                + (version == 6 ? " secondary_color_muted INTEGER NOT NULL," : "")
                + " direction INTEGER NOT NULL, duration INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE device (device_id INTEGER PRIMARY KEY NOT NULL, device_name TEXT,"
                + " created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, device_type INTEGER NOT NULL,"
                + " device_model TEXT, mode INTEGER NOT NULL, mac_address TEXT,"
                + " status_lights_enabled INTEGER NOT NULL, standby_timeout_seconds INTEGER NOT NULL,"
                + " standby_timeout_enabled INTEGER NOT NULL, charging_timeout_seconds INTEGER NOT NULL,"
                + " charging_timeout_enabled INTEGER NOT NULL, charged_timeout_seconds INTEGER NOT NULL,"
                + " charged_timeout_enabled INTEGER NOT NULL, main_effect_id INTEGER,"
                + " standby_effect_id INTEGER, notif_effect_id INTEGER)");
        // Three effects with ids 1 to 3 and brightness id times 10. For version 6, id 2 becomes
        // the values (2, 100, 1, 20, 2, 2, 0, 1, 3, 1), where the 1 after the 0 is the muted
        // value.
        for (int id = 1; id <= 3; id++) {
            db.execSQL("INSERT INTO Effect VALUES (" + id + ", 100, 1, " + (id * 10) + ", 2, " + id
                    + ", 0" + (version == 6 ? ", 1" : "") + ", 3, 1)");
        }
        // Device 7 in column order: name Audrey, mode 2, mac AA:BB, charged timeout 180 enabled,
        // and main, standby and notification effect ids 1, 2 and 3.
        db.execSQL("INSERT INTO device VALUES (7, 'Audrey', 100, 200, 1, 'm', 2, 'AA:BB', 1,"
                + " 60, 1, 120, 0, 180, 1, 1, 2, 3)");
        // setVersion stamps SQLite's user_version, which the database layer reads to choose the
        // migration path. Closing releases the file before the repository opens it.
        db.setVersion(version);
        db.close();
        return context;
    }

    /**
     * muted is the expected value of secondary_color_muted after migration: 1 when opened from
     * version 6, 0 from version 5.
     */
    private static void assertCarriedOver(Context context, int muted) {
        ChromaRepository repository = new ChromaRepository();
        repository.init(context);
        Device device = io(() -> repository.getDevice(7));
        assertEquals("Audrey", device.deviceName);
        // The old mode column is expected to come out as batteryMode.
        assertEquals(2, device.batteryMode);
        assertEquals("AA:BB", device.macAddress);
        assertEquals(180, device.chargedTimeoutSeconds);
        assertTrue(device.chargedTimeoutEnabled);
        List<Effect> effects = io(() -> repository.getEffects(7));
        assertEquals(3, effects.size());
        for (Effect effect : effects) {
            // Effect 1 is the main effect (scope 0), 2 the standby (1), 3 the notification (2).
            assertEquals(effect.id - 1, effect.scope);
            // Brightness carries over unchanged, so effect 3 must still read 30.
            assertEquals(effect.id * 10, effect.brightness);
            assertEquals(muted == 1, effect.secondaryColorMuted);
        }
        // The migrated tables keep the cascade from devices to effects.
        assertEquals(1, (int) io(() -> repository.removeDevice(7)));
        assertTrue(io(() -> repository.getEffects(7)).isEmpty());
    }

    @Test
    public void version6OpensAtVersion8WithItsDevicesAndEffects() {
        assertCarriedOver(oldDatabase(6), 1);
    }

    @Test
    public void version5MigratesThroughVersion6() {
        // A version 5 file has no muted column, so every effect is expected to read not muted.
        assertCarriedOver(oldDatabase(5), 0);
    }
}
