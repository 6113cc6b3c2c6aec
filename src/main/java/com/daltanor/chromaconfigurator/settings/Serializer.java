/*
 * Interface with no methods, passed to and held by SharedPreferencesStore's constructors.
 */
package com.daltanor.chromaconfigurator.settings;

public interface Serializer {

}
