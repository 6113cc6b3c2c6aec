/*
 * Stores settings in a private SharedPreferences file and writes each change synchronously with
 * commit, returning its success flag. A string array is saved as one string with "-_-" after each
 * element and split on that separator when read. The serializer is stored but not called.
 */
package com.daltanor.chromaconfigurator.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStore implements Preferences {
    private SharedPreferences prefs;
    private Serializer serializer;

    public SharedPreferencesStore(Context context, Serializer serializer, String fileName) {
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public SharedPreferencesStore(Context context, Serializer serializer) {
        this(context, serializer, "com.daltanor.chromaconfigurator.sharedPreferences");
    }

    @Override
    public boolean setBoolean(String key, boolean data) {
        return prefs.edit().putBoolean(key, data).commit();
    }

    @Override
    public boolean setStringArray(String name, String[] data) {
        // For example, {"a","b"} is stored as "a-_-b-_-". A null array puts null, which
        // SharedPreferences treats as removing the key.
        String list = null;
        if (data != null) {
            StringBuilder serializedBuilder = new StringBuilder();
            for (String s : data) {
                serializedBuilder.append(s);
                serializedBuilder.append("-_-");
            }
            list = serializedBuilder.toString();
        }
        return prefs.edit().putString(name, list).commit();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public String[] getStringArray(String name, String defaultValue) {
        // The default must already be in the joined form because it is split the same way.
        // String.split drops the trailing empty piece, so "a-_-b-_-" reads back as {"a","b"}. A
        // missing key with a null default returns null.
        String stringList = prefs.getString(name, defaultValue);
        if(stringList == null){
            return null;
        } else {
            return stringList.split("-_-");
        }
    }
}
