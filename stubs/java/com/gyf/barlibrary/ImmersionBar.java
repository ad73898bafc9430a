// Stand-in for the ImmersionBar status-bar helper library (com.gyf.barlibrary): no registry serves it.
// Only what SexMainActivity uses: with(activity) and destroy(). It changes nothing on screen.
package com.gyf.barlibrary;

import android.app.Activity;

public class ImmersionBar {
    private Activity activity;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /** Releases the reference to the activity. */
    public void destroy() {
        activity = null;
    }
}
