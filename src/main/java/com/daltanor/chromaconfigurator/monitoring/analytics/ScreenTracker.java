/*
 * Reports a screen view for each lifecycle step of every tracked activity and fragment. register
 * adds activity lifecycle callbacks. When a tracked activity is created, it gets a random instance
 * id in screenIds and, if it is a FragmentActivity, the fragment callbacks, which treat fragments
 * the same way. Every later step calls recordState, which sends the screen's name, instance id and
 * state label through AnalyticsTracker.trackScreen. The id is removed once the destroy step has
 * been reported.
 */
package com.daltanor.chromaconfigurator.monitoring.analytics;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.HolderFragment;
import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.ArrayMap;

import com.segment.analytics.Properties;
import com.google.android.gms.oss.licenses.OssLicensesActivity;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.daltanor.chromaconfigurator.common.TrackingExempt;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;

import java.util.Map;
import java.util.UUID;

class ScreenTracker {

    /**
     * Maps each live screen object to its instance id, so all states of one screen share an id
     * while two instances of the same screen get different ids.
     */
    private Map<ScreenProvider, String> screenIds = new ArrayMap<>();

    private final FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            // Excluded fragments return before the ScreenProvider check, so they need not
            // implement it.
            if (isExcluded(f)) {
                return;
            }

            // Any other fragment must implement ScreenProvider, or its creation throws; a new
            // screen therefore needs ScreenProvider or TrackingExempt.
            if (!(f instanceof ScreenProvider)) {
                throw new IllegalArgumentException(f.getClass().getName() + " does not implement ChromaScreen");
            }

            final String instanceId = UUID.randomUUID().toString();
            // The id is stored before the create state is sent, so that event already carries it.
            screenIds.put((ScreenProvider) f, instanceId);

            recordState(Lifecycle.Event.ON_CREATE, (ScreenProvider) f);
        }

        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            if (isExcluded(f)) {
                return;
            }

            // The cast relies on onFragmentCreated having rejected fragments that are not
            // ScreenProvider.
            recordState(Lifecycle.Event.ON_START, (ScreenProvider) f);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            if (isExcluded(f)) {
                return;
            }

            recordState(Lifecycle.Event.ON_RESUME, (ScreenProvider) f);
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            if (isExcluded(f)) {
                return;
            }

            recordState(Lifecycle.Event.ON_PAUSE, (ScreenProvider) f);
        }

        @Override
        public void onFragmentStopped(FragmentManager fm, Fragment f) {
            if (isExcluded(f)) {
                return;
            }

            recordState(Lifecycle.Event.ON_STOP, (ScreenProvider) f);
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            if (isExcluded(f)) {
                return;
            }

            // Destroy is sent before the id is removed, so that event still carries the id.
            recordState(Lifecycle.Event.ON_DESTROY, (ScreenProvider) f);
            screenIds.remove(f);
        }
    };

    /**
     * Instructs the tracker to start capturing activity lifecycle states.
     *
     * @param application Application
     */
    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                if (isExcluded(a)) {
                    return;
                }

                if (!(a instanceof ScreenProvider)) {
                    throw new IllegalArgumentException(a.getClass().getName() + " does not implement ChromaScreen");
                }

                final String instanceId = UUID.randomUUID().toString();
                screenIds.put((ScreenProvider) a, instanceId);

                recordState(Lifecycle.Event.ON_CREATE, (ScreenProvider) a);

                // Registered with the recursive flag set to true, so fragments nested in other
                // fragments are tracked too; other activities get no fragment tracking.
                if (a instanceof FragmentActivity)
                    ((FragmentActivity) a).getSupportFragmentManager().registerFragmentLifecycleCallbacks(lifecycleCallbacks, true);
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (isExcluded(a)) {
                    return;
                }

                recordState(Lifecycle.Event.ON_START, (ScreenProvider) a);
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (isExcluded(a)) {
                    return;
                }

                recordState(Lifecycle.Event.ON_RESUME, (ScreenProvider) a);
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (isExcluded(a)) {
                    return;
                }

                recordState(Lifecycle.Event.ON_PAUSE, (ScreenProvider) a);
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (isExcluded(a)) {
                    return;
                }

                recordState(Lifecycle.Event.ON_STOP, (ScreenProvider) a);
            }

            // Saving instance state is not a tracked step.
            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (isExcluded(a)) {
                    return;
                }

                recordState(Lifecycle.Event.ON_DESTROY, (ScreenProvider) a);
                // Removing the entry on destroy keeps the map from holding destroyed activities.
                screenIds.remove(a);
            }
        });
    }

    /**
     * Skips screens marked TrackingExempt, any DialogFragment, the library's HolderFragment and
     * the two open-source licence activities.
     */
    private static boolean isExcluded(Object screen) {

        if (screen instanceof TrackingExempt) {
            return true;
        }

        if (screen instanceof DialogFragment) {
            return true;
        }

        if (screen instanceof HolderFragment) {
            return true;
        }

        if (screen instanceof OssLicensesMenuActivity) {
            return true;
        }

        if (screen instanceof OssLicensesActivity) {
            return true;
        }

        return false;
    }

    private void recordState(Lifecycle.Event event, ScreenProvider screen) {
        LifecycleLabels.ScreenId screenId = screen.getScreen();
        String screenState = LifecycleLabels.getLabel(event);
        // Only a null label stops the send; getLabel returns a non-null label for each of the six
        // events passed here.
        if (screenState == null) {
            return;
        }

        AnalyticsTracker.trackScreen(screenId, buildParams(screenId,
                screenIds.get(screen), screenState));

    }

    /**
     * For example, the main screen on resume sends screen_id set to its instance id, screen_name
     * "screen_main" and screen_state "resumed".
     */
    private static Properties buildParams(LifecycleLabels.ScreenId screenId, String screenInstance, String screenState) {
        final Properties params = new Properties();
        params.putValue("screen_id", screenInstance);
        params.putValue("screen_name", screenId.analyticsName);
        params.putValue("screen_state", screenState);
        return params;
    }
}
