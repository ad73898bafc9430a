package com.mitavel.vipsexnewmusicplayer.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Tells that a new version is out and leads to this app's store page.
 */
public class UpdateDialog {
    private final Context context;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("New version")
                .setMessage("A new version is available. Update now?")
                .setPositiveButton("Update", (dialog, which) -> AppStoreUtils.openAppStore(context, context.getPackageName()))
                .setNegativeButton("Later", null)
                .show();
    }
}
