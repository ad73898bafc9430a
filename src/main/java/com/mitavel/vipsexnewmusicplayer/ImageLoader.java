/*
 * Static entry points for image loading: each overload passes its context or activity to
 * Glide.with and casts the returned request manager to ImageRequests for the caller.
 */
package com.mitavel.vipsexnewmusicplayer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * A static class for managing loading image
 */
public final class ImageLoader {

    @NonNull
    public static ImageRequests with(@NonNull Context context) {
        return (ImageRequests) Glide.with(context);
    }

    @NonNull
    public static ImageRequests with(@NonNull FragmentActivity activity) {
        return (ImageRequests) Glide.with(activity);
    }
}
