package com.mitavel.vipsexnewmusicplayer.playqueue;

import android.support.v4.media.session.MediaSessionCompat.QueueItem;

/** The media session's queue: the one item that plays, or none. */
public class PlayQueue {

    public interface QueueListener {
        void onQueueChanged(PlayQueue queue);
    }

    private QueueItem item;
    private QueueListener listener;

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    public void setItem(QueueItem item) {
        this.item = item;
        if (listener != null) {
            listener.onQueueChanged(this);
        }
    }

    /** Null while the queue is empty. */
    public QueueItem getCurrentItem() {
        return item;
    }
}
