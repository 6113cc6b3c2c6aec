/*
 * Converts between stored Effect records and ChromaMode objects for the chroma controller, and
 * picks the modes and defaults offered for each device type. createMode turns a numeric effect
 * code plus colors, direction and duration into a mode. applyChroma goes the other way, writing a
 * chosen mode back onto an Effect through toEffectCode, which uses the same codes 1 to 18, with 0
 * meaning off. Device type -1 gets no modes, while type 0 and every other type get four.
 * greenColor is a single static palette passed to many of the modes built here.
 */
package com.daltanor.chromaconfigurator.util.chroma;

import android.app.Activity;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyEffectMapper;
import com.daltanor.chromakit2.Chroma;
import com.daltanor.chromakit2.ChromaColor;
import com.daltanor.chromakit2.ChromaController;
import com.daltanor.chromakit2.ChromaMode;

import timber.log.Timber;

/**
 * Handles common functions related to {@link ChromaMode}s
 */

public class ChromaModes {
    /**
     * A single static palette holding opaque green, filled in an instance initializer and passed
     * as is to every mode built from it in this class.
     */
    private static final ChromaColor greenColor = new ChromaColor() {
        {
            colors = new int[] {0xff00ff00};
        }
    };

    /**
     * Shared by every wave mode created in this class.
     */
    private static final int[] waveColorIndices = new int[]{2, 3};



    /**
     * -1 logs and falls through to an empty array, and 0 uses green for all four modes. Any other
     * type takes its breathing and static colors from AudreyEffectMapper; for example, type 1 gets
     * breathing colored by toEffectColor(2).
     */
    public static ChromaMode[] getSupportedModes(int deviceType) {
        ChromaColor chromaColor = greenColor;
        switch (deviceType) {
            case -1:
                Timber.i("Supported chroma mode for UNKNOWN");
                break;

            case 0:
                return new ChromaMode[] {
                        ChromaMode.createBreathing(1, chromaColor),
                        ChromaMode.createSpectrum(chromaColor),
                        ChromaMode.createStatic(chromaColor),
                        ChromaMode.createWave(2, waveColorIndices, chromaColor),
                };

            default:
                return new ChromaMode[] {
                        ChromaMode.createBreathing(1, createSingleColor(AudreyEffectMapper.toEffectColor(2))),
                        ChromaMode.createSpectrum(chromaColor),
                        ChromaMode.createStatic(createSingleColor(AudreyEffectMapper.toEffectColor(1))),
                        ChromaMode.createWave(2, waveColorIndices, chromaColor),
                };
        }
        return new ChromaMode[0];
    }

    /**
     * The controller receives the same deviceType that chose its modes.
     */
    public static ChromaController open(Activity activity, int deviceType, ChromaController.OnChromaUpdatedListener listener) {
        ChromaMode[] modes = getSupportedModes(deviceType);
        return new ChromaController(activity, modes, listener, deviceType);
    }

    /**
     * Wraps one color in a fresh ChromaColor, unlike the shared greenColor.
     */
    private static ChromaColor createSingleColor(int color) {
        ChromaColor chromaColor = new ChromaColor();
        chromaColor.colors = new int[] { color };
        return chromaColor;
    }

    /**
     * Copies a chosen Chroma onto effect in place and returns it. Direction and duration are
     * copied only when the mode has them, so otherwise the previous values stay; resetEffect can
     * clear them first.
     */
    public static Effect applyChroma(Chroma chroma, Effect effect) {
        effect.enabled = true;
        effect.brightness = chroma.brightness;

        ChromaMode mode = chroma.chromaMode;
        if (mode.hasDirection) {
            effect.direction = chroma.chromaMode.direction;
        }
        if (mode.hasDuration) {
            effect.duration = chroma.chromaMode.duration;
        }

        // Copied every time, unlike the fields above; a one-color palette on the next line leaves
        // the previous secondaryColor in place.
        effect.secondaryColorMuted = mode.hasSecondColorMuted;
        if (mode.chromaColor.colors.length > 1) {
            effect.secondaryColor = mode.chromaColor.colors[1];
        }

        // The code must be set before the preset check below, which branches on it.
        effect.effect = toEffectCode(mode);

        // spectrum, wave, immersive, reactive and off store green as primary color
        boolean usePreset = effect.effect == 3
                || effect.effect == 4
                || effect.effect == 5
                || effect.effect == 6
                || effect.effect == 0;
        // Example: a mode named STATIC with palette {red} gives code 1 and stores red, while a
        // mode named WAVE gives code 4 and stores 0xff00ff00 whatever its palette holds.
        if (usePreset) {
            effect.primaryColor = 0xff00ff00;
        } else {
            effect.primaryColor = mode.chromaColor.colors[0];
        }
        return effect;
    }

