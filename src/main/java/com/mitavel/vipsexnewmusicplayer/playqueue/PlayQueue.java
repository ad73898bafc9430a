package com.mitavel.vipsexnewmusicplayer.playqueue;

import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media session's queue and the index of the item that plays (-1 while the queue is empty).
 */
public class PlayQueue {

    /** Told whenever the queue or the current index changes. */
    public interface QueueListener {
        void onQueueChanged(PlayQueue queue);
    }

    private List<MediaSessionCompat.QueueItem> items = Collections.emptyList();
    private String title;
    private int currentIndex = -1;
    private QueueListener listener;

    /** A null listener means nobody is told. */
    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    /** Replaces the queue; index is clamped into it. */
    public void setQueue(String title, List<MediaSessionCompat.QueueItem> newItems, int index) {
        this.title = title;
        this.items = Collections.unmodifiableList(new ArrayList<>(newItems));
        this.currentIndex = items.isEmpty() ? -1 : Math.max(0, Math.min(index, items.size() - 1));
        notifyListener();
    }

    public String getTitle() {
        return title;
    }

    public List<MediaSessionCompat.QueueItem> getItems() {
        return items;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The item that plays, or null while the queue is empty. */
    public MediaSessionCompat.QueueItem getCurrentItem() {
        return currentIndex < 0 ? null : items.get(currentIndex);
    }

    public boolean hasNext() {
        return currentIndex >= 0 && currentIndex + 1 < items.size();
    }

    public boolean hasPrevious() {
        return currentIndex > 0;
    }

    /** Moves the index by amount; returns false and stays put when that leaves the queue. */
    public boolean skip(int amount) {
        int index = currentIndex + amount;
        if (currentIndex < 0 || index < 0 || index >= items.size()) {
            return false;
        }
        currentIndex = index;
        notifyListener();
        return true;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onQueueChanged(this);
        }
    }
}
