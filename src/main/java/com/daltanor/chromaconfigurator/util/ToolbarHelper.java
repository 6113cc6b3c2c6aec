/*
 * Installs the layout's R.id.toolbar as the activity's action bar, uses resetHome to decide
 * whether the up arrow shows, turns the title on, and logs an error instead of failing if the
 * action bar is still null.
 */
package com.daltanor.chromaconfigurator.util;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.daltanor.chromaconfigurator.R;

import timber.log.Timber;

public class ToolbarHelper {
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean resetHome) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(resetHome);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        } else  {
            Timber.e("Actionbar was null right after setting it");
        }

        return toolbar;
    }
}
