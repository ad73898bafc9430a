package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;

import static android.support.v4.media.session.PlaybackStateCompat.*;

/** Carries out the session's transport controls and publishes the playback state. */
public class PlaybackController {

    public interface ServiceCallback {
        void activatePlayback();

        void deactivatePlayback();

        void onPlaybackStopped();

        void updatePlaybackState(PlaybackStateCompat newState);
    }

    private final ServiceCallback serviceCallback;
    private final PlayQueue playQueue;
    private final MetadataUpdater metadataUpdater;
    private final PlaybackNotifier playbackNotifier;
    private final Playback playback = new Playback(this);

    public PlaybackController(ServiceCallback serviceCallback, Resources unused, PlayQueue playQueue,
            MetadataUpdater metadataUpdater, PlaybackNotifier playbackNotifier) {
        this.serviceCallback = serviceCallback;
        this.playQueue = playQueue;
        this.metadataUpdater = metadataUpdater;
        this.playbackNotifier = playbackNotifier;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void handlePlayRequest() {
        QueueItem item = playQueue.getCurrentItem();
        if (item == null) {
            updatePlaybackState("Nothing to play: the queue is empty");
        } else {
            serviceCallback.activatePlayback();
            playback.play(item);
        }
    }

    public void handlePauseRequest() {
        if (playback.isPlaying()) {
            serviceCallback.deactivatePlayback();
            playback.pause();
        }
    }

    public void handleStopRequest(String error) {
        playback.stop();
        serviceCallback.deactivatePlayback();
        serviceCallback.onPlaybackStopped();
        updatePlaybackState(error);
    }

    /** Publishes the playback's state, or STATE_ERROR with the message when error isn't null. */
    public void updatePlaybackState(String error) {
        int state = playback.getState();
        boolean playing = playback.isPlaying();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(ACTION_PLAY_PAUSE
                | ACTION_PLAY_FROM_MEDIA_ID | ACTION_PLAY_FROM_URI | (playing ? ACTION_PAUSE : ACTION_PLAY)
                | (playing || state == STATE_PAUSED ? ACTION_STOP : 0));
        if (error != null) {
            builder.setErrorMessage(ERROR_CODE_APP_ERROR, error);
            state = STATE_ERROR;
        }
        builder.setState(state, playback.getCurrentStreamPosition(), 1.0f, SystemClock.elapsedRealtime());
        if (playQueue.getCurrentItem() != null) {
            builder.setActiveQueueItemId(playQueue.getCurrentItem().getQueueId());
        }
        PlaybackStateCompat playbackState = builder.build();
        serviceCallback.updatePlaybackState(playbackState);
        playbackNotifier.update(playbackState);
    }

    /** Skipping is left to MediaSessionCompat.Callback's no-op: the queue is one track. */
    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                handlePlayRequest();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                metadataUpdater.setQueueFromSource(mediaId, extras);
                handlePlayRequest();
            }

            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                onPlayFromMediaId(uri.toString(), extras);
            }

            @Override
            public void onPause() {
                handlePauseRequest();
            }

            @Override
            public void onStop() {
                handleStopRequest(null);
            }
        };
    }
}
