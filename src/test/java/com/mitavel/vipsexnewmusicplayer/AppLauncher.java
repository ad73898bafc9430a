/*
 * Launches the main screen under Robolectric against the stub music server, renders the window
 * into a PNG and prints every visible text, as a manual look at the start screen rather than a
 * check. The server is started first so the screen's startup requests have something to answer
 * them, and it is stopped in a finally block.
 */
package com.mitavel.vipsexnewmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import musicserver.MusicServer;

/**
 * Starts the app as Android would (the application first, then the launcher) with the stub music server behind it,
 * prints the texts the screen shows and writes target/launch.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Shares SearchTest's server setup, so the screen talks to the same stub the search tests
        // use.
        MusicServer server = SearchTest.startMusicServer();
        try {
            // setup() runs create, start and resume, then the main looper is idled so work the
            // activity posted runs before the screen is drawn.
            SexMainActivity activity = Robolectric.buildActivity(SexMainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the screen qualifiers fix at
            // 360 by 640 dp at xhdpi.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Music server: " + server.url());
            printTexts(decor);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints a TextView only if it is shown, lies at least
     * partly on screen and has non-empty text; every ViewGroup's children are visited whether or
     * not the group itself is printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
