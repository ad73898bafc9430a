/*
 * Parses a JSON string into a generic type through one shared Gson instance, taking the target
 * type from a TypeToken.
 */
package com.mitavel.vipsexnewmusicplayer.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class GsonHelper {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        return gson.fromJson(json, typeToken.getType());
    }
}
