/*
 * Declares the Room database whose two accessors supply the device and effect DAOs that
 * ChromaRepository calls.
 */
package com.daltanor.chromaconfigurator.db;

import android.arch.persistence.room.RoomDatabase;

import com.daltanor.chromaconfigurator.db.dao.DeviceDao;
import com.daltanor.chromaconfigurator.db.dao.EffectDao;

public abstract class RoomChromaDatabase extends RoomDatabase {

    public abstract DeviceDao getDeviceDao();

    public abstract EffectDao getEffectDao();
}
