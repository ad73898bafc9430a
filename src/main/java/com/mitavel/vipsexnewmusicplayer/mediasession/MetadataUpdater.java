package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.text.TextUtils;

import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;

import java.util.Collections;
import java.util.List;

import static android.support.v4.media.MediaMetadataCompat.*;

/** Makes the play queue one track and hands the queue and the track's metadata to the listener. */
public class MetadataUpdater {

    /** Nothing calls onCurrentQueueIndexUpdated or onMetadataRetrieveError: queues are one item. */
    public interface MetadataListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onCurrentQueueIndexUpdated(int queueIndex);

        void onMetadataRetrieveError();

        void onQueueUpdated(String queueTitle, List<QueueItem> newQueue);
    }

    private final PlayQueue playQueue;
    private final MetadataListener listener;

    public MetadataUpdater(PlayQueue playQueue, Resources unused, MetadataListener listener) {
        this.playQueue = playQueue;
        this.listener = listener;
    }

    /** Queues source (a URI or path), titled by the extras or else by its last path segment. */
    public void setQueueFromSource(String source, Bundle extras) {
        Uri uri = Uri.parse(source);
        Bundle e = extras == null ? Bundle.EMPTY : extras;
        String title = e.getString(METADATA_KEY_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : source;
        }
        String artist = e.getString(METADATA_KEY_ARTIST);
        String album = e.getString(METADATA_KEY_ALBUM);
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(source)
                .setMediaUri(uri).setTitle(title).setSubtitle(artist).setDescription(album).setExtras(extras).build();
        QueueItem item = new QueueItem(description, 0);
        playQueue.setItem(item);
        listener.onQueueUpdated(title, Collections.singletonList(item));
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder().putString(METADATA_KEY_MEDIA_ID, source)
                .putString(METADATA_KEY_MEDIA_URI, source).putString(METADATA_KEY_TITLE, title)
                .putString(METADATA_KEY_DISPLAY_TITLE, title);
        if (artist != null) {
            b.putString(METADATA_KEY_ARTIST, artist).putString(METADATA_KEY_DISPLAY_SUBTITLE, artist);
        }
        if (album != null) {
            b.putString(METADATA_KEY_ALBUM, album);
        }
        listener.onMetadataChanged(b.build());
    }
}
