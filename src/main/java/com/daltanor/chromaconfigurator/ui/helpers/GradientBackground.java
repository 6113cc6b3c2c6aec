/*
 * Keeps one view's background in step with a list of colors, either set at once or animated from
 * the colors shown last. apply cancels any running animation, then shows the colors directly when
 * the duration is zero or less, or else animates each color slot from the current colors. Every
 * frame and every direct set goes through applyColors, which records what is shown, so an apply
 * started mid-animation begins from the colors on screen.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import timber.log.Timber;

public class GradientBackground {

    private final View view;
    private final GradientDrawable drawable;
    /**
     * Colors last applied; empty until the first apply, which therefore never animates.
     */
    private int[] currentColors = new int[0];
    private ValueAnimator animator;

    public GradientBackground(View view) {
        this.view = view;

        drawable = new GradientDrawable();
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
    }

    public void apply(int[] colors, long duration) {
        if (animator != null) {
            animator.cancel();
        }

        if (duration <= 0) {
            showColors(colors);
        } else {
            animate(duration, currentColors, colors);
        }
    }

    private void animate(long duration, int[] previousColors, int[] colors) {
        // Nothing shown yet, so there is nothing to animate from.
        if (previousColors == null || previousColors.length < 1) {
            showColors(colors);
            return;
        }

        if (colors == null || colors.length == 0) {
            Timber.i("Null or empty colors for gradient background, nothing happens");
            return;
        }

        // Arrays must be with the same length
        if (previousColors.length > colors.length) {
            // The shorter side is stretched by resizeColors so each index pairs a start color with
            // an end color.
            colors = ColorUtils.resizeColors(colors, previousColors.length);
        } else {
            previousColors = ColorUtils.resizeColors(previousColors, colors.length);
        }

        // Frame buffer for this animation only; it becomes the currentColors field on the first
        // frame.
        int[] currentColors = new int[previousColors.length];
        ArgbEvaluator evaluator = new ArgbEvaluator();

        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(0, 1);
        int[] finalColors = colors;
        int[] finalPreviousColors = previousColors;
        // The field is set to the buffer on each frame, so after a cancel it holds the last
        // interpolated colors.
        animator.addUpdateListener(animation -> interpolate(
                currentColors, evaluator, finalPreviousColors, finalColors, animation));
        animator.setDuration(duration);
        animator.start();
    }

    private void interpolate(int[] currentColors,
                             ArgbEvaluator evaluator,
                             int[] previousColors,
                             int[] colors,
                             ValueAnimator animation) {
        for (int i = 0; i < currentColors.length; i++) {
            currentColors[i] = (Integer) evaluator.evaluate(
                    animation.getAnimatedFraction(), previousColors[i], colors[i]);
        }

        // Apply interpolated colors
        applyColors(currentColors);
    }

    private void showColors(int[] colors) {
        if (colors == null || colors.length == 0) {
            Timber.i("Null or empty colors for gradient background, nothing happens");
            return;
        }

        applyColors(colors);
    }

    private void applyColors(int[] colors) {
        currentColors = colors;

        // A single color is set as a plain background color
        if (colors.length == 1) {
            // This replaces the background with a plain color, so a later multi-color set puts the
            // shared drawable back.
            view.setBackgroundColor(colors[0]);
        } else {
            drawable.setColors(colors);
            view.setBackground(drawable);
        }
    }
}
