/*
 * Sends analytics events and screen views through a static Segment client, but only for users who
 * have opted in. initialize must run first, because it creates the client, a per-process session
 * id and the context that later calls read. Each trackEvent or trackScreen call subscribes to
 * optInStatus, which emits only when the opt-in flag is true and syncs the user id on the way.
 * Events then pass a throttle chosen by TrackingMode and are sent with their screen name and
 * session id.
 */
package com.daltanor.chromaconfigurator.monitoring.analytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.daltanor.chromaconfigurator.util.DeviceSupport;
import com.daltanor.chromaconfigurator.schedulers.SchedulerTransformers;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import timber.log.Timber;

public class AnalyticsTracker {

    private static Analytics client;
    private static String sessionId;
    // Re-tracking throttle
    private static List<String> singleEvents = new ArrayList<>();
    private static Map<String, Long> intervalEvents = new HashMap<>();
    /**
     * Holds the last id sent to identify, so an unchanged id is not sent again; it is null after
     * an invalid id.
     */
    private static String userId;
    private static Context appContext;

    private static ScreenTracker screenTracker = new ScreenTracker();

    public static void initialize(Context context) {
        sessionId = UUID.randomUUID().toString();
        client = new Analytics.Builder(context, "YOUR_ANALYTICS_WRITE_KEY").disableBundledIntegrations().build();
        appContext = context;
    }

    /**
     * Registers the application to have its screens tracked.
     *
     * @param application Application
     */
    public static void registerScreenTracking(Application application) {
        screenTracker.register(application);
    }

    /**
     * A null id calls identify with "invalid_user" every time. Otherwise identify runs only when
     * the id differs from the cached one: "a" then "a" sends once, and a later "b" sends again.
     */
    private static void syncUserId(Context context) {
        String id = DeviceSupport.getUserId(context);
        if (id == null) {
            client.identify("invalid_user");
            userId = null;
        } else if (userId == null || !userId.equals(id)) {
            client.identify(id);
            userId = id;
        }
    }

    public static void trackEvent(String name, LifecycleLabels.ScreenId screen) {
        trackEvent(name, screen, new Properties());
    }

    public static void trackEvent(String name, LifecycleLabels.ScreenId screen, Properties params) {
        trackEvent(name, screen, params, TrackingMode.DEFAULT);
    }

    /**
     * @param name     Event Name
     * @param screen   Screen
     * @param params   Parameters
     * @param tracking Tracking Mode
     */
    @SuppressLint("CheckResult")
    public static void trackEvent(String name, LifecycleLabels.ScreenId screen, Properties params, TrackingMode tracking) {
        // The subscription is not kept, so each call is fire-and-forget and cannot be cancelled;
        // failures reach only logEventError.
        optInStatus()
                .filter(enabled -> shouldTrack(tracking, name, enabled))
                .flatMapCompletable(enabled -> recordEvent(params, screen, name, tracking, enabled))
                .subscribe(AnalyticsTracker::noOpAction, AnalyticsTracker::logEventError);
    }

    /**
     * The enabled argument is unused here, because the Maybe reaches this filter only when
     * analytics is opted in.
     */
    private static boolean shouldTrack(TrackingMode tracking, String name, Boolean enabled) throws Exception {
        boolean track = true;
        switch (tracking) {
            case SINGLE:
                track = !wasEventTracked(name);
                break;
            case INTERVAL:
                track = !isThrottled(name);
                break;
        }
        return track;
    }

    private static CompletableSource recordEvent(Properties params, LifecycleLabels.ScreenId screen, String name, TrackingMode tracking, Boolean enabled) throws Exception {
        // Writes "screen", and through withSession "session_id", into the caller's own Properties
        // object, so a reused object keeps those values.
        params.putValue("screen", screen.analyticsName);
        client.track(name, withSession(params));
        Timber.v("New Event Tracked %s", name);
        // Marking comes after the send, so if track throws, the event stays unmarked and a later
        // call can try again.
        switch (tracking) {
            case SINGLE:
                markSingleEvent(name);
                break;
            case INTERVAL:
                markIntervalEvent(name);
                break;
        }
        return Completable.complete();
    }

