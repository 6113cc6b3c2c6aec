package com.daltanor.chromaconfigurator.effects;

import a.a.a_2;

public class EffectNames {

    /**
     * Maps direction codes to names, where -1 means no direction. Any other code is passed to
     * a_2.e and yields UNKNOWN.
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
                a_2.e("Unknown ChromaDirection");
        }
        return "UNKNOWN";
    }

    /**
     * Codes 0 to 2 run from SHORT to LONG and -1 is NONE. Anything else yields UNKNOWN.
     */
    public static String durationName(int duration) {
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
                a_2.e("Unknown ChromaDuration");
        }
        return "UNKNOWN";
    }
}
