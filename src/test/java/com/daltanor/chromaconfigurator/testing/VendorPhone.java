package com.daltanor.chromaconfigurator.testing;

import android.app.SystemServiceRegistry;
import android.app.ThsManager;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Does the host part of the vendor phone under Robolectric: registers a ThsManager as system
 * service "ths", by name and by class, as the vendor platform does. Call it with the base context
 * (a ContextImpl), e.g. from an Application subclass's attachBaseContext.
 */
public class VendorPhone {

    public static ThsManager install(Context base) {
        ThsManager manager = new ThsManager();
        ShadowContextImpl shadow = Shadow.extract(base);
        shadow.setSystemService("ths", manager);
        Map<Class<?>, String> names =
            ReflectionHelpers.getStaticField(SystemServiceRegistry.class, "SYSTEM_SERVICE_NAMES");
        names.put(ThsManager.class, "ths");
        return manager;
    }
}
