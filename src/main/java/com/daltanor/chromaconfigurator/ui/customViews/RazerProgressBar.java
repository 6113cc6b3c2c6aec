/*
 * Shows an animated vector spinner that starts as soon as the view is constructed and stops when
 * the view leaves its window.
 */
package com.daltanor.chromaconfigurator.ui.customViews;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.daltanor.chromaconfigurator.R;

/**
 * Custom {@link AppCompatImageView} providing a spinner animation
 */

public class RazerProgressBar extends AppCompatImageView {

    public RazerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        startSpinner();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The cast expects the drawable set in startSpinner. Replacing the image with another
        // drawable type makes this throw when the view detaches.
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) getDrawable();
        avd.stop();
        super.onDetachedFromWindow();
    }

    private void startSpinner() {
        setImageDrawable(getContext().getDrawable(R.drawable.spinner_animation));
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) getDrawable();
        avd.start();
    }

}
