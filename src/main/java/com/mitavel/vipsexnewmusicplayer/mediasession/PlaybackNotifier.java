package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.mitavel.vipsexnewmusicplayer.SexMyApplication;
import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;
import com.mitavel.vipsexnewmusicplayer.sexui.SexFullScreenPlayerVipActivity;

/** The media notification: foreground with pause while playing, with play while paused, else none. */
public class PlaybackNotifier {
    private static final int ID = 412;
    private static final int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

    private final MediaBrowserServiceCompat service;
    private final PlayQueue playQueue;
    private final NotificationManager manager;

    public PlaybackNotifier(MediaBrowserServiceCompat service, PlayQueue playQueue) {
        this.service = service;
        this.playQueue = playQueue;
        this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void update(PlaybackStateCompat playbackState) {
        int state = playbackState.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            service.startForeground(ID, build(true));
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            manager.notify(ID, build(false));
            service.stopForeground(false);
        } else {
            service.stopForeground(true);
            manager.cancel(ID);
        }
    }

    private android.app.Notification build(boolean playing) {
        String channelId = SexMyApplication.Companion.getNotificationChannelId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                    new NotificationChannel(channelId, "Music playback", NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = playing
                ? new Intent("com.ddgames.newmusicplayer.ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE")
                : new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        return new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playQueue.getCurrentItem().getDescription().getTitle())
                .setContentText(playQueue.getCurrentItem().getDescription().getSubtitle())
                .setContentIntent(PendingIntent.getActivity(service, 99,
                        new Intent(service, SexFullScreenPlayerVipActivity.class), FLAGS))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", PendingIntent.getService(service, playing ? 100 : 101,
                                intent.setClass(service, service.getClass()), FLAGS))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }
}
