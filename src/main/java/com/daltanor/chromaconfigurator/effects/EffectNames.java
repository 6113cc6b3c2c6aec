/*
 * Turns numeric direction and duration codes into fixed upper-case names and logs an error through
 * Timber for any code it does not know.
 */
package com.daltanor.chromaconfigurator.effects;

import timber.log.Timber;

public class EffectNames {

    /**
     * Maps direction codes to names, where -1 means no direction. Any other code is passed to
     * Timber.e and yields UNKNOWN.
     */
    public static String directionName(int direction) {
        switch (direction) {
            case 2:
                return "LEFT_TO_RIGHT";
            case 3:
                return "RIGHT_TO_LEFT";
            case 0:
                return "IN";
            case 1:
                return "OUT";
            case -1:
                return "NONE";
            default:
                Timber.e("Unknown ChromaDirection");
        }
        return "UNKNOWN";
    }

    public static String durationName(int duration) {
        // Codes 0, 1 and 2 map to SHORT, MEDIUM and LONG, and -1 maps to NONE; any other code logs
        // an error and falls through to UNKNOWN.
        switch (duration) {
            case 0:
                return "SHORT";
            case 1:
                return "MEDIUM";
            case 2:
                return "LONG";
            case -1:
                return "NONE";
            default:
                Timber.e("Unknown ChromaDuration");
        }
        return "UNKNOWN";
    }
}
