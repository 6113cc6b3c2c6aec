/*
 * Maps numeric effect codes 1 to 18 to display strings and icons, lists the gradient palette
 * colors, and reports the device type value that the chroma code switches on for this device.
 * Codes outside 1 to 18 fall back to a none string and a generic ring icon.
 */
package com.daltanor.chromaconfigurator.util;

import android.content.Context;

import com.daltanor.chromaconfigurator.R;

public class EffectResources {
    /**
     * Builds a new six-element array on each call, ordered red through magenta;
     * Context.getColor(int) needs API 23 or later.
     */
    public static int[] getGradientColors(Context context) {
        return new int[] {
                context.getColor(R.color.razerGradientRed),
                context.getColor(R.color.razerGradientYellow),
                context.getColor(R.color.razerGradientGreen),
                context.getColor(R.color.razerGradientSkyBlue),
                context.getColor(R.color.razerGradientMarine),
                context.getColor(R.color.razerGradientMagenta),
        };
    }

    /**
     * Returns 0 when the device is supported and -1 otherwise, matching the deviceType cases that
     * ChromaModes.getSupportedModes and defaultMode switch on.
     */
    public static int getSelfDeviceType() {
        if (DeviceSupport.isSupported()) {
            return 0;
        }

        return -1;
    }

    /**
     * Codes 7 to 18 get their own names here even though they share one icon below; for example,
     * code 8 gives efx_random, while 0 or 19 give chroma_effect_none.
     */
    public static int getEffectNameRes(int effectCode) {
        switch (effectCode) {
            case 1 : return R.string.efx_static;
            case 2 : return R.string.efx_breathing;
            case 3 : return R.string.efx_spectrum;
            case 4 : return R.string.efx_wave;
            case 5 : return R.string.efx_immersive;
            case 6 : return R.string.efx_reactive;
            case 7 : return R.string.efx_atom;
            case 8 : return R.string.efx_random;
            case 9 : return R.string.efx_cylon;
            case 10 : return R.string.efx_custom;
            case 11 : return R.string.efx_decay;
            case 12 : return R.string.efx_factory;
            case 13 : return R.string.efx_marquee;
            case 14 : return R.string.efx_peak;
            case 15 : return R.string.efx_prism;
            case 16 : return R.string.efx_search;
            case 17 : return R.string.efx_starlite;
            case 18 : return R.string.efx_trough;
        }

        return R.string.chroma_effect_none;
    }

    /**
     * Only codes 1 to 6 have distinct icons; codes 7 to 18 reuse the spectrum icon, and any other
     * code, including 0, yields the chroma ring.
     */
    public static int getEffectIconRes(int effectCode) {
        switch (effectCode) {
            case 1 : return R.drawable.ic_effect_static_selected;
            case 2 : return R.drawable.ic_effect_breathing_selected;
            case 3 : return R.drawable.ic_effect_spectrum_selected;
            case 4 : return R.drawable.ic_effect_wave_selected;
            case 5 : return R.drawable.ic_effect_immersive_selected;
            case 6 : return R.drawable.ic_effect_reactive_selected;
            case 7 : return R.drawable.ic_effect_spectrum_selected;
            case 8 : return R.drawable.ic_effect_spectrum_selected;
            case 9 : return R.drawable.ic_effect_spectrum_selected;
            case 10 : return R.drawable.ic_effect_spectrum_selected;
            case 11 : return R.drawable.ic_effect_spectrum_selected;
            case 12 : return R.drawable.ic_effect_spectrum_selected;
            case 13 : return R.drawable.ic_effect_spectrum_selected;
            case 14 : return R.drawable.ic_effect_spectrum_selected;
            case 15 : return R.drawable.ic_effect_spectrum_selected;
            case 16 : return R.drawable.ic_effect_spectrum_selected;
            case 17 : return R.drawable.ic_effect_spectrum_selected;
            case 18 : return R.drawable.ic_effect_spectrum_selected;
        }

        return R.drawable.ic_chromaring;
    }

    // spectrum, wave, prism and random
    public static boolean usesSecondaryColor(int effectCode) {
        // A plain membership test on four codes; for example, 4 returns true and 1 returns false.
        return effectCode == 3
                || effectCode == 4
                || effectCode == 15
                || effectCode == 8;
    }
}
