/*
 * Static lookups from app values to charger values: device scope to profile, app effect id to the
 * charger's effect code, and effect number to a fixed display color. An unknown scope throws, an
 * unknown effect id is logged and falls back to code 0, and an unlisted effect number gets
 * 0x00FF00.
 */
package com.daltanor.chromaconfigurator.devices.audrey;

import timber.log.Timber;

public class AudreyEffectMapper {
    // maps a device scope to the charger's profile
    public static int toProfile(int scope) {
        // The order is crossed: scope 0, the main effect, gives profile 2 and scope 1 gives
        // profile 1.
        switch (scope) {
            case 0:
                return 2;
            case 1:
                return 1;
            default:
                throw new UnsupportedOperationException("Audrey does not have scope: " + scope);
        }
    }

    // maps an effect id to the charger's effect code
    public static int toChromaEffectCode(int effectId) {
        // Ids 0 to 4 map to the same code; the others are looked up one by one, and any id not
        // listed returns 0.
        switch (effectId) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 7:
                return 157;
            case 8:
                return 143;
            case 9:
                return 144;
            case 10:
                return 8;
            case 11:
                return 5;
            case 12:
                return 137;
            case 13:
                return 153;
            case 14:
                return 134;
            case 15:
                return 130;
            case 16:
                return 158;
            case 17:
                return 7;
            case 18:
                return 131;
            case 5:
            case 6:
                Timber.w("Incompatible effect: %d", effectId);
            default:
                Timber.w("Unknown ChromaEffect: %d", effectId);
                return 0;
        }
    }

    public static int toEffectColor(int chromaEffect) {
        // For example, 9 returns 0xFF0000, while an unlisted value such as 3 returns 0x00FF00, the
        // same color as 2.
        switch (chromaEffect) {
            case 1:
                return 0xFF0066;
            case 2:
                return 0x00FF00;
            case 7:
                return 0x3000FF;
            case 9:
                return 0xFF0000;
            case 13:
                return 0xFFFF00;
            case 14:
                return 0x5B00FF;
            case 16:
                return 0xFFFFFF;
            case 18:
                return 0x0000FF;
            default:
                return 0x00FF00;
        }
    }
}