    /**
     * Builds a mode from a stored effect; the result is null when effect.effect is outside 1 to
     * 18, which includes 0.
     */
    public static ChromaMode fromEffect(Effect effect) {
        ChromaMode mode = createMode(effect.effect, effect.primaryColor, effect.secondaryColor,
                effect.direction, effect.duration, effect.secondaryColorMuted);
        return mode;
    }

    /**
     * Returns null for codes outside 1 to 18. A secondaryColor of 0 gives a one-color palette. A
     * negative direction or duration leaves the mode's own value.
     */
    public static ChromaMode createMode(int effect, int primaryColor, int secondaryColor,
            int direction, int duration, boolean muteSecondaryColor) {
        ChromaMode mode = null;

        ChromaColor chromaColor = new ChromaColor();
        if (secondaryColor != 0) {
            chromaColor.colors = new int[] {primaryColor, secondaryColor};
        } else {
            chromaColor.colors = new int[] {primaryColor};
        }

        // colorCount, id, name and the two uses flags matter only for codes 7 to 18, which have no
        // factory method and are built by hand below.
        int colorCount = 0;

        int id = 0;
        String name = null;

        boolean usesDirection = false;
        boolean usesDuration = false;

        // Each hand-built case sets the name that toEffectCode maps back to the same code; for
        // example, case 8 sets CONFETTI, which toEffectCode returns as 8.
        switch (effect) {
            case 1: // static
                mode = ChromaMode.createStatic(chromaColor);
                break;

            case 2: // breathing
                mode = ChromaMode.createBreathing(1, chromaColor);
                break;

            case 3: // spectrum
                mode = ChromaMode.createSpectrum(chromaColor);
                break;

            case 4: // wave
                mode = ChromaMode.createWave(2, waveColorIndices, chromaColor);
                break;

            case 5: // immersive
                mode = ChromaMode.createImmersive(1, chromaColor);
                break;

            case 6: // reactive
                mode = ChromaMode.createReactive(1, chromaColor);
                break;

            case 7:
                name = "ATOM";
                id = R.string.efx_atom;
                colorCount = 1;
                usesDirection = true;
                break;

            case 8:
                name = "CONFETTI";
                id = R.string.efx_random;
                colorCount = 2;
                usesDuration = true;
                break;

            case 9:
                name = "CYLON";
                id = R.string.efx_cylon;
                colorCount = 1;
                break;

            case 10:
                name = "CUSTOMIZE";
                id = R.string.efx_custom;
                colorCount = 0;
                break;

            case 11:
                name = "DECAY";
                id = R.string.efx_decay;
                colorCount = 1;
                usesDuration = true;
                break;

            case 12:
                name = "FACTORY";
                id = R.string.efx_factory;
                colorCount = 0;
                usesDirection = true;
                break;

            case 13:
                name = "MARQUEE";
                id = R.string.efx_marquee;
                colorCount = 1;
                usesDirection = true;
                break;

            case 14:
                name = "PEAK";
                id = R.string.efx_peak;
                colorCount = 1;
                break;

            case 15:
                name = "PRISM";
                id = R.string.efx_prism;
                colorCount = 0;
                break;

            case 16:
                name = "SEARCH_LIGHT";
                id = R.string.efx_search;
                colorCount = 1;
                usesDirection = true;
                usesDuration = true;
                break;

            case 17:
                name = "STARLIGHT";
                id = R.string.efx_starlite;
                colorCount = 2;
                usesDuration = true;
                break;

            case 18:
                name = "TROUGH";
                id = R.string.efx_trough;
                colorCount = 1;
                usesDirection = true;
                break;

            default:
                return null;
        }

        // mode is still null only for codes 7 to 18. These share the spectrum icons and pass
        // colorCount > 0 to initialize, so CUSTOMIZE, FACTORY and PRISM, with colorCount 0, pass
        // false there.
        if (mode == null) {
            mode = new ChromaMode();
            mode.initialize(R.drawable.ic_effect_spectrum, R.drawable.ic_effect_spectrum_selected,
                    name, id, false, colorCount, true, colorCount > 0, false,
                    usesDirection, usesDuration, chromaColor);
        }

        // 0 is a valid value and is applied. A negative value for an effect that uses the field is
        // logged as an error; for example, duration -1 with code 11.
        if (duration >= 0) {
            mode.duration = duration;
        } else if (usesDuration) {
            Timber.e("Has duration but does not have duration... ya know?");
        }

        if (direction >= 0) {
            mode.direction = direction;
        } else if (usesDirection) {
            Timber.e("Has direction but does not have direction... ya know?");
        }

        // Applied to every mode, so applyChroma reads it back as secondaryColorMuted.
        mode.hasSecondColorMuted = muteSecondaryColor;

        return mode;
    }

