package com.mitavel.vipsexnewmusicplayer.mediasession;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.mitavel.vipsexnewmusicplayer.playqueue.PlayQueue;
import com.mitavel.vipsexnewmusicplayer.util.LogHelper;

import java.util.Collections;
import java.util.List;

/**
 * Fills the play queue and turns its current item into the session's metadata, telling the
 * listener (the service) about the queue, the metadata and index changes.
 */
public class MetadataUpdater {
    private static final String TAG = LogHelper.makeLogTag(MetadataUpdater.class);

    public interface MetadataListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        /** The current item changed to another one of the queue; the listener starts it. */
        void onCurrentQueueIndexUpdated(int queueIndex);

        void onMetadataRetrieveError();

        void onQueueUpdated(String queueTitle, List<MediaSessionCompat.QueueItem> newQueue);
    }

    private final PlayQueue playQueue;
    private final MetadataListener listener;

    /** resources is what the service hands in; nothing here needs it. */
    public MetadataUpdater(PlayQueue playQueue, Resources resources, MetadataListener listener) {
        this.playQueue = playQueue;
        this.listener = listener;
    }

    /**
     * Makes the queue one item playing source (a URI or a path). The title, artist and album come
     * from the extras' MediaMetadataCompat.METADATA_KEY_TITLE/ARTIST/ALBUM; the title defaults to
     * the source's last path segment.
     */
    public void setQueueFromSource(String source, Bundle extras) {
        Uri uri = Uri.parse(source);
        String title = extras == null ? null : extras.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : source;
        }
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(source)
                .setMediaUri(uri)
                .setTitle(title)
                .setSubtitle(extras == null ? null : extras.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .setDescription(extras == null ? null : extras.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .setExtras(extras)
                .build();
        playQueue.setQueue(title, Collections.singletonList(new MediaSessionCompat.QueueItem(description, 0)), 0);
        listener.onQueueUpdated(title, playQueue.getItems());
        updateMetadata();
    }

    /** Moves to another item of the queue; false (nothing changes) when that leaves the queue. */
    public boolean skipQueuePosition(int amount) {
        if (!playQueue.skip(amount)) {
            return false;
        }
        updateMetadata();
        listener.onCurrentQueueIndexUpdated(playQueue.getCurrentIndex());
        return true;
    }

    public void updateMetadata() {
        MediaSessionCompat.QueueItem item = playQueue.getCurrentItem();
        if (item == null) {
            LogHelper.debug(TAG, "updateMetadata: the queue is empty");
            listener.onMetadataRetrieveError();
            return;
        }
        MediaDescriptionCompat description = item.getDescription();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, String.valueOf(description.getTitle()))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, String.valueOf(description.getTitle()));
        if (description.getMediaUri() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri().toString());
        }
        if (description.getSubtitle() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description.getSubtitle().toString());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle().toString());
        }
        if (description.getDescription() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, description.getDescription().toString());
        }
        listener.onMetadataChanged(builder.build());
    }
}
