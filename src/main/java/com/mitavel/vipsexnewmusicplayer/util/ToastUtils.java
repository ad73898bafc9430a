/*
 * Shows short toasts: free text through show, and three fixed messages for a general error, an
 * unavailable song and the song now playing, each built on show.
 */
package com.mitavel.vipsexnewmusicplayer.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context) {
        show(context, "Something went wrong, please try again");
    }

    public static void showSongUnavailable(Context context) {
        show(context, "This song is unavailable");
    }

    public static void showSongName(Context context, String songName) {
        // A song named "Dawn" shows "Playing: Dawn"; a null name shows "Playing: null".
        show(context, "Playing: " + songName);
    }
}
