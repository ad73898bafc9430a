/*
 * Builds log tags from class names, capped at the platform's length limit, and passes messages to
 * android.util.Log at info, debug or error level.
 */
package com.mitavel.vipsexnewmusicplayer.util;

import android.util.Log;

public final class LogHelper {
    private static final String PREFIX = "vip_";
    // Android refuses tags longer than 23 characters.
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        String tag = PREFIX + cls.getSimpleName();
        // For SexFullScreenPlayerVipActivity the tag is "vip_" plus 30 characters, 34 in all, so
        // only its first 23 characters are kept; a short class name passes through whole.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static String getTag(Class cls) {
        return makeLogTag(cls);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, Object... messages) {
        // Appends each argument's string form with no separator, so debug(tag, "count=", 3) logs
        // "count=3"; with no arguments it logs an empty message.
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            builder.append(message);
        }
        Log.d(tag, builder.toString());
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(message));
    }
}
