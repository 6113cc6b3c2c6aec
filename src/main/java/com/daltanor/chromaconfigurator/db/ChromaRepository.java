package com.daltanor.chromaconfigurator.db;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.util.Pair;

import com.daltanor.chromaconfigurator.db.dao.DeviceDao;
import com.daltanor.chromaconfigurator.db.dao.EffectDao;
import com.daltanor.chromaconfigurator.db.model.Device;
import com.daltanor.chromaconfigurator.db.model.Effect;

import io.reactivex.Flowable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

/**
 * Database repository encapsulating all database interactions
 */
public class ChromaRepository {

    private RoomChromaDatabase database;
    private final ReentrantLock dbLock = new ReentrantLock();

    /**
     * Must run before any other method, since every call goes through database. Versions 1 to 4
     * have no migration and are wiped and recreated; version 5 and later are migrated.
     */
    public void init(Context context){
        long startTime = System.currentTimeMillis();
        database = Room.databaseBuilder(context, RoomChromaDatabase.class,  "chroma_db")
                .addMigrations(DatabaseMigrations.ALL_MIGRATIONS)
                .fallbackToDestructiveMigrationFrom(1,2,3,4)
                .build();
        long delta = System.currentTimeMillis() - startTime;
        // The threshold only picks which report call is used; init never fails on it.
        final long REPORT_WARN_THRESHOLD = 20; // milliseconds
        if(delta < REPORT_WARN_THRESHOLD){
            Timber.v("Chroma Database init milli: %d", delta);
        } else {
            Timber.w("Chroma Database init milli greater than %d milli: %d", REPORT_WARN_THRESHOLD, delta);
        }
    }

    /**
     * Unit of work that is run inside a single database transaction
     */
    interface Transaction{
        /**
         * May throw. runInTransaction catches it and rolls the whole unit back.
         */
        void action() throws SQLException;
    }

    private void writeEffect(Effect effect) throws SQLException{
        database.getEffectDao().update(effect);
    }

    /**
     * Update and existing effect in the database.
     *
     * @param effect The effect to update
     */
    public void updateEffect(Effect effect){
        runInTransaction(() -> writeEffect(effect), "updateEffect");
    }

    private void writeDevice(Device device) throws SQLException{
        database.getDeviceDao().update(device);
    }

    /**
     * Update and existing device in the database.
     *
     * @param device The device to update
     */
    public void updateDevice(Device device){
        runInTransaction(() -> writeDevice(device), "updateDevice");
    }

    /**
     * Update an existing Device and Device Effect Pair in the database.
     *
     * @param deviceEffectPair A device and it's effects
     */
    public void updateDeviceEffectPair(Pair<Device, List<Effect>> deviceEffectPair) {
        runInTransaction(() -> writeDeviceEffectPair(deviceEffectPair), "updateDeviceEffectPair");
    }

    /**
     * The device and all its effects are written together or not at all.
     */
    private void writeDeviceEffectPair(Pair<Device, List<Effect>> deviceEffectPair) throws SQLException{
        database.getDeviceDao().update(deviceEffectPair.first);
        for(Effect effect: deviceEffectPair.second){
            database.getEffectDao().update(effect);
        }
    }

    /**
     * Observe all devices in the database
     */
    public Flowable<List<Device>> getDevices(){
        return database.getDeviceDao().observeAll();
    }

    /**
     * Observe changes on the database device specified by deviceId
     */
    public Flowable<Device> observeDevice(long deviceId) {
        return database.getDeviceDao().observeById(deviceId);
    }

    /**
     * Observe the effects stored for the given id
     */
    public Flowable<List<Effect>> observeEffects(long mainEffectId){
        return database.getEffectDao().observeEffectsFor(mainEffectId);
    }

    /**
    * Add a new Device with multiple effects
    *
    * @param newDevice the new device for the database
    * @param newEffects the new effects for the database, must contain a main effect
    * @throws SQLException if the device or one of its effects could not be stored
    */
    public Device addChromaDevice(Device newDevice, List<Effect> newEffects) throws SQLException {
        // runInTransaction never throws; a rolled-back transaction returns false and may leave ids
        // on the objects. These checks turn that into an SQLException.
        boolean stored = runInTransaction(() -> insertDeviceWithEffects(newDevice, newEffects), "addChromaDevice");
        if(!stored || newDevice.deviceId == Device.NO_ID){
            throw new SQLException("Unable to add device");
        }
        for(Effect effect: newEffects){
            if (effect.deviceId == Device.NO_ID){
                throw new SQLException("Unable to add effect for device");
            }
        }
        return newDevice;
    }

