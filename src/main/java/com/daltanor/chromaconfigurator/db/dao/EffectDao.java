/*
 * Declares the Effect queries as abstract methods and adds two wrappers. insert stamps createdAt
 * with the current time before calling insertRaw and lets any SQLException reach the caller.
 * delete looks the effect up by id, removes it through deleteEffects, and logs a failure instead
 * of throwing, returning 0 in that case.
 */
package com.daltanor.chromaconfigurator.db.dao;

import com.daltanor.chromaconfigurator.db.model.Effect;

import io.reactivex.Flowable;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public abstract class EffectDao {

    public abstract List<Effect> getEffectsFor(long deviceId);

    public abstract Flowable<List<Effect>> observeEffectsFor(long deviceId);

    public abstract Effect getById(long effectId);

    public abstract int deleteEffects(Effect... effects) throws SQLException;

    abstract long insertRaw(Effect effect) throws SQLException;

    public abstract int update(Effect effect);

    public long insert(Effect effect) throws SQLException {
        effect.createdAt = System.currentTimeMillis();
        return insertRaw(effect);
    }

    public int delete(long effectId) {
        int deleteCount = 0;
        Effect e = getById(effectId);
        try {
            deleteCount = deleteEffects(e);
        } catch (SQLException ex) {
            Timber.e("Error deleting effect: %d", effectId);
        }
        return deleteCount;
    }
}
