/*
 * Media browser service that owns the media session and wires it to a PlayQueue, a
 * MetadataUpdater, a PlaybackNotifier and a PlaybackController, all built in onCreate. The
 * controller receives transport controls through the session callback and reports back through the
 * ServiceCallback methods, which toggle the session's active flag and push playback state to the
 * session. Start commands either pause playback or forward media-button intents to the session. A
 * delayed message on StopHandler stops the service after 30 seconds unless something is playing;
 * every start command and each deactivation re-arms it, and activation cancels it.
 */
package com.mitavel.vipsexnewmusicplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mitavel.vipsexnewmusicplayer.mediasession.MetadataUpdater;
import com.mitavel.vipsexnewmusicplayer.mediasession.PlaybackController;
import com.mitavel.vipsexnewmusicplayer.mediasession.PlaybackNotifier;
import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;
import com.mitavel.vipsexnewmusicplayer.sexui.SexFullScreenPlayerVipActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SexMusicBrowserService extends MediaBrowserServiceCompat implements PlaybackController.ServiceCallback {
    private static String logTag = LogHelper.makeLogTag(SexMusicBrowserService.class);
    /**
     * Holds the service only through a weak reference, so a pending delayed stop message does not
     * keep a destroyed service reachable.
     */
    private final SexMusicBrowserService.StopHandler stopHandler = new SexMusicBrowserService.StopHandler(this);
    private PlaybackController playbackController;
    private PlayQueue playQueue;
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder playbackStateBuilder;

    public void onCreate() {
        super.onCreate();
        this.playQueue = new PlayQueue();
        this.playQueue.setListener(null);
        // These callbacks read mediaSession and playbackController when they run, and both are
        // assigned only after this object is built, so none of them may fire before onCreate has
        // finished.
        MetadataUpdater metadataUpdater = new MetadataUpdater(this.playQueue, this.getResources(), new MetadataUpdater.MetadataListener() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                mediaSession.setMetadata(metadata);
            }

            @Override
            public void onCurrentQueueIndexUpdated(int state) {
                // A change of the current queue index makes the controller start playing the new
                // item; the int argument is not used.
                playbackController.handlePlayRequest();
            }

            @Override
            public void onMetadataRetrieveError() {
                playbackController.updatePlaybackState("no metadata");
            }

            @Override
            public void onQueueUpdated(String queueTitle, List<MediaSessionCompat.QueueItem> newQueue) {
                // The queue and its title are copied onto the session so controllers that read the
                // session see the same list.
                mediaSession.setQueue(newQueue);
                mediaSession.setQueueTitle(queueTitle);
            }
        });
        PlaybackNotifier playbackNotifier = new PlaybackNotifier(this, this.playQueue);
        this.playbackController = new PlaybackController(this, this.getResources(), this.playQueue, metadataUpdater, playbackNotifier);
        this.mediaSession = new MediaSessionCompat(this, "SexMusicBrowserService");
        // These flags let the session take media-button and transport-control commands, which then
        // reach the controller's callback set below.
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Only play and play/pause are offered before anything is loaded.
        this.playbackStateBuilder = (new PlaybackStateCompat.Builder()).setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        this.mediaSession.setPlaybackState(this.playbackStateBuilder.build());
        this.mediaSession.setCallback(this.playbackController.getMediaSessionCallback());
        // Publishing the token lets browser clients connect to this session.
        this.setSessionToken(this.mediaSession.getSessionToken());
        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, SexFullScreenPlayerVipActivity.class);
        // The session activity opens the full-screen player; FLAG_UPDATE_CURRENT reuses one
        // pending intent and replaces its extras instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.mediaSession.setSessionActivity(pi);
        this.playbackController.updatePlaybackState(null);
    }

    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra("CMD_NAME");
            // Custom command intents carry their command in the CMD_NAME extra; only CMD_PAUSE
            // does anything, and CMD_STOP_CASTING has no effect. Any other action is treated as a
            // media-button intent and handed to the session.
            if ("com.ddgames.newmusicplayer.ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    this.playbackController.handlePauseRequest();
                } else if ("CMD_STOP_CASTING".equals(command)) {
                }
            } else {
                MediaButtonReceiver.handleIntent(this.mediaSession, startIntent);
            }
        }

        // The earlier stop message is dropped before a new one is queued, so only the latest start
        // counts: the service stops 30 seconds after it unless playback is running at that moment.
        this.stopHandler.removeCallbacksAndMessages(null);
        this.stopHandler.sendEmptyMessageDelayed(0, 30000L);
        // The system recreates a sticky service after killing it, delivering a null intent, hence
        // the null check.
        return START_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        this.stopSelf();
    }

    public void onDestroy() {
        super.onDestroy();
        LogHelper.debug(logTag, "onDestroy");
        // The controller is stopped and the pending delayed stop cleared before the session is
        // released, so any state the controller reports while stopping still reaches a live
        // session.
        this.playbackController.handleStopRequest(null);
        this.stopHandler.removeCallbacksAndMessages(null);
        this.mediaSession.release();
    }

    /**
     * The empty root gets a null result; any other parent id, including media_root_id, gets an
     * empty list, since nothing adds items to it.
     */
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (TextUtils.equals("empty_root_id", parentId)) {
            result.sendResult(null);
        } else {
            ArrayList mediaItems = new ArrayList();
            if ("media_root_id".equals(parentId)) {
            }

            result.sendResult(mediaItems);
        }

    }

    @Override
    public void activatePlayback() {
        this.mediaSession.setActive(true);
        this.stopHandler.removeCallbacksAndMessages(null);
        this.startService(new Intent(this.getApplicationContext(), SexMusicBrowserService.class));
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull  String clientPackageName,
                                 int clientUid,
                                 @Nullable Bundle rootHints) {
        // Every client is accepted and given the empty root, which onLoadChildren answers with a
        // null result.
        LogHelper.debug(logTag, "OnGetRoot: clientPackageName=" + clientPackageName, "; clientUid=" + clientUid + " ; rootHints=", rootHints);
        return new BrowserRoot("empty_root_id", null);
    }

    @Override
    public void deactivatePlayback() {
        this.mediaSession.setActive(false);
        this.stopHandler.removeCallbacksAndMessages(null);
        this.stopHandler.sendEmptyMessageDelayed(0, 30000L);
        this.stopForeground(true);
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void updatePlaybackState(PlaybackStateCompat state) {
        this.mediaSession.setPlaybackState(state);
    }

    private static class StopHandler extends Handler {
        private final WeakReference<SexMusicBrowserService> serviceRef;

        private StopHandler(SexMusicBrowserService service) {
            this.serviceRef = new WeakReference(service);
        }

        public void handleMessage(Message msg) {
            SexMusicBrowserService service = this.serviceRef.get();
            // The service stops only if it still exists, its controller has a playback and that
            // playback is not playing; with no playback object the message does nothing.
            if (service != null && service.playbackController.getPlayback() != null) {
                if (service.playbackController.getPlayback().isPlaying()) {
                    LogHelper.debug(SexMusicBrowserService.logTag, "Ignoring delayed stop since the media player is in use.");
                } else {
                    LogHelper.debug(SexMusicBrowserService.logTag, "Stopping service with delay handler.");
                    service.stopSelf();
                }
            }
        }
    }
}
