package com.daltanor.chromaconfigurator.ui.activities.main;

import com.daltanor.chromaconfigurator.db.model.Effect;

import io.reactivex.Observable;

public interface DeviceSource {
    /**
     * The emitted items are Effect values.
     */
    Observable<Effect> observeEffects();
}
