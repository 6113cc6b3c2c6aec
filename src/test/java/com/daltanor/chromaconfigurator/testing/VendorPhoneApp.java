package com.daltanor.chromaconfigurator.testing;

import android.app.ThsManager;
import android.content.Context;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.segment.analytics.Analytics;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The real app on the vendor phone: the platform's "ths" service is in place before
 * ChromaApplication.onCreate runs. Name it with @Config(application = VendorPhoneApp.class).
 */
public class VendorPhoneApp extends ChromaApplication {
    public static ThsManager ths;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ths = VendorPhone.install(base);
        // Each test starts the app as a new process would; Segment keeps its clients per process.
        ReflectionHelpers.<List<String>>getStaticField(Analytics.class, "INSTANCES").clear();
    }
}
