/*
 * Key-value settings contract. Setters return whether the write succeeded, and getters return the
 * given default when a key is missing.
 */
package com.daltanor.chromaconfigurator.settings;

public interface Preferences {
    boolean setBoolean(String key, boolean data);

    boolean setStringArray(String name, String[] data);

    String[] getStringArray(String name, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
