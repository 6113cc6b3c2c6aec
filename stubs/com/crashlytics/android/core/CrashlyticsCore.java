// Stand-in for com.crashlytics.android.core.CrashlyticsCore, which no registry serves: keeps the
// user identifier, the int keys and the logged exceptions in memory; nothing is sent.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
    private String userIdentifier;
    private final Map<String, Integer> intKeys = new HashMap<>();
    private final List<Throwable> loggedExceptions = new ArrayList<>();

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void setInt(String key, int value) {
        intKeys.put(key, value);
    }

    public synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }
}
