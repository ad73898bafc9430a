package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.media.MediaPlayer;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;

import static android.support.v4.media.session.PlaybackStateCompat.*;

/** Plays one queue item's URI with a MediaPlayer; its state is a PlaybackStateCompat.STATE_*. */
public class Playback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private final PlaybackController controller;
    private MediaPlayer mediaPlayer;
    private String currentMediaId;
    private boolean prepared;
    private int state = STATE_NONE;

    Playback(PlaybackController controller) {
        this.controller = controller;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING || state == STATE_BUFFERING;
    }

    public long getCurrentStreamPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Resumes the item if it is the paused one, else starts it from the beginning. */
    public void play(QueueItem item) {
        String mediaId = item.getDescription().getMediaId();
        if (mediaId.equals(currentMediaId)) {
            if (state == STATE_PAUSED) {
                if (prepared) {
                    mediaPlayer.start();
                }
                setState(prepared ? STATE_PLAYING : STATE_BUFFERING);
            }
            return;
        }
        stop();
        currentMediaId = mediaId;
        String source = item.getDescription().getMediaUri().toString();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(source);
        } catch (Exception e) {
            controller.handleStopRequest("Cannot play " + source + ": " + e.getMessage());
            return;
        }
        setState(STATE_BUFFERING);
        mediaPlayer.prepareAsync();
    }

    /** Only while isPlaying(); a track paused while preparing stays paused once prepared. */
    public void pause() {
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
        }
        setState(STATE_PAUSED);
    }

    /** Releases the player; the caller publishes the state. */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        currentMediaId = null;
        state = STATE_STOPPED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == STATE_BUFFERING) {
            mp.start();
            setState(STATE_PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        controller.handleStopRequest(null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        controller.handleStopRequest("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void setState(int newState) {
        state = newState;
        controller.updatePlaybackState(null);
    }
}
