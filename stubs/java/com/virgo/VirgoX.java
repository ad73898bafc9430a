// Stand-in for the VirgoX SDK (com.virgo.VirgoX): no registry serves it.
// init() keeps the application context and does nothing else.
package com.virgo;

import android.content.Context;

public final class VirgoX {
    private static Context appContext;

    private VirgoX() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }
}
