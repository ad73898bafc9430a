/*
 * Tests playback in the simple background service against the stub music server: tapping a
 * downloaded song plays it and the play bar controls it, lyrics are fetched, written and shown,
 * and empty or broken cases do nothing. Each test starts a server on a free port, points the music
 * API at it before playing, and stops it after. The song helper builds SexQq objects for these
 * tests and DownloadTest.
 */
package com.mitavel.vipsexnewmusicplayer;

import static com.mitavel.vipsexnewmusicplayer.SearchTest.await;
import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.SexSimpleBackgroundPlayService.PlayerState;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi;
import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.SexMyWebDownloadActivity;
import com.mitavel.vipsexnewmusicplayer.sexui.SexFullScreenPlayerVipActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import musicserver.MusicServer;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MusicServer server;
    /**
     * Built per test instance, so each test starts with an empty playlist.
     */
    private final SexSimpleBackgroundPlayService service = Robolectric.buildService(SexSimpleBackgroundPlayService.class).create().get();

    @Before
    public void start() {
        // Every media source reports a 200-second length, so preparing succeeds without real
        // audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        server = MusicServer.start(0);
        QqMusicApi.Companion.setServer(server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Singer is an inner class, so it is created through the song; the singer list holds only that
     * one singer.
     */
    static SexQq song(String name, String singerName, String songmid, SexQq.Type type) {
        SexQq song = new SexQq();
        SexQq.Singer singer = song.new Singer();
        singer.setName(singerName);
        song.setSinger(Collections.singletonList(singer));
        song.setSongname(name);
        song.setSongmid(songmid);
        song.setType(type);
        return song;
    }

    @Test
    public void tappedSongPlaysAndThePlayBarControlsIt() throws Exception {
        File dir = new File(FileSaver.getWebDownloadDir());
        dir.mkdirs();
        Files.write(new File(dir, "Ada Stone-Morning Light.mp3").toPath(), new byte[]{1});
        File older = Files.write(new File(dir, "Ben Rivers-Paper Boats.mp3").toPath(), new byte[]{1}).toFile();
        // Making Paper Boats a minute older puts Morning Light first, at position 0.
        older.setLastModified(older.lastModified() - 60000);
        // Stopping and starting again before resuming checks that the activity is not registered
        // twice as a listener, as the frequency assertion below requires.
        var controller = Robolectric.buildActivity(SexMyWebDownloadActivity.class).create().start().stop();
        ShadowLooper.idleMainLooper();
        SexMyWebDownloadActivity activity = controller.start().resume().visible().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.rv_download);
        // Measuring and laying out the list creates the view holders the click needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        Thread.sleep(1001);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        SexSimpleBackgroundPlayService playing = activity.getPlayBinder().getService();
        assertEquals(1, Collections.frequency(ReflectionHelpers.getField(playing, "listeners"), activity));
        assertEquals(PlayerState.STATE_PLAYING, playing.getState());
        assertEquals("Morning Light - Ada Stone", ((TextView) activity.findViewById(R.id.tv_play_bar_song)).getText().toString());
        MediaPlayer player = ReflectionHelpers.getField(playing, "mediaPlayer");
        // A buffering update of 40 percent sets the bar's secondary progress to 40 percent of its
        // max.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 40);
        ProgressBar bar = activity.findViewById(R.id.pb_play_bar);
        assertEquals(bar.getMax() * 40 / 100, bar.getSecondaryProgress());
        activity.findViewById(R.id.iv_play_pause).performClick();
        assertEquals(PlayerState.STATE_PAUSED, playing.getState());
        assertFalse(playing.isPlaying());
        activity.findViewById(R.id.iv_play_pause).performClick();
        assertEquals(PlayerState.STATE_PLAYING, playing.getState());
        // From index 0, previous wraps to the last song, index 1, and next wraps back to 0.
        activity.findViewById(R.id.iv_play_previous).performClick();
        assertEquals(1, playing.getCurrentIndex());
        activity.findViewById(R.id.iv_play_next).performClick();
        assertEquals(0, playing.getCurrentIndex());
        // A song with no path or id gives the unavailable toast.
        activity.onSongClick(new SexQq());
        assertEquals("This song is unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineLyricIsFetchedWrittenAndShownInTheFullPlayer() throws Exception {
        SexQq song = song("Summer Rain", "Eva Lake", "001EvaSummerRn", SexQq.Type.ONLINE);
        File lyric = new File(FileSaver.getLyricPath(song));
        service.setPlaylist(Collections.singletonList(song));
        service.playIndex(0);
        // The lyric is fetched in the background, so the test waits until the file has content.
        await(() -> lyric.length() > 0);
        assertTrue(new String(Files.readAllBytes(lyric.toPath()), "UTF-8").startsWith("[00:01.00]Summer rain on the roof"));
        SexFullScreenPlayerVipActivity player = Robolectric.buildActivity(SexFullScreenPlayerVipActivity.class).setup().get();
        player.onSongStarted(song);
        String shown = ((TextView) player.findViewById(R.id.tv_lyric)).getText().toString();
        // The full player shows the lyric text with its LRC time tags removed.
        assertTrue(shown.startsWith("Summer rain on the roof") && !shown.contains("[00:"));
    }

    @Test
    public void localLyricIsSearchedByNameAndSingerOnce() throws Exception {
        SexQq local = song("Paper Boats", "Ben Rivers", null, SexQq.Type.LOCAL);
        File lyric = new File(FileSaver.getLyricPath(local));
        service.cacheSong(local);
        await(() -> lyric.length() > 0);
        MockWebServer counting = new MockWebServer();
        // The trailing slash is cut so the URL has the same form as the stub server's.
        QqMusicApi.Companion.setServer(counting.url("").toString().replaceAll("/$", ""));
        // The lyric file now exists, so the second cache makes no request; the 300 ms sleep gives
        // any stray request time to arrive.
        service.cacheSong(local);
        Thread.sleep(300);
        assertEquals(0, counting.getRequestCount());
        counting.shutdown();
    }

    @Test
    public void emptyPlaylistMissingFileAndUnknownLyricDoNothing() throws Exception {
        // With an empty playlist, play and next do nothing and no song is current.
        service.playIndex(0);
        service.playNext();
        assertNull(service.getCurrentSong());
        SexQq gone = song("Gone", "No One", null, SexQq.Type.LOCAL);
        gone.setLocalPath("/missing.mp3");
        // The missing file throws on load, so playing it leaves the service not playing.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("/missing.mp3"), new java.io.IOException());
        SexQq unknown = song("Nobody", "No One", "000Unknown", SexQq.Type.ONLINE);
        service.setPlaylist(java.util.List.of(gone, unknown));
        service.playIndex(0);
        assertFalse(service.isPlaying());
        service.playNext();
        // Next moves on to the online song, which starts preparing.
        assertEquals(PlayerState.STATE_PREPARING, service.getState());
        Thread.sleep(500);
        // The stub server knows no lyric for this song id, so no lyric file is written.
        assertFalse(new File(FileSaver.getLyricPath(unknown)).exists());
        service.onDestroy();
        // Destroying the service removes the pending progress updates from its handler.
        assertFalse(ReflectionHelpers.<android.os.Handler>getField(service, "handler").hasCallbacks(ReflectionHelpers.getField(service, "progressUpdater")));
    }
}
