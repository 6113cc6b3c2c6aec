package com.daltanor.chromaconfigurator.testing;

import android.Manifest;
import android.arch.lifecycle.ViewModelProvider;
import android.app.ThsManager;
import android.content.Context;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.devices.audrey.AudreyDeviceFactory;
import com.segment.analytics.Analytics;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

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
        // Normal permissions are granted at install time.
        ((ShadowContextWrapper) Shadow.extract(this)).grantPermissions(Manifest.permission.INTERNET);
        // Each test starts the app as a new process would; Segment keeps its clients per process.
        ReflectionHelpers.<List<String>>getStaticField(Analytics.class, "INSTANCES").clear();
        // The lifecycle library keeps its view model factory, with the first Application, static.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Charger links are cached per device id, and a new database numbers its devices anew.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudreyDeviceFactory.class, "deviceCache").clear();
    }
}
