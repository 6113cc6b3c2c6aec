/*
 * Upgrades an existing database file to the current schema when Room opens it. ALL_MIGRATIONS
 * holds a version 5 to 6 step and a 6 to 8 step, and ChromaRepository.init registers them next to
 * a destructive fallback for versions 1 to 4. A version 5 file therefore runs MIGRATION_5_6 and
 * then MIGRATION_6_8, while a version 1 to 4 file is dropped and recreated empty. Each step works
 * directly on SQLite tables.
 */
package com.daltanor.chromaconfigurator.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;

public class DatabaseMigrations {

    /**
     * SQLite accepts a NOT NULL column in ALTER TABLE ADD COLUMN only if it has a non-null
     * default, so every existing effect row gets 0.
     */
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Effect  ADD COLUMN secondary_color_muted INTEGER NOT NULL DEFAULT 0");
        }
    };

    /**
     * Replaces the old device and effect tables with devices and effects. Effects link to their
     * device through effects.device_id and a scope value instead of through the three effect id
     * columns on device.
     */
    public static final Migration MIGRATION_6_8 = new Migration(6, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Create NEW Device Table
            database.execSQL("CREATE TABLE devices_new (device_id INTEGER NOT NULL," +
                " device_name TEXT, created_at INTEGER NOT NULL," +
                " updated_at INTEGER NOT NULL, device_type INTEGER NOT NULL," +
                " device_model TEXT, battery_mode INTEGER NOT NULL," +
                " mac_address TEXT, status_lights_enabled INTEGER NOT NULL," +
                " standby_timeout_seconds INTEGER NOT NULL, standby_timeout_enabled INTEGER NOT NULL," +
                " charging_timeout_seconds INTEGER NOT NULL, charging_timeout_enabled INTEGER NOT NULL," +
                " charged_timeout_seconds INTEGER NOT NULL, charged_timeout_enabled INTEGER NOT NULL," +
                " PRIMARY KEY(device_id))");

            // Migrate Old Data
            database.execSQL("INSERT INTO devices_new (device_id, device_name, created_at," +
                " updated_at, device_type, device_model, battery_mode, mac_address," +
                " status_lights_enabled, standby_timeout_seconds," +
                " standby_timeout_enabled, charging_timeout_seconds," +
                " charging_timeout_enabled, charged_timeout_seconds," +
                " charged_timeout_enabled)" +
                " SELECT device_id, device_name, created_at, updated_at," +
                " device_type, device_model, mode, mac_address," +
                " status_lights_enabled, standby_timeout_seconds," +
                " standby_timeout_enabled, charging_timeout_seconds," +
                " charging_timeout_enabled, charged_timeout_seconds," +
                " charged_timeout_enabled" +
                " FROM device");

            // The index is built before the rename, and SQLite keeps it under this name. If two
            // copied rows share a mac_address, this statement fails and the migration throws. NULL
            // addresses never clash with each other.
            database.execSQL("CREATE UNIQUE INDEX index_devices_mac_address ON devices_new (mac_address)");
            database.execSQL("ALTER TABLE devices_new RENAME TO devices");
            // This references devices, so it must run after the rename above.
            database.execSQL("CREATE TABLE effects (id INTEGER NOT NULL, device_id INTEGER NOT NULL," +
                " created_at INTEGER NOT NULL, scope INTEGER NOT NULL," +
                " enabled INTEGER NOT NULL, brightness INTEGER NOT NULL," +
                " effect INTEGER NOT NULL, primary_color INTEGER NOT NULL," +
                " secondary_color INTEGER NOT NULL, secondary_color_muted INTEGER NOT NULL," +
                " direction INTEGER NOT NULL, duration INTEGER NOT NULL," +
                " PRIMARY KEY(id)," +
                " FOREIGN KEY(device_id) REFERENCES devices(device_id) ON DELETE CASCADE)");
            // Each row starts with device_id -1 and scope -1 as placeholders. An effect that none
            // of the UPDATEs below match keeps both of those values.
            database.execSQL("INSERT INTO effects (id, device_id, created_at, scope," +
                " enabled, brightness, effect, primary_color," +
                " secondary_color, secondary_color_muted, direction, duration)" +
                " SELECT id, -1, created_at, -1," +
                " enabled, brightness, effect, primary_color," +
                " secondary_color, secondary_color_muted, direction, duration" +
                " FROM effect");
            // These copy the owning device id from whichever old column points at the effect. The
            // EXISTS guard leaves unmatched rows at -1 instead of setting them to NULL. If one
            // effect is referenced by several columns, the statement that runs last wins.
            database.execSQL("UPDATE effects SET device_id = (SELECT device_id  FROM device  WHERE main_effect_id = effects.id)where EXISTS (SELECT device_id               FROM device               WHERE main_effect_id = effects.id              )");
            database.execSQL("UPDATE effects SET device_id = (SELECT device_id  FROM device  WHERE notif_effect_id = effects.id)where EXISTS (SELECT device_id               FROM device               WHERE notif_effect_id = effects.id              )");
            database.execSQL("UPDATE effects SET device_id = (SELECT device_id  FROM device  WHERE standby_effect_id = effects.id)where EXISTS (SELECT device_id               FROM device               WHERE standby_effect_id = effects.id              )");
            // The scope codes 0 main, 1 standby and 2 notification match the switch in
            // ChromaRepository.insertDeviceWithEffects. Because these run in order, a notification
            // match overwrites a standby or main one.
            database.execSQL("UPDATE effects SET scope = 0 where EXISTS (SELECT device_id               FROM device               WHERE main_effect_id = effects.id              )");
            database.execSQL("UPDATE effects SET scope = 1 where EXISTS (SELECT device_id               FROM device               WHERE standby_effect_id = effects.id              )");
            database.execSQL("UPDATE effects SET scope = 2 where EXISTS (SELECT device_id               FROM device               WHERE notif_effect_id = effects.id              )");
            database.execSQL("CREATE INDEX index_effects_device_id ON effects (device_id)");

            // The old tables are dropped last because every UPDATE above reads from device.
            database.execSQL("DROP TABLE effect");
            database.execSQL("DROP TABLE device");
        }
    };

    /**
     * Room chains these by their start and end versions to reach 8. Removing an entry breaks
     * upgrades from that start version.
     */
    public static final Migration[] ALL_MIGRATIONS = new Migration[]{MIGRATION_5_6,
            MIGRATION_6_8};
}
