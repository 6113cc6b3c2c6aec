/*
 * Keeps the Gson passed in. Serializer declares no methods to implement.
 */
package com.daltanor.chromaconfigurator.settings;

import com.google.gson.Gson;

public class GsonSerializer implements Serializer{
    private Gson gson;

    public GsonSerializer(Gson gson){
        this.gson = gson;
    }
}
