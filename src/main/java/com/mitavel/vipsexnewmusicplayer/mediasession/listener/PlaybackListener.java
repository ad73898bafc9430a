package com.mitavel.vipsexnewmusicplayer.mediasession.listener;

import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;

/**
 * What SexSimpleBackgroundPlayService tells the screens that registered with addListener.
 */
public interface PlaybackListener {
    void onProgressChanged(int progress);

    void onSongStarted(SexQq song);

    void onPlaybackPaused();

    void onBufferingChanged(int percent);

    void onPlaybackResumed();
}
