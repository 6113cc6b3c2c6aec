/*
 * Implements Settings on top of Preferences. Each setter writes one fixed key and then calls every
 * registered listener with that key on the caller's thread. The getters read the same keys and
 * default to false for flags and to null for the custom program.
 */
package com.daltanor.chromaconfigurator.config;

import com.daltanor.chromaconfigurator.settings.Preferences;

import java.util.HashSet;
import java.util.Set;

public class SettingsStore implements Settings {

    private final Preferences storage;
    /**
     * Because this is a set, adding the same listener twice registers it only once, and the call
     * order is unspecified.
     */
    private final Set<Listener> listeners = new HashSet<>();

    public SettingsStore(Preferences storage) {
        this.storage = storage;
    }

    @Override public void setBatteryInfoDisplayed(boolean displayed) {
        storage.setBoolean("pref_battery_info_displayed", displayed);
        notifyListeners("pref_battery_info_displayed");
    }

    @Override public void setCameraStatus(boolean cameraStatus) {
        storage.setBoolean("pref_camera_status", cameraStatus);
        notifyListeners("pref_camera_status");
    }

    @Override public void setNotificationActive(boolean active) {
        storage.setBoolean("pref_notification_active", active);
        notifyListeners("pref_notification_active");
    }

    @Override public void setCustomProgram(String[] customProgram) {
        storage.setStringArray("pref_custom_program", customProgram);
        notifyListeners("pref_custom_program");
    }

    @Override public boolean isBatteryInfoDisplayed() {
        return storage.getBoolean("pref_battery_info_displayed", false);
    }

    @Override public boolean isCameraStatus() {
        return storage.getBoolean("pref_camera_status", false);
    }

    @Override public boolean isNotificationActive() {
        return storage.getBoolean("pref_notification_active", false);
    }

    @Override public String[] getCustomProgram() {
        // The cast selects the Preferences overload that takes a String default.
        return storage.getStringArray("pref_custom_program", (String) null);
    }

    @Override public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifyListeners(String key) {
        // Listeners run while the set is locked, so addListener from another thread waits until
        // notification ends.
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onChanged(key);
            }
        }
    }
}
