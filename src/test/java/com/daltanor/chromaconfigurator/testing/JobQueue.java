package com.daltanor.chromaconfigurator.testing;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's job scheduler, keeping the work enqueued for each job service so that a test can
 * hand it to the service as the platform would. Name it with @Config(shadows = JobQueue.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(item.getIntent());
        }
        return super.enqueue(job, item);
    }

    /** The work enqueued since the last call. */
    public static List<Intent> take() {
        synchronized (work) {
            List<Intent> taken = new ArrayList<>(work);
            work.clear();
            return taken;
        }
    }
}
