package com.mitavel.vipsexnewmusicplayer.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The lyric server sends the LRC text in Base64; parse gives the text back.
 */
public final class LyricParser {

    public static String parse(String lyric) {
        return new String(Base64.decode(lyric, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