    /**
     * A NoSuchElementException is logged verbosely as analytics being off; any other error is
     * logged as a warning.
     */
    private static void logEventError(Throwable t) throws Exception {
        if (t instanceof NoSuchElementException) {
            Timber.v("Analytics not enabled");
        } else {
            Timber.w(t, "Error tracking event");
        }
    }

    private static synchronized boolean wasEventTracked(String name) {
        return singleEvents.contains(name);
    }

    private static synchronized boolean isThrottled(String name) {
        // If an event was sent at 10000 ms, a call at 11500 ms is throttled (1500 <= 2000) and a
        // call at 12001 ms is not; a gap of exactly 2000 ms still throttles.
        return intervalEvents.containsKey(name)
                && (System.currentTimeMillis() - intervalEvents.get(name)) <= 2000; // 2 second throttle
    }

    private static synchronized void markSingleEvent(String name) {
        // The check keeps the list from holding a name twice.
        if (!singleEvents.contains(name)) {
            singleEvents.add(name);
        }
    }

    private static synchronized void markIntervalEvent(String name) {
        intervalEvents.put(name, System.currentTimeMillis());
    }

    /**
     * Screen views skip the TrackingMode throttles, so every opted-in call is sent.
     */
    @SuppressLint("CheckResult")
    static void trackScreen(LifecycleLabels.ScreenId screen, Properties params) {
        optInStatus()
                .flatMapCompletable(enabled -> sendScreen(screen, params, enabled))
                .subscribe(AnalyticsTracker::noOp, AnalyticsTracker::logScreenError);
    }

    private static CompletableSource sendScreen(LifecycleLabels.ScreenId screen, Properties params, Boolean enabled) throws Exception {
        client.screen(screen.analyticsName, withSession(params));
        Timber.v("New Screen Tracked %s", screen.analyticsName);
        return Completable.complete();
    }

    private static void logScreenError(Throwable t) throws Exception {
        if (t instanceof NoSuchElementException) {
            Timber.v("Analytics not enabled");
        } else {
            Timber.w(t, "Error tracking screen");
        }
    }

    /**
     * Emits the opt-in state only when the user has opted in to analytics,
     * syncing the user id before it is emitted.
     *
     * @return optIn if enabled, empty if not.
     */
    private static Maybe<Boolean> optInStatus() {
        // Single.create reads the opt-in flag at subscription time, so each tracking call checks
        // it afresh instead of using a cached value.
        return Single.create(AnalyticsTracker::emitOptIn)
                .compose(SchedulerTransformers.singleSubscribeIoTransformer())
                .compose(SchedulerTransformers.singleObserveIoTransformer())
                .filter(AnalyticsTracker::isOptedIn)
                .doOnSuccess(AnalyticsTracker::logOptInEnabled)
                .flatMap(AnalyticsTracker::onOptInChanged);
    }

    private static void emitOptIn(SingleEmitter<Boolean> emitter) throws Exception {
        emitter.onSuccess(isOptInEnabled(appContext));
    }

    private static boolean isOptedIn(Boolean optIn) throws Exception {
        return optIn;
    }

    private static void logOptInEnabled(Boolean enabled) throws Exception {
        Timber.v("Analytics enabled");
    }

    private static MaybeSource<Boolean> onOptInChanged(Boolean enabled) throws Exception {
        if (enabled) {
            syncUserId(appContext);
        }
        return Maybe.just(enabled);
    }

    private static Properties withSession(Properties params) {
        Properties result;
        // A null params becomes a fresh Properties, so the session id can still be attached.
        if (params == null) {
            result = new Properties();
        } else {
            result = params;
        }
        result.putValue("session_id", sessionId);
        return result;
    }

    /**
     * Any exception from the check is logged and treated as not opted in, so nothing is sent.
     */
    private static boolean isOptInEnabled(Context context) {
        try {
            return com.b.b.a_2.a(context);
        } catch (Exception e) {
            Timber.w(e, "Error checking RazerSettings.isOptInEnabled");
        }
        return false;
    }

    private static void noOp() throws Exception {
        /* no-op */
    }

    private static void noOpAction() throws Exception {
        /* no-op */
    }

    /**
     * DEFAULT sends every time, SINGLE sends once per name per process, and INTERVAL sends at most
     * once per name every 2 seconds.
     */
    protected enum TrackingMode {
        DEFAULT,
        SINGLE,
        INTERVAL
    }
}