    private void insertDeviceWithEffects(Device newDevice, List<Effect> newEffects) throws SQLException{
        DeviceDao deviceDao = database.getDeviceDao();
        EffectDao effectDao = database.getEffectDao();
        Effect mainEffect = null;
        Effect scopedEffect = null;
        Effect standbyEffect = null;
        // Inserted first so its generated id can be stamped on every effect as device_id before
        // the effects are inserted.
        newDevice.deviceId = deviceDao.insert(newDevice);
        for(Effect e: newEffects) {
            // Only scopes 0, 1 and 2 are inserted. An effect with any other scope still gets
            // device_id but is never stored. If two effects share a scope, only the last one is
            // inserted.
            switch(e.scope){
                case 0: // main
                    mainEffect = e;
                    break;
                case 1: // standby
                    standbyEffect = e;
                    break;
                case 2: // notification
                    scopedEffect = e;
                    break;
            }
            e.deviceId = newDevice.deviceId;
        }
        // Throwing here also rolls back the device insert above.
        if(mainEffect == null) throw new IllegalArgumentException("Must have Main Effect");
        mainEffect.id = effectDao.insert(mainEffect);
        if(scopedEffect != null) {
            scopedEffect.id = effectDao.insert(scopedEffect);
        }
        if(standbyEffect != null) {
            standbyEffect.id = effectDao.insert(standbyEffect);
        }
    }


    private void writeNewEffect(Effect effect) throws SQLException{
        final long effectId = database.getEffectDao().insert(effect);
        effect.id = effectId;
    }

    /**
     * Creates a new Effect in the database.
     *
     * @param newEffect A new Effect for the database
     */
    public void insertEffect(Effect newEffect){
        runInTransaction(() -> writeNewEffect(newEffect), "insertEffect");
    }

    /**
     * Removes a device and all of it's child effects
     *
     * @param deviceId The primary key of the Device to remove
     * @return The number of rows removed from the database, should be 1 if successful, 0 if failed
     */
    public int removeDevice(long deviceId) {
        // A one-element array lets the lambda pass the count out. It stays 0 if the transaction
        // fails.
        int rowsDeleted[] = {0};
        runInTransaction(() -> deleteDeviceTx(rowsDeleted, deviceId), "removeDevice");
        return rowsDeleted[0];
    }

    private void deleteDeviceTx(int[] rowsDeleted, long deviceId) throws SQLException{
        // The device's effects go through ON DELETE CASCADE, not a separate delete.
        rowsDeleted[0] = database.getDeviceDao().delete(deviceId);
    }

    /**
     * Removes a specific effect, does not remove any others
     *
     * @param scopedEffectId The primary key of the Effect to remove
     * @return The number of rows removed from the database, should be 1 if successful, 0 if failed
     */
    public int removeEffect(long scopedEffectId) {
        int rowsDeleted[] = {0};
        runInTransaction(() -> deleteEffectTx(rowsDeleted, scopedEffectId), "removeEffect");
        return rowsDeleted[0];
    }

    private void deleteEffectTx(int[] rowsDeleted, long scopedEffectId) throws SQLException{
        rowsDeleted[0] = database.getEffectDao().delete(scopedEffectId);
    }

    /**
     * Get Device by primary key
     */
    public Device getDevice(long deviceId) {
        return database.getDeviceDao().getById(deviceId);
    }

    /**
     * Get all Devices of a certain device type
     */
    public List<Device> getDevicesByType(int deviceType) {
        return database.getDeviceDao().getByType(deviceType);
    }

    /**
     * Get all effects for a device
     */
    public List<Effect> getEffects(long deviceId) {
        return database.getEffectDao().getEffectsFor(deviceId);
    }

    /**
     * Runs a series for UPDATE, DELETE and CREATE database calls in a single SQLite Transaction
     */
    private boolean runInTransaction(Transaction tx, String txName) {
        // The lock is taken before beginTransaction and released after endTransaction, so writes
        // through this class run one at a time. Exceptions are logged, not rethrown. When
        // setTransactionSuccessful is skipped, endTransaction rolls back every change in tx.
        dbLock.lock();
        database.beginTransaction();
        try {
            tx.action();
            database.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Timber.e(e, "Data Base Error running transaction %s", txName);
        } catch (Exception e) {
            Timber.e(e, "Error running transaction %s", txName);
        } finally {
            database.endTransaction();
            dbLock.unlock();
        }
        return false;
    }
}
