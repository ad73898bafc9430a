package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;

/**
 * Carries out the session's transport controls on the Playback and publishes the playback state
 * to the service and the notification.
 */
public class PlaybackController implements Playback.Callback {
    private static final String TAG = LogHelper.makeLogTag(PlaybackController.class);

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
    private final Playback playback;
    private final MediaSessionCallback mediaSessionCallback = new MediaSessionCallback();

    /** resources is what the service hands in; nothing here needs it. */
    public PlaybackController(ServiceCallback serviceCallback, Resources resources, PlayQueue playQueue,
                              MetadataUpdater metadataUpdater, PlaybackNotifier playbackNotifier) {
        this.serviceCallback = serviceCallback;
        this.playQueue = playQueue;
        this.metadataUpdater = metadataUpdater;
        this.playbackNotifier = playbackNotifier;
        this.playback = new Playback(this);
    }

    public Playback getPlayback() {
        return playback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mediaSessionCallback;
    }

    /** Plays (or resumes) the queue's current item; an empty queue gives the error state. */
    public void handlePlayRequest() {
        MediaSessionCompat.QueueItem item = playQueue.getCurrentItem();
        if (item == null) {
            updatePlaybackState("Nothing to play: the queue is empty");
            return;
        }
        serviceCallback.activatePlayback();
        playback.play(item);
    }

    public void handlePauseRequest() {
        if (playback.isPlaying()) {
            // Deactivating removes the foreground notification; pausing posts it again, with play.
            serviceCallback.deactivatePlayback();
            playback.pause();
        }
    }

    /** Stops playback; a non-null error is published as the error state. */
    public void handleStopRequest(String error) {
        LogHelper.debug(TAG, "handleStopRequest: error=", error);
        playback.stop();
        serviceCallback.deactivatePlayback();
        serviceCallback.onPlaybackStopped();
        updatePlaybackState(error);
    }

    /** Publishes the playback's state, or STATE_ERROR with the message when error isn't null. */
    public void updatePlaybackState(String error) {
        int state = playback.getState();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(getAvailableActions(state));
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        builder.setState(state, playback.getCurrentStreamPosition(), 1.0f, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem item = playQueue.getCurrentItem();
        if (item != null) {
            builder.setActiveQueueItemId(item.getQueueId());
        }
        PlaybackStateCompat playbackState = builder.build();
        serviceCallback.updatePlaybackState(playbackState);
        playbackNotifier.update(playbackState);
    }

    private long getAvailableActions(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_URI;
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            actions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        if (playQueue.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (playQueue.hasPrevious()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        return actions;
    }

    private void playFromSource(String source, Bundle extras) {
        if (TextUtils.isEmpty(source)) {
            updatePlaybackState("Nothing to play: no media id or URI");
            return;
        }
        metadataUpdater.setQueueFromSource(source, extras);
        handlePlayRequest();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(null);
    }

    @Override
    public void onCompletion() {
        // Skipping tells the service, which starts the next item; at the end playback stops.
        if (!metadataUpdater.skipQueuePosition(1)) {
            handleStopRequest(null);
        }
    }

    @Override
    public void onError(String error) {
        handleStopRequest(error);
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playFromSource(mediaId, extras);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            playFromSource(uri == null ? null : uri.toString(), extras);
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest(null);
        }

        /** Outside the queue (no next item) nothing happens. */
        @Override
        public void onSkipToNext() {
            metadataUpdater.skipQueuePosition(1);
        }

        /** Outside the queue (no previous item) nothing happens. */
        @Override
        public void onSkipToPrevious() {
            metadataUpdater.skipQueuePosition(-1);
        }
    }
}
