/*
 * Drives the main screen through Robolectric: a keyword goes into the search box, replies come
 * from a local HTTP server, and the results list, the play service and toasts are checked. Each
 * test points QqMusicApi at its own server, either the MusicServer stub or a MockWebServer with
 * queued replies, and the @After method puts the search address back. Work done off the main
 * thread reaches the views only when the main looper is drained, so every check of async work goes
 * through await().
 */
package com.mitavel.vipsexnewmusicplayer;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi;
import com.mitavel.vipsexnewmusicplayer.util.FileSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SexMainActivity activity;
    private RecyclerView results;

    @Before
    public void launch() {
        SexMyApplication.Companion.getAppConfig().setFeedbackProbability(Integer.MAX_VALUE);
        // MediaInfo(200000, 0) gives every source a 200-second duration and no preparation delay,
        // so a started song prepares at once and is still playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        activity = Robolectric.buildActivity(SexMainActivity.class).setup().get();
        // Runs main-thread tasks posted during setup, so the views found next are ready.
        ShadowLooper.idleMainLooper();
        results = activity.findViewById(R.id.rv_search_result);
    }

    @After
    public void restoreServer() {
        QqMusicApi.Companion.setServer("https://c.y.qq.com");
    }

    /**
     * Checks the condition first, then up to 250 rounds of a 20 ms sleep and a looper drain, about
     * 5 seconds in all, before the final assert fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The stub music server, with the app's server, stream and cover addresses pointed at it. */
    static MusicServer startMusicServer() {
        // Port 0 lets the system pick a free port, and url() reads back the port actually bound.
        MusicServer server = MusicServer.start(0);
        QqMusicApi.Companion.setServer(server.url());
        QqMusicApi.Companion.setStreamServer(server.url());
        QqMusicApi.Companion.setCoverServer(server.url());
        return server;
    }

    /**
     * The keyword goes through the same text field and button a user would use.
     */
    private void search(String keyword) {
        ((EditText) activity.findViewById(R.id.et_search_keyword)).setText(keyword);
        activity.findViewById(R.id.btn_search).performClick();
    }

    /**
     * Robolectric gives the list no layout pass of its own, so it is measured and laid out at
     * exactly 720 x 1000; a position that is not laid out has no view holder, and .itemView then
     * throws.
     */
    private View row(int position) {
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1000);
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds a search reply with count songs numbered from `from`; for example, songs(2, 20) lists
     * "Song 20"/m20 and "Song 21"/m21, with a comma before every entry but the first.
     */
    private static String songs(int count, int from) {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            list.append(i > from ? "," : "").append("{\"songname\":\"Song ").append(i).append("\",\"songmid\":\"m").append(i).append("\",\"singer\":[{\"name\":\"S\"}]}");
        }
        return "{\"data\":{\"song\":{\"list\":[" + list + "]}}}";
    }

    @Test
    public void searchListsTheMatchingSongsAndATapPlaysOne() throws Exception {
        MusicServer server = startMusicServer();
        try {
            search("summer");
            await(() -> results.getAdapter().getItemCount() == 2);
            // The key request made after the search has already been answered by the time the
            // results show.
            assertFalse(QqMusicApi.Companion.getVkey().isEmpty());
            assertEquals("Summer Rain", ((TextView) row(0).findViewById(R.id.tv_song_name)).getText().toString());
            assertEquals("Eva Lake", ((TextView) row(0).findViewById(R.id.tv_singer_name)).getText().toString());
            // Tapping row 1 loads both results as the playlist and starts the second one.
            row(1).performClick();
            SexSimpleBackgroundPlayService service = activity.getPlayBinder().getService();
            assertEquals(2, service.getPlaylist().size());
            assertEquals("Last Summer", service.getCurrentSong().getSongname());
            assertTrue(service.isPlaying());
            row(0).findViewById(R.id.iv_music_list_audition).performClick();
            assertEquals("Summer Rain", service.getCurrentSong().getSongname());
            row(0).findViewById(R.id.iv_music_list_download).performClick();
            assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
            await(() -> "Download Success".equals(ShadowToast.getTextOfLatestToast()));
            // MusicServer answers .mp3 and .m4a paths with WAV audio, so the saved file starts
            // with "RIFF"; ISO-8859-1 maps each byte to one char.
            assertTrue(new String(Files.readAllBytes(new File(FileSaver.getDownloadDir(), "Eva Lake-Summer Rain.mp3").toPath()), "ISO-8859-1").startsWith("RIFF"));
            // The cover is saved under the album folder without an extension, and may land after
            // the download toast.
            await(() -> new File(FileSaver.getAlbumDir(), "Eva Lake-Summer Rain").length() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void theEndOfTheListFetchesTheNextPageAndANewSearchReplaces() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer answers in queue order whatever the path: page 1, the key reply asked for
        // with songmid m0, page 2 (Song 20 to 22), then the new search (Song 50).
        server.enqueue(new MockResponse().setBody(songs(20, 0)));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"items\":[{\"vkey\":\"K\"}]}}"));
        server.enqueue(new MockResponse().setBody(songs(3, 20)));
        server.enqueue(new MockResponse().setBody(songs(1, 50)));
        // url("") ends in "/"; it is stripped so the address has no trailing slash, like the
        // default.
        QqMusicApi.Companion.setServer(server.url("").toString().replaceAll("/$", ""));
        search("song");
        await(() -> results.getAdapter().getItemCount() == 20);
        // Lays out the first rows, so the scroll and the second layout bind row 19, the last one,
        // which asks for page 2.
        row(0);
        results.scrollToPosition(19);
        row(19);
        await(() -> results.getAdapter().getItemCount() == 23);
        assertEquals("1", server.takeRequest().getRequestUrl().queryParameter("p"));
        assertEquals("m0", server.takeRequest().getRequestUrl().queryParameter("songmid"));
        assertEquals("2", server.takeRequest().getRequestUrl().queryParameter("p"));
        search("other");
        await(() -> results.getAdapter().getItemCount() == 1);
        // Three requests for the first search and one for "other": the new search asks for no new
        // key.
        assertEquals(4, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void emptyKeywordOrFailingServerGivesAMessage() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        QqMusicApi.Companion.setServer(server.url("").toString().replaceAll("/$", ""));
        // A blank keyword is refused before any request is sent.
        search(" ");
        assertEquals("Please enter a song or singer to search", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
        search("rain");
        await(() -> "Search failed, please check the network and try again".equals(ShadowToast.getTextOfLatestToast()));
        // With the server gone, the next search cannot connect; the toast is reset first so that
        // await() needs a new failure message rather than matching the old one.
        server.shutdown();
        ShadowToast.reset();
        search("rain");
        await(() -> "Search failed, please check the network and try again".equals(ShadowToast.getTextOfLatestToast()));
    }
}
