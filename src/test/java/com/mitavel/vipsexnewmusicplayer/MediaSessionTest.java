/*
 * Plays through the media session of the browser service and checks playback state, queue,
 * metadata, foreground notification, command intents, error messages and the idle stop timer.
 * Session callbacks are driven directly, and after each one the main looper is advanced so the
 * state can be read back through a controller.
 */
package com.mitavel.vipsexnewmusicplayer;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.*;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static org.robolectric.util.ReflectionHelpers.getField;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.support.v4.media.*;
import android.support.v4.media.session.*;
import com.mitavel.vipsexnewmusicplayer.mediasession.PlaybackController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import java.time.Duration;
import java.util.List;

// Robolectric: controllers don't reach the session, use its callback and fields.
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
    /**
     * SONG's last path segment decodes to "Morning Light.mp3", the title checked later; BAD is
     * made to fail on load.
     */
    static final String SONG = "http://m.example/Morning%20Light.mp3", BAD = "/sd/gone.mp3";
    final ServiceController<SexMusicBrowserService> sc = Robolectric.buildService(SexMusicBrowserService.class);
    final SexMusicBrowserService service = sc.create().get();
    /**
     * Each test builds its own service and takes the session callback from its playbackController
     * field; the initializer then gives SONG a 200-second length.
     */
    final MediaSessionCompat.Callback session = ((PlaybackController) getField(service, "playbackController")).getMediaSessionCallback();

    { addMediaInfo(toDataSource(SONG), new MediaInfo(200000, 0)); }

    /**
     * Advances one second so the player can settle, then reads the state through a new controller
     * and asserts it.
     */
    PlaybackStateCompat state(int want) throws Exception {
        idle(1);
        var got = new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState();
        assertEquals(want, got.getState());
        return got;
    }

    /**
     * Advances the service's looper by s seconds and reports whether the service has stopped
     * itself.
     */
    boolean idle(int s) {
        shadowOf(service.getMainLooper()).idleFor(Duration.ofSeconds(s));
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void playsThroughTheSession() throws Exception {
        var name = new ComponentName(service, SexMusicBrowserService.class);
        // Registers the service's binder for its own component so MediaBrowserCompat.connect
        // reaches it.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        var browser = new MediaBrowserCompat(service, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        session.onPlayFromUri(Uri.parse(SONG), null);
        state(STATE_PLAYING);
        assertEquals("empty_root_id", browser.getRoot());
        assertEquals(service.getSessionToken(), browser.getSessionToken());
        var impl = getField(getField(service, "mediaSession"), "mImpl");
        List<MediaSessionCompat.QueueItem> queue = getField(impl, "mQueue");
        MediaMetadataCompat meta = getField(impl, "mMetadata");
        // The queue item's media id is the URI as given, while the title is the decoded file name.
        assertEquals(SONG + " Morning Light.mp3", queue.get(0).getDescription().getMediaId() + " " + meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        var shown = shadowOf(service).getLastForegroundNotification();
        // While playing, the first action is "Pause" and tapping the notification opens the
        // full-screen player.
        assertEquals("Pause .sexui.SexFullScreenPlayerVipActivity", shown.actions[0].title + " " + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getShortClassName());
        session.onPause();
        state(STATE_PAUSED);
        session.onPlay();
        state(STATE_PLAYING);
        session.onStop();
        state(STATE_STOPPED);
    }

    @Test
    public void pauseCommandPauses() throws Exception {
        session.onPlayFromMediaId(SONG, null);
        state(STATE_PLAYING);
        // A start command with this action and CMD_NAME "CMD_PAUSE" pauses, and the notification
        // with id 412 then offers "Play".
        sc.withIntent(new Intent("com.ddgames.newmusicplayer.ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE")).startCommand(0, 1);
        state(STATE_PAUSED);
        assertEquals("Play", shadowOf(service.getSystemService(NotificationManager.class)).getNotification(412).actions[0].title);
    }

    @Test
    public void emptyQueueOrBadTrackGivesError() throws Exception {
        session.onPlay();
        // Play with nothing queued gives an error state with this message.
        assertEquals("Nothing to play: the queue is empty", state(STATE_ERROR).getErrorMessage());
        addException(toDataSource(BAD), new java.io.IOException("gone"));
        session.onPlayFromUri(Uri.parse(BAD), null);
        // A source that throws on load gives "Cannot play", the path and the exception's message.
        assertEquals("Cannot play " + BAD + ": gone", state(STATE_ERROR).getErrorMessage());
    }

    @Test
    public void idleTimerStopsOnlyWhenNothingPlays() {
        session.onPlayFromMediaId(SONG, null);
        // Delivers the start intent the service sent itself on play, so it runs as a started
        // service and can stop itself.
        sc.withIntent(shadowOf(service).getNextStartedService()).startCommand(0, 1);
        // While playing, 31 seconds pass without a stop.
        assertFalse(idle(31));
        session.onPause();
        assertFalse(idle(28));
        // After pause it survives 28 seconds and stops within the next two, so the idle limit lies
        // between 28 and 30 seconds.
        assertTrue(idle(2));
    }
}
