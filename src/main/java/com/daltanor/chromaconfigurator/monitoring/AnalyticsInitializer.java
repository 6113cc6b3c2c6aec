/*
 * Sets up LeakCanary leak watching for the app. initialize installs LeakCanary once into a static
 * RefWatcher. registerFragmentCallbacks uses activity lifecycle callbacks to add a fragment
 * lifecycle listener to each FragmentActivity as it is created, so every destroyed support
 * fragment is handed to the watcher. initialize must run before any fragment is destroyed, because
 * the listener calls the watcher directly.
 */
package com.daltanor.chromaconfigurator.monitoring;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class AnalyticsInitializer {

    /**
     * Set once by initialize; a non-null value marks LeakCanary as installed, so a repeat call
     * returns early.
     */
    private static RefWatcher leakWatcher;

    public static void initialize(Application application) {
        if (leakWatcher != null) {
            // don't double-initialize
            return;
        }
        leakWatcher = LeakCanary.install(application);
    }

    public static boolean isInAnalyzerProcess(Context context) {
        return LeakCanary.isInAnalyzerProcess(context);
    }

    /**
     * Hooks the fragment callbacks into every FragmentActivity when it is created.
     *
     * @param application Application
     */
    public static void registerFragmentCallbacks(Application application) {
        final FragmentManager.FragmentLifecycleCallbacks callbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                // Called once the fragment is destroyed, so the watcher can report the fragment if
                // it is still reachable afterwards.
                leakWatcher.watch(f);
            }
        };

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Activities that are not FragmentActivity get no listener. The true flag also
                // covers child fragments nested inside other fragments.
                if (activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(callbacks, true);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
