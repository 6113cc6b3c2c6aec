/*
 * Checks two monitoring paths. The first is Timber error logging feeding Crashlytics. The second
 * is the AnalyticsTracker, which sends events only after opt-in. The test reads private state by
 * reflection: the crash core's logged exceptions, the tracker's list of single events already sent
 * and its Segment client. The after-method switches opt-in back off and resets RxJava's plugin
 * hooks, because both are process-wide statics that would carry into later tests.
 */
package com.daltanor.chromaconfigurator.monitoring.analytics;

import static com.daltanor.chromaconfigurator.testing.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.daltanor.chromaconfigurator.testing.VendorPhoneApp;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorPhoneApp.class)
public class MonitoringTest {

    @After
    public void optOutAgain() {
        com.b.b.a_2.setOptIn(false);
        RxJavaPlugins.reset();
    }

    @Test
    public void errorsAreReportedAsCrashesAndEventsAreTrackedOnlyAfterOptIn() throws Exception {
        // Only ERROR and above reach the crash reports, with the logged throwable as cause.
        List<Throwable> reported = ReflectionHelpers.getField(Crashlytics.getInstance().core, "loggedExceptions");
        // Counting from the current size tolerates exceptions logged earlier, such as during app
        // start.
        int before = reported.size();
        Timber.w(new IllegalStateException("warned"), "a warning");
        assertEquals(before, reported.size());
        IllegalStateException failure = new IllegalStateException("failed");
        Timber.e(failure, "an error");
        assertTrue(reported.size() > before);
        // The recorded entry wraps the logged throwable, so the original is found as its cause.
        assertSame(failure, reported.get(reported.size() - 1).getCause());

        // The opt-in is read on the io scheduler; run it in place so an opted-out call is over.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        List<String> sentOnce = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "singleEvents");
        AnalyticsTracker.trackEvent("tried", LifecycleLabels.ScreenId.MAIN, new Properties(),
            AnalyticsTracker.TrackingMode.SINGLE);
        // Opted out, a SINGLE-mode event is not recorded as sent, so it stays eligible for a later
        // send.
        assertFalse(sentOnce.contains("tried"));
        Analytics client = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "client");
        // No user id is set on the client while opted out.
        assertNull(client.getAnalyticsContext().traits().userId());

        com.b.b.a_2.setOptIn(true);
        AnalyticsTracker.trackEvent("tried", LifecycleLabels.ScreenId.MAIN, new Properties(),
            AnalyticsTracker.TrackingMode.SINGLE);
        // Once opted in, the SINGLE-mode name is recorded as sent.
        assertTrue(sentOnce.contains("tried"));
        // The user id appears asynchronously after opt-in, hence the await.
        await(() -> client.getAnalyticsContext().traits().userId() != null);
    }
}
