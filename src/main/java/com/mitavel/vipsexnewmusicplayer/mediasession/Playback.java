package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mitavel.vipsexnewmusicplayer.util.LogHelper;

import java.io.IOException;

/**
 * Plays one queue item's URI with a MediaPlayer; its state is a PlaybackStateCompat.STATE_*.
 */
public class Playback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = LogHelper.makeLogTag(Playback.class);

    public interface Callback {
        void onPlaybackStatusChanged(int state);

        /** The track played to its end; the player is released already. */
        void onCompletion();

        /** The track can't be played; the player is released already. */
        void onError(String error);
    }

    private final Callback callback;
    private MediaPlayer mediaPlayer;
    private String currentMediaId;
    private boolean prepared;
    private int state = PlaybackStateCompat.STATE_NONE;

    Playback(Callback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /** True while playing or preparing to play. */
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    public long getCurrentStreamPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Resumes the item if it is the paused one, else starts it from the beginning. */
    public void play(MediaSessionCompat.QueueItem item) {
        String mediaId = item.getDescription().getMediaId();
        if (mediaPlayer != null && mediaId != null && mediaId.equals(currentMediaId)) {
            if (state == PlaybackStateCompat.STATE_PAUSED) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                } else {
                    setState(PlaybackStateCompat.STATE_BUFFERING);
                }
            }
            return;
        }
        release();
        currentMediaId = mediaId;
        Uri uri = item.getDescription().getMediaUri();
        String source = uri != null ? uri.toString() : mediaId;
        LogHelper.debug(TAG, "play ", source);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(source);
        } catch (IOException | RuntimeException e) {
            LogHelper.debug(TAG, "cannot play ", source, ": ", e);
            fail("Cannot play " + source + ": " + e.getMessage());
            return;
        }
        setState(PlaybackStateCompat.STATE_BUFFERING);
        mediaPlayer.prepareAsync();
    }

    /** Pauses playing or preparing; a track paused while preparing stays paused once prepared. */
    public void pause() {
        if (state == PlaybackStateCompat.STATE_PLAYING && prepared) {
            mediaPlayer.pause();
        }
        if (isPlaying()) {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /** Releases the player; the caller publishes the stopped state. */
    public void stop() {
        release();
        state = PlaybackStateCompat.STATE_STOPPED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            mp.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        state = PlaybackStateCompat.STATE_STOPPED;
        callback.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogHelper.debug(TAG, "MediaPlayer error what=", what, " extra=", extra);
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(String error) {
        release();
        state = PlaybackStateCompat.STATE_ERROR;
        callback.onError(error);
    }

    private void setState(int newState) {
        state = newState;
        callback.onPlaybackStatusChanged(newState);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        currentMediaId = null;
    }
}