    public static void logEffect(Effect effect) {
        Timber.v("Mode = %s", effect.effect);
        Timber.v("Brightness = %d", effect.brightness);
        Timber.v("Primary color: %d", effect.primaryColor);
        Timber.v("Secondary color (muted=%b): %d", effect.secondaryColorMuted, effect.secondaryColor);
    }

    /**
     * Type 0 and unknown types get green breathing; type 1 gets spectrum for variant 1 and wave
     * for any other variant.
     */
    public static ChromaMode defaultMode(int deviceType, int variant) {
        switch (deviceType) {
            case 0:
                return createDefaultMode();

            case 1:
                if (variant == 1) {
                    return createSpectrumMode();
                } else {
                    return createWaveMode();
                }
        }

        Timber.d("Unknown device for ChromaMode");
        return createDefaultMode();
    }

    private static ChromaMode createDefaultMode() {
        return ChromaMode.createBreathing(1, greenColor);
    }

    public static ChromaMode createWaveMode() {
        return ChromaMode.createWave(2, waveColorIndices, greenColor);
    }

    public static ChromaMode createSpectrumMode() {
        return ChromaMode.createSpectrum(greenColor);
    }

    /**
     * Puts direction, duration, second color and its mute back to the Effect defaults, so what one
     * mode set does not linger into the next.
     */
    public static void resetEffect(Effect effect) {
        // A fresh Effect supplies the defaults from Effect's own initializers, so this stays in
        // step with Effect without repeating its values here.
        Effect defaults = new Effect();
        effect.direction = defaults.direction;
        effect.duration = defaults.duration;
        effect.secondaryColor = defaults.secondaryColor;
        effect.secondaryColorMuted = defaults.secondaryColorMuted;
    }

    /**
     * Any name not listed maps to 0, the same code as OFF, so applyChroma then stores the preset
     * primary color.
     */
    public static int toEffectCode(ChromaMode mode) {
        String name = mode.name;
        // mode.name must not be null, since a switch on a null String throws NullPointerException.
        switch (name) {
            case "STATIC": return 1;
            case "BREATHING": return 2;
            case "SPECTRUM": return 3;
            case "WAVE": return 4;
            case "IMMERSIVE": return 5;
            case "REACTIVE": return 6;
            case "ATOM": return 7;
            case "CONFETTI": return 8;
            case "CYLON": return 9;
            case "CUSTOMIZE": return 10;
            case "DECAY": return 11;
            case "FACTORY": return 12;
            case "MARQUEE": return 13;
            case "PEAK": return 14;
            case "PRISM": return 15;
            case "SEARCH_LIGHT": return 16;
            case "STARLIGHT": return 17;
            case "TROUGH": return 18;
            case "OFF": return 0;
        }

        Timber.d("Unknown ChromaMode name");
        return 0;
    }
}
