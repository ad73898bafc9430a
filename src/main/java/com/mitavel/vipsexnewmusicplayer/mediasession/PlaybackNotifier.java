package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.mitavel.vipsexnewmusicplayer.SexMyApplication;
import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;
import com.mitavel.vipsexnewmusicplayer.sexui.SexFullScreenPlayerVipActivity;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;

/**
 * The media notification: foreground while playing, a plain notification with play while paused,
 * gone otherwise. Its buttons are start intents to the service (CMD_PAUSE, a media-button play).
 */
public class PlaybackNotifier {
    private static final String TAG = LogHelper.makeLogTag(PlaybackNotifier.class);
    public static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_PAUSE = 100;
    private static final int REQUEST_PLAY = 101;
    private static final int REQUEST_OPEN_PLAYER = 99;

    private final MediaBrowserServiceCompat service;
    private final PlayQueue playQueue;
    private final NotificationManager notificationManager;
    private MediaControllerCompat controller;

    public PlaybackNotifier(MediaBrowserServiceCompat service, PlayQueue playQueue) {
        this.service = service;
        this.playQueue = playQueue;
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shows, updates or removes the notification for the published state. */
    public void update(PlaybackStateCompat playbackState) {
        int state = playbackState.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            service.startForeground(NOTIFICATION_ID, build(true));
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            notificationManager.notify(NOTIFICATION_ID, build(false));
            service.stopForeground(false);
        } else {
            service.stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification build(boolean playing) {
        String channelId = SexMyApplication.Companion.getNotificationChannelId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, "Music playback", NotificationManager.IMPORTANCE_LOW));
        }
        MediaSessionCompat.Token token = service.getSessionToken();
        MediaSessionCompat.QueueItem item = playQueue.getCurrentItem();
        MediaDescriptionCompat description = item == null ? null : item.getDescription();
        NotificationCompat.Action action = playing
                ? new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", pauseIntent())
                : new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", playIntent());
        return new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(description == null ? null : description.getTitle())
                .setContentText(description == null ? null : description.getSubtitle())
                .setContentIntent(sessionActivity(token))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(action)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0))
                .build();
    }

    /** The session's activity; the full player directly when the controller doesn't tell it. */
    private PendingIntent sessionActivity(MediaSessionCompat.Token token) {
        if (controller == null && token != null) {
            try {
                controller = new MediaControllerCompat(service, token);
            } catch (RemoteException e) {
                LogHelper.debug(TAG, "no media controller: ", e);
            }
        }
        PendingIntent activity = controller == null ? null : controller.getSessionActivity();
        if (activity == null) {
            Intent intent = new Intent(service, SexFullScreenPlayerVipActivity.class);
            activity = PendingIntent.getActivity(service, REQUEST_OPEN_PLAYER, intent, flags());
        }
        return activity;
    }

    private PendingIntent pauseIntent() {
        Intent intent = new Intent(service, service.getClass())
                .setAction("com.ddgames.newmusicplayer.ACTION_CMD")
                .putExtra("CMD_NAME", "CMD_PAUSE");
        return PendingIntent.getService(service, REQUEST_PAUSE, intent, flags());
    }

    private PendingIntent playIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(service, service.getClass())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        return PendingIntent.getService(service, REQUEST_PLAY, intent, flags());
    }

    private static int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
