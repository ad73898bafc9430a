/*
 * Drives the download service's binder against a MockWebServer and checks progress dialog,
 * notifications, toasts and saved files, then the "my downloads" screen that lists, plays and
 * deletes those files. Downloads start through start, which returns the progress dialog, and end
 * through done, which waits for the final toast. Responses are served in the order they are
 * queued, so each test queues exactly the bodies its requests will consume.
 */
package com.mitavel.vipsexnewmusicplayer;

import static com.mitavel.vipsexnewmusicplayer.SearchTest.await;
import static org.junit.Assert.*;

import android.app.*;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.dsexfeedback.SexFeedbackVipActivity;
import com.mitavel.vipsexnewmusicplayer.dvsexdownload.*;
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi;
import com.mitavel.vipsexnewmusicplayer.util.FileSaver;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit makes a new instance per test, so every field below is rebuilt and each test gets its
     * own server, activity and service.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The feedback activity only serves as a live context for dialogs and toasts started by the
     * downloads.
     */
    private final SexFeedbackVipActivity activity = Robolectric.buildActivity(SexFeedbackVipActivity.class).setup().get();
    private final ShadowNotificationManager notes = Shadows.shadowOf(activity.getSystemService(NotificationManager.class));
    /**
     * The binder comes straight from onBind of a created service, so downloads run without binding
     * through a connection.
     */
    private final SexDownloadMusicService.DownloadBinder binder = (SexDownloadMusicService.DownloadBinder) Robolectric.buildService(SexDownloadMusicService.class).create().get().onBind(new android.content.Intent());
    private final File dir = new File(FileSaver.getDownloadDir());

    @After
    public void restore() throws Exception {
        server.shutdown();
    }

    private ProgressDialog start(String path, String song) {
        // The first argument is the full mock URL for the given path; the dialog returned is the
        // latest one shown, which is the download's progress dialog.
        binder.startDownload(server.url(path).toString(), "Ada Stone", song, null, activity, null);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private void done(String toast, ProgressDialog dialog) throws Exception {
        // Waits until the latest toast reads the expected text, then requires the dialog closed
        // and one notification left on failure, none on success.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertEquals(toast.endsWith("Failed") ? 1 : 0, notes.size());
    }

    @Test
    public void songAndCoverAreSavedWithProgressIgnoringASecondStart() throws Exception {
        // Covers are fetched from the mock server; the three cover bodies are taken in call order,
        // before the song body.
        QqMusicApi.Companion.setCoverServer(server.url("").toString());
        server.enqueue(new MockResponse().setBody("cover1"));
        server.enqueue(new MockResponse().setBody("cover2"));
        server.enqueue(new MockResponse().setBody("cover3"));
        // The 4000-byte song body is sent 2000 bytes every two seconds, so the dialog can be seen
        // at 50 percent before it finishes.
        server.enqueue(new MockResponse().setBody("x".repeat(4000)).throttleBody(2000, 2, TimeUnit.SECONDS));
        var song = PlaybackTest.song("Dawn", "Ada Stone", null, null);
        binder.downloadCover(song);
        binder.downloadCover(song);
        // With no singer the cover file name starts with "-", as the last assertion expects.
        song.setSinger(null);
        binder.downloadCover(song);
        var dialog = start("/a.m4a?k=1", "Dawn");
        // A second start while one is running returns the same dialog, and the "Dusk" request is
        // ignored.
        assertSame(dialog, start("/b.mp3", "Dusk"));
        await(() -> dialog.getProgress() == 50);
        // Notification id 1 carries the same progress as the dialog.
        assertEquals(dialog.getProgress(), notes.getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS));
        done("Download Success", dialog);
        // The name is singer, dash, song, with the extension from the URL path and the query
        // dropped: "/a.m4a?k=1" gives "Ada Stone-Dawn.m4a".
        assertEquals(4000, new File(dir, "Ada Stone-Dawn.m4a").length());
        assertEquals(2, dir.list().length);
        // The first call's "cover1" is kept though the second call took "cover2" from the queue.
        assertEquals("cover1", Files.readString(new File(FileSaver.getAlbumDir(), "Ada Stone-Dawn").toPath()));
        assertEquals("cover3", Files.readString(new File(FileSaver.getAlbumDir(), "-Dawn").toPath()));
    }

    @Test
    public void failedOrUnreachableUrlGivesDownloadFailed() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        done("Download Failed", start("/a.mp3", "Dawn"));
        // After shutdown the same URL cannot connect, which must also end in "Download Failed".
        server.shutdown();
        // Clears the first failure's toast so done waits for the second one.
        ShadowToast.reset();
        done("Download Failed", start("/a.mp3", "Dawn"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void myDownloadListsSingerAndSongFromFileNamesPlaysAndDeletes() throws Exception {
        dir.mkdirs();
        // Only names with an audio extension are expected in the list: the ".part" and ".txt"
        // files are left out, and "A-B-C.m4a" shows singer "A" and song "B".
        for (String name : "A-B-C.m4a,Ada Stone-Dawn.mp3,Ada Stone-Dusk.mp3.part,notes.txt".split(",")) {
            Files.write(new File(dir, name).toPath(), new byte[]{1});
        }
        // Makes this file the oldest, so it is listed after the Ada Stone song, newest first.
        new File(dir, "A-B-C.m4a").setLastModified(1000);
        // Gives every media source a 200-second length so playback can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        QqMusicApi.Companion.setServer(server.url("").toString());
        var screen = Robolectric.buildActivity(SexMyDownloadVipActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.rv_download);
        String shown = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads rows by child index, which assumes every item has a laid-out view.
            shown += list.getChildAt(i).<TextView>findViewById(R.id.tv_singer_name).getText() + "/" + list.getChildAt(i).<TextView>findViewById(R.id.tv_song_name).getText() + ";";
        }
        assertEquals("Ada Stone/Dawn;A/B;", shown);
        list.getChildAt(0).performClick();
        assertEquals("Dawn", screen.getPlayBinder().getService().getCurrentSong().getSongname());
        // Opens the second row's menu, picks its second entry, then confirms the dialog that
        // follows; the looper is idled after each step so the next dialog exists.
        list.getChildAt(1).findViewById(R.id.ib_more).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(dir, "A-B-C.m4a").exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
