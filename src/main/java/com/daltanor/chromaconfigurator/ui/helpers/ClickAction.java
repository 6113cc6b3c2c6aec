/*
 * Click listener that passes a click on to onClicked only if at least 1000 ms have passed since
 * the last accepted click; taps in between are dropped.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import android.os.SystemClock;
import android.view.View;

public abstract class ClickAction implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        // Only accepted clicks restart the window: taps at 0, 600 and 1100 ms run the action at 0
        // and 1100.
        lastClickTime = SystemClock.elapsedRealtime();

        onClicked(view);
    }

    public abstract void onClicked(View v);
}
