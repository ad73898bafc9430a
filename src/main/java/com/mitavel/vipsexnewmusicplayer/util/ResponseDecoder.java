package com.mitavel.vipsexnewmusicplayer.util;

/**
 * The lyric server answers JSONP, e.g. MusicJsonCallback({"retcode":0,"lyric":"..."}); this gives the JSON inside.
 */
public final class ResponseDecoder {

    public static String decode(String body) {
        String text = body.trim();
        int open = text.indexOf('(');
        if (text.startsWith("{") || open < 0 || !text.endsWith(")")) {
            return text;
        }
        return text.substring(open + 1, text.length() - 1);
    }
}
