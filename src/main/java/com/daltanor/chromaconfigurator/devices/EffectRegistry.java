/*
 * Maps effect scopes to factories and checks a device's effect list against them. One method
 * creates effects for scopes not yet covered, and the other indexes effects by scope and rejects
 * lists missing any registered scope.
 */
package com.daltanor.chromaconfigurator.devices;

import android.util.ArrayMap;
import android.util.ArraySet;

import com.daltanor.chromaconfigurator.db.model.Effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.logging.AppLog;

public class EffectRegistry {
    private final Map<Integer, EffectFactory> factories = new ArrayMap<>();

    public void registerFactory(int scope, EffectFactory factory) {
        // Registering a scope again replaces its earlier factory.
        factories.put(scope, factory);
    }

    public List<Effect> createMissingEffects(List<Effect> dbEffects, long deviceId) {
        Set<Integer> missingScopes = new ArraySet<>();
        missingScopes.addAll(factories.keySet());
        // Null counts as an empty list, so every registered scope is missing. Listed scopes
        // without a factory are ignored.
        if (dbEffects != null) {
            for (Effect effect : dbEffects) {
                missingScopes.remove(effect.scope);
            }
        }
        List<Effect> missingEffects = new ArrayList<>(missingScopes.size());
        for (int scope : missingScopes) {
            EffectFactory factory = factories.get(scope);
            Effect effect = factory.createEffect();
            effect.deviceId = deviceId;
            missingEffects.add(effect);
            AppLog.log("Missing Effect for device: %d Effect(%s),", deviceId, effect.toString());
        }
        return missingEffects;
    }

    public Map<Integer, Effect> indexRequiredEffects(List<Effect> dbEffects) throws IllegalArgumentException {
        Set<Integer> missingScopes = new ArraySet<>();
        missingScopes.addAll(factories.keySet());

        Map<Integer, Effect> effects = new ArrayMap<>();
        for (Effect effect : dbEffects) {
            // With duplicate scopes the later effect wins. Effects whose scope has no factory are
            // still kept.
            effects.put(effect.scope, effect);
            missingScopes.remove(effect.scope);
        }
        // Example: with factories for scopes 1 and 2 and effects only for scope 1, {2} remains and
        // the method throws.
        if (missingScopes.size() > 0) {
            throw new IllegalArgumentException("Missing required effect(s)");
        }
        return effects;
    }

    public interface EffectFactory {
        Effect createEffect();
    }
}
