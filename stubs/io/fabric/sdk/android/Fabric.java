// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: keeps the kits it is
// given, one per kit class, so each kit can find its registered instance.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Object> kits = new HashMap<>();

    private static Fabric instance;

    public static synchronized Fabric with(Context context, Object... newKits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Object kit : newKits) {
            kits.put(kit.getClass(), kit);
        }
        return instance;
    }

    public static synchronized <T> T getKit(Class<T> kitClass) {
        return kitClass.cast(kits.get(kitClass));
    }
}
