/*
 * Static helpers for the keyboard screens: one turns dp into pixels from the system display
 * density, the other normalizes a ChromaMode's color arrays in place so their lengths follow the
 * mode's color count.
 */
package com.daltanor.chromakit2;

import android.content.res.Resources;

import java.util.Arrays;

class KeyboardUtils {

    /*
     * Converts DP values to pixels
     */
    public static int dpToPx(int dp) {
        // Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /*
     * Trims the colors of the mode to its color count (two for breathing)
     * and fills missing second colors from the first colors.
     */
    public static ChromaMode normalizeEffect(ChromaMode effect) {
        if (effect != null && effect.chromaColor.colors != null && effect.chromaColor.colors.length != 0 && effect.getColorCount() != 0) {
            if (effect.getColorCount() != effect.chromaColor.colors.length) {
                // Arrays.copyOf drops or zero-pads entries: five colors with a count of three keep
                // the first three, and one color with a count of three gains two zeros.
                effect.chromaColor.colors = Arrays.copyOf(effect.chromaColor.colors, effect.getColorCount());
            } else if ("BREATHING".equals(effect.name)) {
                // Reached only when the length already equals the count; breathing then always
                // ends with exactly two entries.
                effect.chromaColor.colors = Arrays.copyOf(effect.chromaColor.colors, 2);
            }
        }


        if (effect != null && (effect.chromaColor.colors != null || effect.chromaColor.secondColors != null)) {
            if (effect.chromaColor.secondColors == null) {
                // With no second colors, each first color is copied over, so both arrays end with
                // equal length and values.
                effect.chromaColor.secondColors = new int[effect.chromaColor.colors.length];
                for (int i = 0; i < effect.chromaColor.colors.length; i++) {
                    effect.chromaColor.secondColors[i] = effect.chromaColor.colors[i];
                }
            } else if (effect.getColorCount() != 0) {
                if (effect.getColorCount() != effect.chromaColor.secondColors.length) {
                    effect.chromaColor.secondColors = Arrays.copyOf(effect.chromaColor.secondColors, effect.getColorCount());
                } else if ("BREATHING".equals(effect.name)) {
                    effect.chromaColor.secondColors = Arrays.copyOf(effect.chromaColor.secondColors, 2);
                }
            }
        }


        // Returns the same instance it was given, or null for null input.
        return effect;
    }
}
