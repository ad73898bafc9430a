package com.mitavel.vipsexnewmusicplayer.sexui.mediasexplaerui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.SexSimpleBackgroundPlayService;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;
import com.mitavel.vipsexnewmusicplayer.mediasession.listener.PlaybackListener;
import com.mitavel.vipsexnewmusicplayer.sexui.SexFullScreenPlayerVipActivity;

/**
 * Binds the play service and shows what it plays in the layout's play bar (the views with the play bar's ids,
 * where the layout has them): the song, its progress, play/pause, next and previous.
 */
public class SexBaseMusicMediaPlayerActivity extends AppCompatActivity implements PlaybackListener {
    private SexSimpleBackgroundPlayService.LocalBinder playBinder;
    private TextView songView;
    private ProgressBar progressView;
    private ImageView playPauseView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playBinder = (SexSimpleBackgroundPlayService.LocalBinder) service;
            playBinder.getService().addListener(SexBaseMusicMediaPlayerActivity.this);
            showCurrentSong();
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playBinder = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, SexSimpleBackgroundPlayService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        songView = findViewById(R.id.tv_play_bar_song);
        progressView = findViewById(R.id.pb_play_bar);
        playPauseView = findViewById(R.id.iv_play_pause);
        View playBar = findViewById(R.id.play_bar);
        if (playBar != null && !(this instanceof SexFullScreenPlayerVipActivity)) {
            playBar.setOnClickListener(v -> startActivity(new Intent(this, SexFullScreenPlayerVipActivity.class)));
        }
        if (playPauseView != null) {
            playPauseView.setOnClickListener(v -> togglePlayPause());
            findViewById(R.id.iv_play_next).setOnClickListener(v -> {
                if (playBinder != null) playBinder.getService().playNext();
            });
            findViewById(R.id.iv_play_previous).setOnClickListener(v -> {
                if (playBinder != null) playBinder.getService().playPrevious();
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playBinder != null) {
            playBinder.getService().removeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playBinder != null) {
            playBinder.getService().removeListener(this);
        }
        unbindService(connection);
    }

    /**
     * Called once the play service is bound.
     */
    protected void onServiceBound() {
    }

    public SexSimpleBackgroundPlayService.LocalBinder getPlayBinder() {
        return playBinder;
    }

    /**
     * Plays the song at index of the service's playlist.
     */
    public void playSong(SexQq song, int index) {
        if (playBinder != null) {
            playBinder.getService().playIndex(index);
        }
    }

    /**
     * Back is this activity's own when it is not the task's root: it goes back to the screen below.
     */
    public boolean getHandlesBackPress() {
        return !isTaskRoot();
    }

    public void handleBackPress() {
        finish();
    }

    private void togglePlayPause() {
        if (playBinder == null) {
            return;
        }
        SexSimpleBackgroundPlayService service = playBinder.getService();
        if (service.getState() == SexSimpleBackgroundPlayService.PlayerState.STATE_PAUSED) {
            service.resume();
        } else if (service.isPlaying()) {
            service.pause();
        } else if (!service.getPlaylist().isEmpty()) {
            service.playIndex(service.getCurrentIndex());
        }
    }

    private void showCurrentSong() {
        SexQq song = playBinder.getService().getCurrentSong();
        if (song != null) {
            onSongStarted(song);
            onProgressChanged(playBinder.getService().getProgress());
            if (playBinder.getService().getState() == SexSimpleBackgroundPlayService.PlayerState.STATE_PAUSED) {
                onPlaybackPaused();
            }
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    @Override
    public void onSongStarted(SexQq song) {
        if (songView != null) {
            String singer = song.getSinger() == null || song.getSinger().isEmpty() ? null : song.getSinger().get(0).getName();
            songView.setText(singer == null ? song.getSongname() : song.getSongname() + " - " + singer);
        }
        if (progressView != null) {
            progressView.setMax(song.getInterval() * 1000);
        }
        onPlaybackResumed();
    }

    @Override
    public void onPlaybackPaused() {
        if (playPauseView != null) {
            playPauseView.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void onBufferingChanged(int percent) {
        if (progressView != null) {
            progressView.setSecondaryProgress(progressView.getMax() * percent / 100);
        }
    }

    @Override
    public void onPlaybackResumed() {
        if (playPauseView != null) {
            playPauseView.setImageResource(android.R.drawable.ic_media_pause);
        }
    }
}
