/*
 * Covers the download web pages and the local downloads screen through Robolectric. popup() fakes
 * a page opening a new window and checks that a link inside it starts SexWebActivity with that
 * address. open() fills the web download folder with one-byte files, each a minute newer than the
 * one before, and opens the screen that lists them. names() reads the rows as "singer-song", and
 * more() picks from a row's menu and can confirm or cancel the dialog that follows.
 */
package com.mitavel.vipsexnewmusicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WebDownloadTest {
    String dir = com.mitavel.vipsexnewmusicplayer.util.FileSaver.getWebDownloadDir();
    ViewGroup list;

    <T extends Activity> T go(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    Intent popup(Activity a, WebView w) {
        assertTrue(w.getSettings().supportMultipleWindows());
        assertEquals("https://my-free-mp3s.com/", shadowOf(w).getLastLoadedUrl());
        var t = w.new WebViewTransport();
        // The transport rides in the Message as onCreateWindow expects; the app's chrome client
        // must put a WebView into it, which the next line uses.
        w.getWebChromeClient().onCreateWindow(w, false, true, new Handler().obtainMessage(0, t));
        t.getWebView().getWebViewClient().shouldOverrideUrlLoading(t.getWebView(), "https://unrefs.me/x");
        var i = shadowOf(a).getNextStartedActivity();
        assertEquals(SexWebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://unrefs.me/x", i.getStringExtra("url"));
        return i;
    }

    /**
     * The "Dir-X" folder also creates the download folder; it is left out of the list, as the
     * expected names show. Modification times are 60000, 120000 ... ms in argument order, so the
     * last name is the newest.
     */
    Activity open(String... names) {
        new File(dir, "Dir-X").mkdirs();
        long t = 0;
        for (String n : names) kotlin.io.FilesKt.writeBytes(new File(dir, n), new byte[1]);
        for (String n : names) new File(dir, n).setLastModified(t += 60000);
        var s = go(SexMyWebDownloadActivity.class, null);
        list = s.findViewById(R.id.rv_download);
        return s;
    }

    /**
     * Reads only rows that are laid out, each as "singer-song" plus a space.
     */
    String names() {
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++)
            s += ((TextView) list.getChildAt(i).findViewById(R.id.tv_singer_name)).getText() + "-" + ((TextView) list.getChildAt(i).findViewById(R.id.tv_song_name)).getText() + " ";
        return s;
    }

    /**
     * button 0 picks menu item 0; any other value picks item 1 and then clicks that button id in
     * the dialog it opens.
     */
    void more(int i, int button) {
        list.getChildAt(i).findViewById(R.id.ib_more).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, button == 0 ? 0 : 1, 0);
        if (button != 0) ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void popupsOpenDownloadPages() {
        Activity a = go(SexMyFreeMp3sActivity.class, null);
        assertEquals("MP3 download,click \"ENTER\"", popup(a, (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getStringExtra("title"));
        a = go(SexMainActivity.class, null);
        // Drops an activity already recorded for the main screen, so popup() reads the one the
        // popup started.
        shadowOf(a).getNextStartedActivity();
        WebView w = go(SexWebActivity.class, popup(a, a.findViewById(R.id.webView))).findViewById(R.id.webView);
        shadowOf(w).getDownloadListener().onDownloadStart("https://unrefs.me/A-B.mp3", "", null, null, 9);
        // The download of A-B.mp3 is saved under its own name in the web download folder.
        assertEquals(dir + "/A-B.mp3", shadowOf(shadowOf(a.getSystemService(DownloadManager.class)).getRequest(0)).getDestination().getPath());
    }

    @Test
    public void screenListsFilesAndSetsRingtone() {
        var s = open("Ann-One.mp3", "Bob-Two.m4a");
        // Bob-Two is newer, so it is listed first.
        assertEquals("Bob-Two Ann-One ", names());
        s.findViewById(R.id.iv_right_icon).performClick();
        assertTrue(("" + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()).contains("/WebDownload"));
        // Row 1 is Ann-One, so the song name "One" is set as the ringtone.
        more(1, 0);
        assertEquals("One is set as the ringtone", ShadowToast.getTextOfLatestToast());
        // With the write-settings permission refused, setting a ringtone opens the system screen
        // that grants it instead.
        shadowOf(s.getSystemService(AppOpsManager.class)).setMode("android:write_settings", android.os.Process.myUid(), s.getPackageName(), AppOpsManager.MODE_ERRORED);
        more(0, 0);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void fileNamesAreSingerDashSong() {
        open("A-B-C.mp3", "Lullaby.mp3");
        // "A-B-C" shows singer A and song B; a name without a dash gets an empty singer. Lullaby
        // is newer and comes first.
        assertEquals("-Lullaby A-B ", names());
    }

    @Test
    public void introDialogShowsOnce() {
        android.support.v4.view.ViewPager p = go(SexMainActivity.class, null).findViewById(R.id.viewpager);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        p.setCurrentItem(1);
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VIP Search Introduction", shadowOf(d).getTitle());
        p.setCurrentItem(0);
        p.setCurrentItem(1);
        // Coming back to page 1 shows no new dialog.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deleteRules() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(x -> new ShadowMediaPlayer.MediaInfo());
        open("A-One.mp3", "B-Two.mp3");
        Thread.sleep(1001);
        // Row 0 is B-Two, the newer file; tapping it starts playback, so its delete is refused.
        list.getChildAt(0).performClick();
        more(0, android.R.id.button1);
        assertEquals("This song is playing and cannot be deleted", ShadowToast.getTextOfLatestToast());
        // Cancelling with button2 keeps A-One, so the later confirm still finds it.
        more(1, android.R.id.button2);
        more(1, android.R.id.button1);
        assertEquals("One deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("B-Two ", names());
    }
}
