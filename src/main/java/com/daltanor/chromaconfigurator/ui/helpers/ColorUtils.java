/*
 * Color and background helpers for views. setGradientBackground builds a left-to-right
 * GradientDrawable with rounded corners and either applies it at once or, when previous colors are
 * given, animates from those to the new ones over 500 ms; its shorter overloads fill in a single
 * color, no radius or no previous colors. resizeColors stretches a color list so both ends of an
 * animation have the same number of stops, and contrastColor uses isLight to pick a color that
 * stands out against a background.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import timber.log.Timber;

public class ColorUtils {

    /**
     * Scales by density relative to 160 dpi: 8 dp at 480 dpi gives 8 × 3 = 24 px.
     */
    public static float dpToPx(Context context, float dp)
    {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float scale = dm.densityDpi / 160f;
        return dp * scale;
    }

    public static void setGradientBackground(View view, int color) {
        setGradientBackground(view, new int[]{color});
    }

    public static void setGradientBackground(View view, int[] colors) {
        setGradientBackground(view, colors, 0);
    }

    public static void setGradientBackground(View view, int color, int radiusDp) {
        setGradientBackground(view, new int[]{color}, radiusDp);
    }

    public static void setGradientBackground(View view, int[] colors, int radiusDp) {
        setGradientBackground(view, null, colors, radiusDp);
    }

    public static void setGradientBackground(View view,
                                             int[] previousColors,
                                             int[] colors,
                                             int radiusDp) {
        // Null or empty colors leave the view's background as it was.
        if (colors == null || colors.length == 0) {
            Timber.i("Null or empty colors for gradient background, nothing happens");
            return;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        drawable.setCornerRadius(dpToPx(view.getContext(), radiusDp));

        if (previousColors != null && previousColors.length > 0) {
            // Arrays must be with the same length
            if (previousColors.length > colors.length) {
                // The shorter array is stretched to the longer one's length so colors[i] and
                // previousColors[i] pair up on each frame.
                colors = resizeColors(colors, previousColors.length);
            } else {
                previousColors = resizeColors(previousColors, colors.length);
            }

            // One buffer reused for every frame of the animation.
            int[] currentColors = new int[previousColors.length];
            ArgbEvaluator evaluator = new ArgbEvaluator();

            int[] finalColors = colors;
            int[] finalPreviousColors = previousColors;

            // Each update rewrites the drawable with the interpolated colors and sets it on the
            // view, so the old background stays until the first frame.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(animation -> {
                interpolate(currentColors,
                    evaluator,
                    finalPreviousColors,
                    finalColors,
                    drawable,
                    view,
                    animation);
            });
            animator.setDuration(500);
            animator.start();
        } else {
            // A single color is made opaque
            if (colors.length == 1) {
                // One color becomes a solid fill with its alpha forced to full.
                drawable.setColor(opaque(colors[0]));
            } else {
                drawable.setColors(colors);
            }

            view.setBackground(drawable);
        }
    }

    private static void interpolate(int[] currentColors,
                              ArgbEvaluator evaluator,
                              int[] previousColors,
                              int[] colors,
                              GradientDrawable drawable,
                              View view,
                              ValueAnimator animation) {
        for (int i = 0; i < currentColors.length; i++) {
            // Each slot moves on its own from its previous to its new color by the animation's
            // fraction.
            currentColors[i] = (Integer) evaluator.evaluate(
                animation.getAnimatedFraction(), previousColors[i], colors[i]);
        }

        // Apply interpolated colors; a single colour is set as the solid colour, as a gradient
        // needs two or more.
        if (currentColors.length == 1) {
            drawable.setColor(currentColors[0]);
        } else {
            drawable.setColors(currentColors);
        }
        view.setBackground(drawable);
    }

    public static int[] resizeColors(int[] colors, int newSize) {
        // An array already long enough is returned unchanged, even when it is longer than asked.
        if (colors.length >= newSize) {
            if (colors.length > newSize) {
                Timber.w("color array cannot be longer than requested length");
            }
            return colors;
        }

        int[] result = new int[newSize];
        ArgbEvaluator evaluator = new ArgbEvaluator();
        // Step through the source for each output slot: source length divided by new length.
        float position = colors.length / (float) result.length;

        for (int i = 0; i < result.length; i++) {
            // A single color fills every slot.
            if (colors.length == 1) {
                result[i] = colors[0];
            } else {
                // Example: colors A, B stretched to 4 give a step of 0.5, so slots read 0, 0.5,
                // 1.0 and 1.5 and become A, the midpoint of A and B, B and B, since the upper
                // index is clamped to the last color.
                float curr = i * position;
                int c1 = colors[(int) Math.floor(curr)];
                int c2 = colors[Math.min((int) Math.ceil(curr), colors.length - 1)];
                result[i] = (int) evaluator.evaluate(curr % 1, c1, c2);
            }
        }

        return result;
    }

    public static int contrastColor(Drawable background,
                                    int defaultColor,
                                    int contrastColor) {
        int[] colors = {};
        // A gradient with no color list falls back to its solid color for the default state; other
        // drawable types give no colors and so return the default color.
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) background;
            colors = drawable.getColors();
            if (colors == null || colors.length == 0) {
                colors = new int[]{drawable.getColor().getColorForState(new int[0], defaultColor)};
            }
        } else if (background instanceof ColorDrawable) {
            colors = new int[]{((ColorDrawable) background).getColor()};
        }

        // One light color anywhere in the background is enough to choose the contrast color.
        for (int color : colors) {
            if (isLight(color)) {
                return contrastColor;
            }
        }

        return defaultColor;
    }

    public static boolean isLight(int color) {
        // Weights red, green and blue by perceived brightness, and darkness under 0.5 counts as
        // light: gray 128 gives about 0.498 and is light, gray 127 about 0.502 and is dark.
        double darkness = 1 - (0.299 * Color.red(color) +
            0.587 * Color.green(color) +
            0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    public static int opaque(int color) {
        // Sets the alpha byte to 0xFF and keeps the RGB bits.
        return 0xFF000000 | color;
    }
}
