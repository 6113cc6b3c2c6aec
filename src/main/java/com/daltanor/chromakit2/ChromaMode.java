/*
 * Describes one lighting effect: its icon and label resources, flags telling the editor which
 * controls apply, the effect's parameters and its colours. Each factory builds a fresh instance
 * and passes a fixed flag set to initialize, which stores a clone of the given colours. Direction
 * and duration are set separately, where the effect uses them. Defaults are direction 1, duration
 * 0 and a muted second colour.
 */
package com.daltanor.chromakit2;

import android.graphics.Color;

import java.util.Arrays;

public class ChromaMode {
    public int selectedDrawableId;
    public int drawableId;
    public String name;
    public int textId;
    public boolean hasFavourite;
    public boolean hasBrightness;
    public boolean hasHex;
    public boolean hasDuration;
    public boolean hasSetFavourite;
    public boolean hasDirection;
    public int direction = 1;
    public int duration = 0;
    /**
     * Number of colour slots: 1 for static, reactive and immersive, 0 for wave and spectrum, and
     * chosen by the caller for breathing.
     */
    private int colorCount;
    public ChromaColor chromaColor;
    public boolean hasSecondColorMuted = true;
    /**
     * Set only by createWave; other modes leave it null.
     */
    public int[] directionList = null;

    public int getColorCount() { return colorCount; }

    /**
     * Static offers brightness and hex entry with one colour, and no favourites, direction or
     * duration.
     */
    public static ChromaMode createStatic(ChromaColor chromaColor) {
        ChromaMode chromaMode = new ChromaMode();
        chromaMode.initialize(R.drawable.ck_ic_static, R.drawable.ck_ic_static_selected, "STATIC",
            R.string.ck_static, false, 1, true, true, false, false,
            false, chromaColor);
        return chromaMode;
    }

    public static ChromaMode createBreathing(int colorCount, ChromaColor chromaColor) {
        ChromaMode chromaMode = new ChromaMode();
        chromaMode.initialize(R.drawable.ck_ic_breathing, R.drawable.ck_ic_breathing_selected, "BREATHING",
            R.string.ck_breathing, false, colorCount, true, true, true,
            false, false, chromaColor);
        // With more than one slot, the mode's color list is padded with white up to
        // colorCount. For example, {RED} with 2 slots becomes {RED, WHITE}, and
        // hasSecondColorMuted is true because only one color was given.
        if (colorCount == 1) {
            // With one slot, the colours are kept as given, however many there are.
            chromaMode.hasSecondColorMuted = true;
        } else {
            // colorCount must not be below the number of given colours: copyOf would cut the list,
            // and Arrays.fill would then throw because its start would exceed its end.
            int currentColorCount = chromaColor.colors.length;
            chromaMode.hasSecondColorMuted = currentColorCount == 1;
            // Because initialize stored a clone, the padded array replaces the colours on that
            // clone only and leaves the caller's ChromaColor unchanged; secondColors stay shared.
            chromaMode.chromaColor.colors = Arrays.copyOf(chromaColor.colors, colorCount);
            Arrays.fill(chromaMode.chromaColor.colors, currentColorCount, colorCount, Color.WHITE);
        }

        return chromaMode;
    }

    /**
     * Reactive and immersive differ only in resources and name: one colour, hex entry, favourites
     * and a duration control.
     */
    public static ChromaMode createReactive(int duration, ChromaColor chromaColor) {
        ChromaMode chromaMode = new ChromaMode();
        chromaMode.initialize(R.drawable.ck_ic_reactive, R.drawable.ck_ic_reactive_selected, "REACTIVE",
            R.string.ck_reactive, false, 1, true, true, true,
            false, true, chromaColor);
        chromaMode.duration = duration;
        return chromaMode;
    }

    public static ChromaMode createImmersive(int duration, ChromaColor chromaColor) {
        ChromaMode chromaMode = new ChromaMode();
        chromaMode.initialize(R.drawable.ck_ic_immersive, R.drawable.ck_ic_immersive_selected, "IMMERSIVE",
            R.string.ck_immersive, false, 1, true, true, true,
            false, true, chromaColor);
        chromaMode.duration = duration;
        return chromaMode;
    }

    /**
     * Wave has no colour slots or hex entry but does have a direction control, with directionList
     * stored alongside the chosen direction.
     */
    public static ChromaMode createWave(int direction, int[] directionList, ChromaColor chromaColor) {
        ChromaMode chromaMode = new ChromaMode();
        chromaMode.initialize(R.drawable.ck_ic_wave, R.drawable.ck_ic_wave_selected, "WAVE",
            R.string.ck_wave, false, 0, true, false, false,
            true, false, chromaColor);
        chromaMode.direction = direction;
        chromaMode.directionList = directionList;
        return chromaMode;
    }

    /**
     * Spectrum offers only brightness.
     */
    public static ChromaMode createSpectrum(ChromaColor chromaColor) {
        ChromaMode chromaMode = new ChromaMode();
        chromaMode.initialize(R.drawable.ck_ic_spectrum, R.drawable.ck_ic_spectrum_selected, "SPECTRUM",
            R.string.ck_spectrum, false, 0, true,
            false, false, false, false, chromaColor);
        return chromaMode;
    }


    /**
     * Parameters follow a fixed positional order that the factories rely on; direction, duration,
     * directionList and hasSecondColorMuted are not touched here. chromaColor must be non-null.
     */
    public void initialize(int drawableId, int selectedDrawableId, String name, int textId, boolean hasFavourite, int colorCount, boolean hasBrightness, boolean hasHex, boolean hasSetFavourite, boolean hasDirection, boolean hasDuration, ChromaColor chromaColor) {
        this.drawableId = drawableId;
        this.selectedDrawableId = selectedDrawableId;
        this.name = name;
        this.textId = textId;
        this.hasBrightness = hasBrightness;
        this.hasFavourite = hasFavourite;
        this.colorCount = colorCount;
        this.hasHex = hasHex;
        this.hasSetFavourite = hasSetFavourite;
        this.hasDirection = hasDirection;
        this.hasDuration = hasDuration;
        try {
            // The shallow clone gives the mode its own ChromaColor that still shares the arrays;
            // since ChromaColor implements Cloneable, the catch is not reached.
            this.chromaColor = (ChromaColor)chromaColor.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChromaMode{");
        sb.append("selectedDrawableID=").append(this.selectedDrawableId);
        sb.append(", drawableID=").append(this.drawableId);
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", mText=").append(this.textId);
        sb.append(", hasFavourite=").append(this.hasFavourite);
        sb.append(", hasBrightness=").append(this.hasBrightness);
        sb.append(", hasHex=").append(this.hasHex);
        sb.append(", hasSetFavourite=").append(this.hasSetFavourite);
        sb.append(", hasDirection=").append(this.hasDirection);
        sb.append(", hasDuration=").append(this.hasDuration);
        sb.append(", colorCount=").append(this.colorCount);
        sb.append(", direction=").append(this.direction);
        sb.append(", directionList=").append(Arrays.toString(this.directionList));
        sb.append(", duration=").append(this.duration);
        sb.append(", chromaColor=").append(this.chromaColor);
        sb.append(", hasSecondColorMuted=").append(this.hasSecondColorMuted);
        sb.append('}');
        return sb.toString();
    }
}
